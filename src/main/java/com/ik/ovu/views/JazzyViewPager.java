package com.ik.ovu.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

/**
 * ViewPager whose pages zoom and fade while it scrolls, and whose user paging can be switched off
 * while setCurrentItem keeps working. The adapter reports each page object with
 * setObjectForPosition so the effect can find the page views next to the scroll position.
 */
public class JazzyViewPager extends ViewPager {

    public enum TransitionEffect {
        ZoomIn
    }

    /** Scale of a page that is fully off its slot. */
    private static final float ZOOM_MIN = 0.5f;

    private final SparseArray<Object> objects = new SparseArray<Object>();
    private boolean pagingEnabled = true;
    private boolean fadeEnabled = false;
    private TransitionEffect effect;

    public JazzyViewPager(Context context) {
        super(context);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    public void setTransitionEffect(TransitionEffect effect) {
        this.effect = effect;
    }

    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
    }

    public void setObjectForPosition(Object object, int position) {
        objects.put(position, object);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    /**
     * While moving from page position to position + 1, the left page shrinks and the right one
     * grows back to full size; with fading on, their alpha follows the same offset.
     */
    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
        View left = findPageView(position);
        View right = findPageView(position + 1);
        if (effect == TransitionEffect.ZoomIn) {
            if (left != null) {
                float scale = ZOOM_MIN + (1 - ZOOM_MIN) * (1 - offset);
                left.setPivotX(left.getWidth() / 2f);
                left.setPivotY(left.getHeight() / 2f);
                left.setScaleX(scale);
                left.setScaleY(scale);
            }
            if (right != null) {
                float scale = ZOOM_MIN + (1 - ZOOM_MIN) * offset;
                right.setPivotX(right.getWidth() / 2f);
                right.setPivotY(right.getHeight() / 2f);
                right.setScaleX(scale);
                right.setScaleY(scale);
            }
        }
        if (fadeEnabled) {
            if (left != null) {
                left.setAlpha(1 - offset);
            }
            if (right != null) {
                right.setAlpha(offset);
            }
        }
    }

    /**
     * The child view that holds the page object of a position, or null when that page is not
     * attached.
     */
    private View findPageView(int position) {
        Object object = objects.get(position);
        if (object == null || getAdapter() == null) {
            return null;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (getAdapter().isViewFromObject(child, object)) {
                return child;
            }
        }
        return null;
    }
}
