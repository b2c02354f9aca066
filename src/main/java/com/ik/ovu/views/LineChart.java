/*
 * Draws a line chart of one series of values against a vertical scale built from those values:
 * full-width grid lines, one per scale value, labelled on the right; tick marks and X labels under
 * the bottom line; the series as joined segments with dots; and vertical lines at the indices in
 * ovulationDays. The constructor computes the scale once (chartYData, valueY, lenY, stepChartsY),
 * and onMeasure sizes the view from valueY. onDraw must call getHorizontalLines first, since that
 * sets stepPoints, then sets startPoint before any point is computed. Every X position is laid out
 * from the right margin leftwards, one slot per value.
 */
package com.ik.ovu.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import com.ik.ovu.PeriodTracker;
import com.ik.ovu.R;
import com.ik.ovu.objects.ChartLineObj;
import com.ik.ovu.utils.LightConvertor;

import java.util.ArrayList;
import java.util.List;

public class LineChart extends View {

    /**
     * Grid lines from the last onDraw, top to bottom; entry zeroPosition is the bottom line.
     */
    List<Line> linesHorizontal;

    protected int chartXDataLength;
    /**
     * Scale values from top to bottom, one per grid line, in tenths that signChartYData prints
     * with one decimal.
     */
    protected int[] chartYData;
    /**
     * Index in chartYData of the bottom scale value; top and bottom are both multiples of the
     * step, so this is the last index.
     */
    protected int zeroPosition;

    /**
     * Default only: getNormalizeChartYData replaces it with a step of at least 1.
     */
    protected int stepChartsY = 5;
    /**
     * Top scale value divided by the step; times stepPoints it gives the y where a value of zero
     * would sit, the baseline for getPointsForChart.
     */
    protected int lenY;
    protected int offsetStartEnd = 45;
    protected int chartXDataTextVerticalOffset = 25;
    protected int chartYDataTextVerticalOffset = 10;
    protected String chartXDataTextColor = "#4d4d4d";

    protected ChartLineObj chartLineObj;
    protected float textSize;
    /**
     * Pixel gap between grid lines, set by getHorizontalLines and read by every drawing method.
     */
    protected int stepPoints;
    protected int yOffsetFirstBottom = 60;
    protected int yOffsetFirstBottomConst = 60;
    protected Point startPointX;
    protected Point startPoint;
    /**
     * Number of scale values and grid lines, set in the constructor before onMeasure reads it.
     */
    public int valueY;

    /**
     * chartXDataLength is assigned before normalizing because it sizes the copy buffer, so it must
     * be at least chartValues.length.
     */
    public LineChart(Context context, ChartLineObj chartLineObj, int stepChartsY, int chartXDataLength) {
        super(context);


        // A positive argument is stored, but getNormalizeChartYData recomputes stepChartsY at the
        // end of this constructor.
        if (stepChartsY > 0)
            this.stepChartsY = stepChartsY;

        if (getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_HIGH)
            setSizesForHDPI();

        if (getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            textSize = getResources().getDimensionPixelSize(R.dimen.statistic_text_min);
        }else{
            textSize = getResources().getDimensionPixelSize(R.dimen.statistic_text);
        }

        this.chartXDataLength = chartXDataLength;

        this.chartLineObj = chartLineObj;

        // The scale is built only here, so it follows the values as they are at construction.
        this.chartYData = getNormalizeChartYData(chartLineObj.chartValues);
    }

