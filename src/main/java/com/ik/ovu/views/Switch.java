package com.ik.ovu.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * On/off switch of the settings rows. A tap flips the state first and then runs the click
 * listener; setChecked never runs the listener, so the rows can flip the switch themselves.
 */
public class Switch extends android.widget.Switch {

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Dragging the thumb changes the state without a click, so a drag that ends on the other side
     * also runs the click listener, which is where the callers save the new state.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean wasChecked = isChecked();
        boolean handled = super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && isChecked() != wasChecked) {
            callOnClick();
        }
        return handled;
    }
}
