/*
 * Draws one line chart on a custom View: five horizontal grid lines, ticks and labels along the
 * bottom, a polyline for the values, and circle markers for each grid level. onDraw calls
 * getHorizontalLines first because that call sets stepPoints. startPoint, getPointsForChart,
 * getOffsetForPoint and drawXData all scale by stepPoints, so they must run after it. Each value
 * maps to a y position by its bracket in chartYData. Points are laid out right to left from the
 * view's right margin, at an x step shared with the x-axis ticks. Sizes and margins come from one
 * of two resource sets, picked by whether the screen density is at most DENSITY_HIGH.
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

public class LineChartSmooth extends View {
    protected int offsetStartEnd = 45;
    protected float textSize = 25;
    protected int chartXDataTextVerticalOffset = 25;
    protected int chartYDataTextVerticalOffset = 10;
    protected String chartXDataTextColor = "#4d4d4d";

    /**
     * Number of horizontal grid lines; the bottom one, at stepPoints * (valueY - 1), is the zero
     * baseline for onDraw and drawXData.
     */
    protected int valueY = 5;
    /**
     * Level labels for the grid lines from top to bottom, matched by index to getHorizontalLines;
     * getOffsetForPoint relies on this descending order to bracket a value.
     */
    protected int[] chartYData = {4, 3, 2, 1, 0};

    /**
     * Rebuilt on each onDraw; its y is the pixel row of value 0, which getPointsForChart subtracts
     * from.
     */
    protected Point startPoint;
    protected ChartLineObj chartLineObj;
    protected int chartXDataLength;
    /**
     * Pixel gap between grid lines, set only as a side effect of getHorizontalLines; it is zero
     * until that runs, so anything scaled by it must run afterwards.
     */
    protected int stepPoints;

    protected int yOffsetFirstBottom = 60;
    /**
     * Field initialisers run in order, so this starts at 40; setSizesForHDPI then divides both
     * fields by 1.5 and truncates, 60 to 40 and 40 to 26.
     */
    protected int yOffsetFirstBottomConst = yOffsetFirstBottom -20;

    protected int scaleFactorChartDataLabels = 6;

    public LineChartSmooth(Context context, ChartLineObj chartLineObj, int chartXDataLength) {
        super(context);
        // Every density check in the class uses the same bound, so DENSITY_HIGH and lower screens
        // get the smaller sizes and margins.
        if (getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            setSizesForHDPI();
        }
        // Runs after setSizesForHDPI, so textSize ends up as the pixel size of the chosen
        // dimension resource, not the 15 set there.
        if (getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_HIGH)
            textSize = getResources().getDimensionPixelSize(R.dimen.statistic_text_min);
        else
            textSize = getResources().getDimensionPixelSize(R.dimen.statistic_text);
        this.chartXDataLength = chartXDataLength;
        this.chartLineObj = chartLineObj;

    }

    @Override
    protected void onDraw(Canvas canvas) {

        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#a9a9a9"));
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);

        // Must come before everything below: this call sets stepPoints, which startPoint and
        // drawXData scale by.
        List<Line> lines = getHorizontalLines();
        for (Line line : lines) {
            canvas.drawLine(line.startx, line.starty, line.endx, line.endy, paint);
        }
        drawXData(canvas);
        float margin;
        if (getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            margin = LightConvertor.convertDpToPixel(getResources().getDimension(R.dimen.statistic_margin_min_ru));
        }else {
            margin = LightConvertor.convertDpToPixel(getResources().getDimension(R.dimen.statistic_margin));
        }
        // The baseline is the bottom grid line; for example, stepPoints 60 puts value 0 at y 240.
        startPoint = new Point(margin, stepPoints * (valueY - 1));
        drawChart(canvas, chartLineObj.chartValues, chartLineObj.colorHex);
        signChartYData(canvas);

        super.onDraw(canvas);
    }

    protected void drawChart(Canvas canvas, float[] chartValues, int colorHex) {
        List<Point> pointsForChart = getPointsForChart(chartValues);
        Paint paint = new Paint();
        paint.setColor(colorHex);
        paint.setStrokeWidth(3);
        paint.setAntiAlias(true);
        // Segments join neighbouring list entries, so a skipped negative value is bridged by one
        // straight line; fewer than two points draw nothing.
        for (int i = 0; i < (pointsForChart.size() - 1); i++) {
            Point point = pointsForChart.get(i);
            Point nextPoint = pointsForChart.get(i + 1);
            canvas.drawLine(point.x, point.y, nextPoint.x, nextPoint.y, paint);
        }
    }

    protected void setSizesForHDPI() {
        textSize = 15;
        offsetStartEnd = 30;
        yOffsetFirstBottom = (int) (yOffsetFirstBottom / 1.5f);
        yOffsetFirstBottomConst = (int) (yOffsetFirstBottomConst / 1.5f);
        chartXDataTextVerticalOffset = 20;
        chartYDataTextVerticalOffset = 5;
        scaleFactorChartDataLabels = 5;
    }

    protected void signChartYData(Canvas canvas) {
        List<Line> lines = getHorizontalLines();
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setTextSize(textSize);
        paint.setColor(Color.parseColor(chartXDataTextColor));
        paint.setAntiAlias(true);

        // The circle radius is half the text size and circles sit three radii apart from the right
        // edge. For example, textSize 30 gives radius 15, and level 2 gets centres at width-45 and
        // width-90, 20 px above its line.
        int step = (int)(textSize/2);
        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);
            String value = chartYData[i]+"";
            Rect bounds = new Rect();
            paint.getTextBounds(value, 0, value.length()-1, bounds);

            // each level is marked with as many circles as its value, except the top one
            for (int k=1;k<=chartYData[i];k++){
                // The test is on the value 4 itself, not on the index.
                if (chartYData[i] != 4)
                    canvas.drawCircle(getWidth() - step*3 * k, (int) line.starty - step - 5 ,step, paint);
            }
            // zero is shown as a crossed-out circle
            if (chartYData[i] == 0) {
                canvas.drawCircle(getWidth() - step*3, (int) line.starty - step - 5, step, paint);
                // Endpoints of the slash across the zero circle are taken from the radius, with
                // small fixed pixel nudges.
                int x =  getWidth() - step*3 - (step/2) - 2;
                int y = (int) (line.starty - step) + (step/2) + 2;
                paint.setStyle(Paint.Style.FILL);
                canvas.drawLine(x, y-5, x + step+4, y - step-4 -5, paint);
            }
        }
    }

    protected List<Point> getPointsForChart(float[] chartValues) {
        float margin;
        if (getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            margin = LightConvertor.convertDpToPixel(getResources().getDimension(R.dimen.statistic_margin_min_ru));
        }else {
            margin = LightConvertor.convertDpToPixel(getResources().getDimension(R.dimen.statistic_margin));
        }

        List<Point> pointsForChart = new ArrayList<>();
        // The first point sits at the right margin; values are walked from last to first, so the
        // returned list runs right to left.
        double x = (double) getWidth() - margin;

        double step;
        if (getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            // margin is reused here for the graph margin, which only sets the span divided into
            // steps. For example, width 1000, a 40 px margin, a 100 px graph margin and 10 values
            // give step 100, so x runs from 960 down to 60.
            margin = LightConvertor.convertDpToPixel(getResources().getDimension(R.dimen.statistic_graph_margin_min_ru));
            step = ((double) getWidth() - margin) / (double) (chartValues.length - 1);
        }else {
            margin = LightConvertor.convertDpToPixel(getResources().getDimension(R.dimen.statistic_graph_margin));
            step = ((double) getWidth() - margin) / (double) (chartValues.length - 1);
        }
        for (int i = chartValues.length - 1; i >= 0; i--) {
            // Negative values get no point, but x still moves below, so later points stay lined up
            // with their x-axis ticks.
            if (chartValues[i] >= 0) {
                float y;
                double offset = getOffsetForPoint(chartYData, chartValues[i]);
                // Example: with stepPoints 60, value 2.5 falls in the 3..2 bracket, so the offset
                // is 60 and y = 240 - 150 = 90.
                y = startPoint.y - ((float) chartValues[i] * (float) offset);
                Point point = new Point(Math.round(x), y);
                pointsForChart.add(point);
            }
            x -= step;
        }
        return pointsForChart;
    }

    protected float getOffsetForPoint(int[] values, float chartValue) {
        float[] valuesFor = new float[2];
        for (int i = 0; i < values.length - 1; i++) {
            // Later brackets overwrite earlier ones, so a value on a boundary, such as 3, takes
            // the lower bracket 3..2.
            if (values[i + 1] <= chartValue && chartValue <= values[i]) {
                valuesFor[0] = values[i];
                valuesFor[1] = values[i + 1];
            }
        }
        // chartYData holds consecutive integers, so for any bracketed value the divisor is 1 and
        // each unit scales by exactly stepPoints.
        return (float) stepPoints / (valuesFor[0] - valuesFor[1]);
    }

    /**
     * Draws ticks under the bottom line and labels only every labelStep-th index. Example: 30 values,
     * a 1080 px display and a 120 px division give labelSlots 9 and labelStep 3, so indices 0, 3, …,
     * 27 are labelled.
     */
    protected void drawXData(Canvas canvas) {
        float margin;
        double stepX;
        int labelSlots;
        if (getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            margin = LightConvertor.convertDpToPixel(getResources().getDimension(R.dimen.statistic_margin_min_ru));
            stepX = ((double) getWidth() - LightConvertor.convertDpToPixel(getResources().getDimension(R.dimen.statistic_graph_margin_min_ru))) / (double) (chartLineObj.chartValues.length - 1);
            labelSlots = (int) ((PeriodTracker.getInstance().getDisplaySize().x /  LightConvertor.convertDpToPixel(PeriodTracker.getInstance().getResources().getDimension(R.dimen.statistic_division_min_ru))));
        }else {
            margin = LightConvertor.convertDpToPixel(getResources().getDimension(R.dimen.statistic_margin));
            stepX = ((double) getWidth() - LightConvertor.convertDpToPixel(getResources().getDimension(R.dimen.statistic_graph_margin))) / (double) (chartLineObj.chartValues.length - 1);
            labelSlots = (int) ((PeriodTracker.getInstance().getDisplaySize().x /  LightConvertor.convertDpToPixel(PeriodTracker.getInstance().getResources().getDimension(R.dimen.statistic_division))));
        }
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#a9a9a9"));
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);

        Paint paintText = new Paint();
        paintText.setColor(Color.parseColor(chartXDataTextColor));
        paintText.setTextSize(textSize);
        paintText.setAntiAlias(true);

        // Integer division, raised to 1 when there are fewer values than slots, so that every
        // index is labelled.
        int labelStep = chartLineObj.chartValues.length / labelSlots;
        labelStep = (labelStep == 0 ? 1 : labelStep);

        int startL = (valueY-1);
        double xLine = (double) getWidth() - margin;
        for (int i = chartLineObj.chartValues.length - 1; i >= 0; i--) {

            // Anchored at the bottom grid line; the tick actually drawn below ends at starty + 20,
            // not at endy.
            Line line = new Line(Math.round(xLine), stepPoints * startL,
                    Math.round(xLine), stepPoints * (startL + 0.2f));

            xLine -= stepX;
            // Selects by original index, counted from 0 at the left, although the loop walks right
            // to left.
            if (i % labelStep == 0) {
                canvas.drawLine(line.startx, line.starty, line.endx, line.starty + 20, paint);
                String value = chartLineObj.chartXValues[i];

                if (value != null) {
                    Rect bounds = new Rect();
                    paintText.getTextBounds(value, 0, value.length(), bounds);
                    // The text is centred horizontally on the tick, with its baseline 50 px below
                    // the bottom line.
                    canvas.drawText(value, (int) line.endx - (bounds.width()) / 2, (int) line.starty + 50, paintText);
                }

            }
        }
    }

    protected List<Line> getHorizontalLines() {
        List<Line> lines = new ArrayList<Line>();
        float height = getResources().getDimensionPixelOffset(R.dimen.statistic_height);
        // Integer division of the resource height into five bands, for example 300 px gives 60; no
        // other line sets stepPoints.
        this.stepPoints = ((int)height) / 5;

        int startY = 0;
        for (int i = 0; i < valueY; i++) {
            // Each line starts at x 0 and spans 12.3 bands whatever the view width, for example
            // 738 px when stepPoints is 60.
            Line line = new Line(0, startY + 0, stepPoints * 12.3f, startY + 0);
            startY += stepPoints;
            lines.add(line);
        }
        return lines;
    }

    /**
     * Mutable pixel coordinate pair used for the chart vertices.
     */
    protected class Point {
        float x;
        float y;

        protected Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Segment endpoints in pixels; note that the constructor takes start x, start y, end x, end y
     * in that order.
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
}