    public LineChart(Context context, ChartLineObj chartLineObj, int chartXDataLength) {
        this(context, chartLineObj,  0, chartXDataLength);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Paint paint2 = new Paint();
        paint2.setColor(Color.parseColor("#a9a9a9"));
        paint2.setStrokeWidth(1);
        paint2.setAntiAlias(true);


        // Runs first because it sets stepPoints, which the X labels, points and ovulation lines
        // all use.
        linesHorizontal = getHorizontalLines();
        for(Line l : linesHorizontal)
        {
            canvas.drawLine(l.startx, l.starty, l.endx, l.endy, paint2);
        }

        startPointX = new Point(0, linesHorizontal.get(zeroPosition).endy);
        drawXData(canvas);
        float margin = 0;
        if (getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_HIGH ) {
            margin = LightConvertor.convertDpToPixel(getResources().getDimension(R.dimen.statistic_margin_min_ru));
        }else{
            margin = LightConvertor.convertDpToPixel(getResources().getDimension(R.dimen.statistic_margin));
        }
        // For example, with stepPoints 50 and lenY 188 the baseline y is 9400, far below the view;
        // points are measured upward from it.
        startPoint = new Point(margin, (stepPoints * lenY) );
        drawChart(canvas, chartLineObj.chartValues, chartLineObj.colorHex);
        drawCircle(canvas, chartLineObj.chartValues, chartLineObj.colorHex);
        // Y labels are drawn last so they sit on top of the series.
        signChartYData(canvas);



        super.onDraw(canvas);
    }


    /**
     * Draws vertical ovulation lines, then a dot at each plotted point, painting a second dot in
     * the ovulation colour where a point shares an ovulation line's x.
     */
    protected void drawCircle(Canvas canvas, float[] chartData, int color) {

        Paint paint2 = new Paint();
        paint2.setColor(Color.parseColor("#5566d3"));
        paint2.setStrokeWidth(3);
        paint2.setAntiAlias(true);

        List<Float> ovulationsX = new ArrayList<>();
        float margin = 0;
        double division = 0;
        if (getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_HIGH ) {
            margin = LightConvertor.convertDpToPixel(getResources().getDimension(R.dimen.statistic_margin_min_ru));
            division = (double) (getWidth() - LightConvertor.convertDpToPixel(getResources().getDimension(R.dimen.statistic_graph_margin_min_ru))) / (double) (chartLineObj.chartValues.length - 1);
        }else{
            margin = LightConvertor.convertDpToPixel(getResources().getDimension(R.dimen.statistic_margin));
            division = (double) (getWidth() - LightConvertor.convertDpToPixel(getResources().getDimension(R.dimen.statistic_graph_margin))) / (double) (chartLineObj.chartValues.length - 1);
        }


        // Ovulation lines take the points' spacing and origin (getPointsForChart), walking from the
        // right margin leftwards, and run from the top down to the bottom grid line.
        double lineX = getWidth() - margin;

        // Index i counts from the last value at the right edge, so an ovulation day is matched to
        // the value slot with the same index.
        for (int i = chartLineObj.chartValues.length - 1; i >= 0; i--) {
            for (Integer ovulationDay : chartLineObj.ovulationDays) {
                if (ovulationDay == i) {
                    // Each line runs from the top to the bottom grid line at (valueY - 1) *
                    // stepPoints.
                    canvas.drawLine(Math.round(lineX), 0, Math.round(lineX), (valueY-1) * stepPoints, paint2);
                    ovulationsX.add((float) Math.round(lineX));
                }
            }
            lineX -= division;
        }

        List<Point> points = getPointsForChart(chartData);
        Paint paint1 = new Paint();
        paint1.setColor(color);
        paint1.setStrokeWidth(3);
        paint1.setAntiAlias(true);

        // Points arrive right to left, with skipped (negative) values absent.
        for (int i = 0; i < points.size(); i++) {

            Point startPoint = points.get(i);

            canvas.drawCircle(startPoint.x, startPoint.y, 6, paint1);
            for (Float ovulationX : ovulationsX) {
                // Exact float comparison matches because both x values are rounded from the same
                // margin and spacing arithmetic.
                if (ovulationX == startPoint.x)
                    canvas.drawCircle(startPoint.x, startPoint.y, 6, paint2);
            }

        }

    }

