/*
 * Keeps a dot strip in step with a ViewPager. setViewPager registers the indicator as the pager's
 * page-change listener and copies its current item. onPageSelected and setCurrentItem update
 * currentPage and redraw, and every pager event is also forwarded to the optional outside
 * listener. The dot count is read from the pager's adapter on each measure and draw, so
 * notifyDataSetChanged only has to ask for a new layout and a redraw.
 */
package com.ik.ovu.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page of the bound pager, with the current page's dot drawn white and
 * ringed. It listens to the pager itself and passes every page event on to the listener set with
 * setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Four density-independent pixels: at density 2 the dot radius is 8 px.
     */
    private final float radius;
    /**
     * Gap between neighbouring dots, 8 dp: 16 px at density 2.
     */
    private final float spacing;

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 4 * density;
        spacing = 8 * density;
        pagePaint.setStyle(Paint.Style.FILL);
        pagePaint.setColor(Color.GRAY);
        currentPaint.setStyle(Paint.Style.FILL);
        currentPaint.setColor(Color.WHITE);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(density);
        ringPaint.setColor(Color.GRAY);
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Binding the same pager twice would add this listener a second time, so it returns early.
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            // Detaches from the previous pager so its page events stop moving this indicator.
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = view;
        // The view must be non-null, because the listener is added to it directly.
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        // A new pager can have a different page count, and the page count sets the measured width.
        requestLayout();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        // The pager must be bound first, because setCurrentItem drives the bound pager.
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // Needs a bound pager; the index is stored here as well, so the dot moves even before any
        // pager event arrives.
        viewPager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        // The adapter count feeds onMeasure, so a changed count needs a new layout and not only a
        // redraw.
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    private int getPageCount() {
        // With no pager or no adapter the count is 0: nothing is drawn, and only the ring stroke
        // and padding are measured.
        if (viewPager == null || viewPager.getAdapter() == null) {
            return 0;
        }
        return viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // With 3 pages, r = 8 and spacing = 16, this is 3·16 + 2·16 = 80; max() keeps the gap term
        // at 0 when there are no pages.
        float dotsWidth = count * 2 * radius + Math.max(count - 1, 0) * spacing;
        // The stroke is added on both sides so the ring of an end dot is not clipped: ceil(80 +
        // 2·2) = 84 plus horizontal padding.
        int width = (int) Math.ceil(dotsWidth + 2 * ringPaint.getStrokeWidth()) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * radius + 2 * ringPaint.getStrokeWidth()) + getPaddingTop() + getPaddingBottom();
        // resolveSize lets an exact or at-most spec from the parent override the wanted size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float dotsWidth = count * 2 * radius + (count - 1) * spacing;
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Centre of the first dot, with the strip centred in the content area: content 100 and
        // dots 80 give padding + 10 + 8 = padding + 18.
        float left = getPaddingLeft() + (contentWidth - dotsWidth) / 2 + radius;
        float cy = getPaddingTop() + contentHeight / 2f;
        for (int i = 0; i < count; i++) {
            // Dot centres are 2r + spacing apart, for example 32 px at density 2.
            float cx = left + i * (2 * radius + spacing);
            if (i == currentPage) {
                canvas.drawCircle(cx, cy, radius, currentPaint);
                // The ring is drawn after the fill so it stays on top; if currentPage is outside
                // 0..count-1, no dot is highlighted.
                canvas.drawCircle(cx, cy, radius, ringPaint);
            } else {
                canvas.drawCircle(cx, cy, radius, pagePaint);
            }
        }
    }
}
