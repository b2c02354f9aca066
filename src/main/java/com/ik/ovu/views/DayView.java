package com.ik.ovu.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ik.ovu.objects.Days;

/**
 * Background mark of a month-calendar cell: a disc in the day type's colour, and for the selected
 * day a ring around it in the day's marker colour. The day number is a separate TextView.
 */
public class DayView extends View {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean isCurrentDay;

    public DayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.TRANSPARENT);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setDay(Days day, boolean isCurrentDay) {
        fillPaint.setColor(day.getDayColor());
        ringPaint.setColor(day.getMarkerColor());
        this.isCurrentDay = isCurrentDay;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float ringWidth = ringPaint.getStrokeWidth();
        float outer = Math.min(getWidth(), getHeight()) / 2f - ringWidth / 2;
        // The disc leaves a gap inside the ring so the ring shows on coloured days too.
        canvas.drawCircle(cx, cy, outer - 2 * ringWidth, fillPaint);
        if (isCurrentDay) {
            canvas.drawCircle(cx, cy, outer, ringPaint);
        }
    }
}