    /**
     * Joins consecutive plotted points; where a negative value was skipped, the segment bridges
     * straight across its slot.
     */
    protected void drawChart(Canvas canvas, float[] chartData, int color) {
        List<Point> points = getPointsForChart(chartData);

        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(3);
        paint.setAntiAlias(true);

        for (int i = 0; i < points.size() - 1; i++) {
            Point startPoint = points.get(i);
            Point endPoint = points.get(i + 1);
            canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint);
        }
    }

    /**
     * Compound division by 1.5f truncates back to int: 60 becomes 40.
     */
    protected void setSizesForHDPI() {
        offsetStartEnd = 30;
        yOffsetFirstBottom /= 1.5f;
        yOffsetFirstBottomConst /= 1.5f;
        chartXDataTextVerticalOffset = 20;
        chartYDataTextVerticalOffset = 5;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


        // Height is a sixth of the width less the side offset, per scale value: width 1080 and
        // offset 45 give 1035 / 6 = 172, times 12 values = 2064.
        int minw = MeasureSpec.getSize(widthMeasureSpec) - offsetStartEnd;
        final int val = (minw / 6) * valueY;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), val);
    }

    // Builds the Y axis scale values from the top value down to the bottom one, widening the range to at least 10 units
    protected int[] getNormalizeChartYData(float[] chartValues) {

        // Slots beyond chartValues stay zero and are ignored, since the min and max only consider
        // positive values.
        float[] y_data = new float[this.chartXDataLength];

        int j = 0;
        for (int i = 0; i < chartValues.length; i++) {
            y_data[j] = chartValues[i];
            j++;
        }
        // With no positive values these fall back to fixed bounds 375 and 355.
        float f_Max = getMaxValue(y_data);
        float f_Min = getMinValue(y_data);


        float diff = f_Max - f_Min;

        // Example: max 370 and min 365 differ by 5, so each moves 2.5 out, giving 372.5 and 362.5.
        if (diff < 10) {
            float offset = (10 - diff) / 2;
            f_Max += offset;
            f_Min -= offset;
        }
        int fMax = (int) f_Max;

        // The top is pushed one unit above the maximum (375 becomes 376).
        if (fMax <= f_Max && f_Max > 0) ++fMax;
        else --fMax;

        // The range is at least 10 here, so the step is at least 1 and the modulo loops below
        // terminate; a range of 20 gives a step of 2.
        stepChartsY = ((int) (f_Max - f_Min)) / 8;

        // Raises the top until it is a multiple of the step.
        while (true) {
            if (fMax % stepChartsY == 0) break;
            if (f_Max > 0) ++fMax;
            else --fMax;
        }

        int fMin = (int) f_Min;

        // A whole-number bottom moves one unit down (355 becomes 354); a fractional one rounds up.
        if (fMin < f_Min && f_Min > 0) ++fMin;
        else --fMin;

        if (f_Min == 0) fMin = 0;

        if (fMin != 0) {
            while (true) {
                if (fMin % stepChartsY == 0) break;
                --fMin;


            }
        }


        // With the fallback bounds: top 376, bottom 354, step 2 give valueY 12 and lenY 188, and
        // the loop fills 376, 374, down to 354.
        valueY = ((fMax - fMin) / stepChartsY) + 1;
        lenY = fMax / stepChartsY;
        int[] y_range = new int[valueY];
        for (int i = 0; i < valueY; i++) {
            y_range[i] = fMax;
            if (fMax == fMin) {
                zeroPosition = i;
            }
            fMax -= stepChartsY;
        }

        return y_range;
    }

    /**
     * Writes each scale value just above its grid line, near the right edge.
     */
    protected void signChartYData(Canvas canvas) {
        List<Line> lines = getHorizontalLines();
        int marginLeft = (getWidth() - offsetStartEnd) / 10;

        Paint paint = new Paint();
        paint.setColor(Color.parseColor(chartXDataTextColor));
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);

        for (int i = 0; i < lines.size(); i++) {

            Line line = lines.get(i);

            // Integer division splits tenths: 376 prints as 37.6°.
            String temperature = "" + chartYData[i] / 10 + "." + chartYData[i] % 10 + "°";

            Rect bounds = new Rect();
            paint.getTextBounds(temperature, 0, temperature.length() - 1, bounds);
            int height = bounds.height();

            // The x offset is a tenth of the usable width from the right; the baseline sits half
            // the text height above the line.
            canvas.drawText(temperature, getWidth() - marginLeft, (int) line.starty - height / 2, paint);
        }
    }

    /**
     * Maps each non-negative value to a pixel point, walking slots from the right margin leftwards
     * by an even spacing over chartData.length - 1 gaps.
     */
    protected List<Point> getPointsForChart(float[] chartData) {
        List<Point> points = new ArrayList<>();
        float margin = 0;
        if (getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_HIGH ) {
            margin = LightConvertor.convertDpToPixel(getResources().getDimension(R.dimen.statistic_margin_min_ru));
        }else{
            margin = LightConvertor.convertDpToPixel(getResources().getDimension(R.dimen.statistic_margin));
        }
        double margin1 = getWidth() - margin;

        double division = 0;
        // The alternate graph margin is used on screens of at most high density, as for the x labels
        // and the ovulation lines.
        if (getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            division = (double) (getWidth() - LightConvertor.convertDpToPixel(getResources().getDimension(R.dimen.statistic_graph_margin_min_ru))) / (double) (chartData.length - 1);
        }else{
            division = (double) (getWidth() - LightConvertor.convertDpToPixel(getResources().getDimension(R.dimen.statistic_graph_margin))) / (double) (chartData.length - 1);
        }

        for (int i = chartData.length - 1; i >= 0; i--) {
            // Negative values produce no point, but the x position still advances so later points
            // keep their slots.
            if (chartData[i] >= 0) {
                double offset = getOffsetForPoint(chartYData, chartData[i]);
                // y = stepPoints * (lenY - value / step): with top 376, step 2 and stepPoints 50,
                // a value of 370 lands at 150, the fourth grid line.
                float y = startPoint.y - chartData[i] * (float) offset;
                float x = Math.round(margin1);
                Point point = new Point(x, y);
                points.add(point);
            }

            margin1 -= division;
        }

        return points;
    }

    /**
     * Only the last pair of ranges survives the loop and value is not read; with evenly spaced
     * scale values the result is stepPoints / stepChartsY pixels per unit.
     */
    protected float getOffsetForPoint(int[] ranges, float value) {
        float[] margins = new float[2];
        for (int i = 0; i < ranges.length - 1; i++) {
            margins[0] = ranges[i];
            margins[1] = ranges[i + 1];
        }
        return stepPoints / (margins[0] - margins[1]);
    }

    /**
     * Float.MIN_VALUE is the smallest positive float, so it marks "no positive value found" and
     * triggers the fallback.
     */
    public float getMaxValue(float[] numbers) {
        float maxValue = Float.MIN_VALUE;
        for (int i = 0; i < numbers.length; i++) {
            if (numbers[i] > maxValue && numbers[i] > 0) {
                maxValue = numbers[i];
            }
        }

        if (maxValue == Float.MIN_VALUE) {
            return 375;
        }

        return maxValue;
    }

    /**
     * Zeros and negatives are skipped, so padding slots never become the minimum.
     */
    protected float getMinValue(float[] numbers) {
        float minValue = Float.MAX_VALUE;
        for (int i = 0; i < numbers.length; i++) {
            if (numbers[i] < minValue && numbers[i] > 0) {
                minValue = numbers[i];
            }
        }

        if (minValue == Float.MAX_VALUE) {
            return 355;
        }

        return minValue;
    }

    protected List<Line> getHorizontalLines() {
        List<Line> lines = new ArrayList<>();

        // For example, a 650 px height dimension and 12 values give (650 - 50) / 12 = 50 px
        // between lines.
        stepPoints = (getResources().getDimensionPixelOffset(R.dimen.statistic_height) - 50) / valueY;

        int y_start = 0;
        int y_end = 0;
        Line line = null;
        // Line i ends up at y = i * stepPoints, starting at the top edge.
        for (int i = 0; i < valueY; i++) {
            y_start += y_end + 0;
            y_end = 0;
            line = new Line(0, y_start + y_end, getWidth(), y_start + y_end);
            lines.add(line);
            y_end = stepPoints;
        }

        return lines;
    }

    /**
     * Draws tick marks and X labels below the bottom grid line, labelling only every labelStep-th
     * value so labels fit the display width.
     */
    protected void drawXData(Canvas canvas) {

        float margin = 0;
        int labelSlots = 0;

        double d = 0;
        if (getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_HIGH ) {
            margin = LightConvertor.convertDpToPixel(getResources().getDimension(R.dimen.statistic_margin_min_ru));
            labelSlots = (int) (PeriodTracker.getInstance().getDisplaySize().x / LightConvertor.convertDpToPixel(PeriodTracker.getInstance().getResources().getDimension(R.dimen.statistic_division_min_ru)));
            d = (double) (getWidth() - LightConvertor.convertDpToPixel(getResources().getDimension(R.dimen.statistic_graph_margin_min_ru))) / (double) (chartLineObj.chartValues.length - 1);
        }else{
            margin = LightConvertor.convertDpToPixel(getResources().getDimension(R.dimen.statistic_margin));
            labelSlots = (int) (PeriodTracker.getInstance().getDisplaySize().x / LightConvertor.convertDpToPixel(PeriodTracker.getInstance().getResources().getDimension(R.dimen.statistic_division)));
            d = (double) (getWidth() - LightConvertor.convertDpToPixel(getResources().getDimension(R.dimen.statistic_graph_margin))) / (double) (chartLineObj.chartValues.length - 1);
        }

        Paint paint2 = new Paint();
        paint2.setColor(Color.parseColor("#a9a9a9"));
        paint2.setStrokeWidth(1);
        paint2.setAntiAlias(true);

        Paint paint = new Paint();
        paint.setColor(Color.parseColor(chartXDataTextColor));
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);

        // labelSlots is how many labels fit across the display, and every labelStep-th index gets a
        // label. For example, 60 values with room for 10 labels means every 6th. It is held at 1
        // or more so the modulo below is defined.
        int labelStep = (chartLineObj.chartValues.length / labelSlots);

        if (labelStep == 0) labelStep = 1;


        double margin1 = getWidth() - margin;
        for (int i = chartLineObj.chartValues.length - 1; i >= 0; i--) {

            // The tick starts at the bottom grid line, at the same x as the matching point.
            Line line = new Line(Math.round(margin1), stepPoints * (valueY - 1), Math.round(margin1), (stepPoints * ((valueY - 1) + 0.2f)));

            margin1 -= d;
            // Counting is by index, so index 0, the leftmost value, always gets a label.
            if (i % labelStep == 0) {
                canvas.drawLine(line.startx, line.starty, line.endx, line.starty + 20, paint2);
                String data = chartLineObj.chartXValues[i];
                // A null label still gets its tick mark.
                if (data != null) {
                    Rect bounds = new Rect();
                    paint.getTextBounds(data, 0, data.length(), bounds);
                    int width = bounds.width();
                    canvas.drawText(data, (int) line.endx - width / 2, (int) line.starty + 50, paint);
                }
            }
        }
    }

    /**
     * Line segment in view pixels; getHorizontalLines and drawXData build these.
     */
    protected class Line {
        float startx;
        float endx;
        float starty;
        float endy;

        protected Line(float startx, float starty, float endx, float endy) {
            this.startx = startx;
            this.endx = endx;
            this.starty = starty;
            this.endy = endy;
        }
    }

    /**
     * Pixel position of a plotted value, produced by getPointsForChart.
     */
    protected class Point {
        float x;
        float y;

        protected Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
