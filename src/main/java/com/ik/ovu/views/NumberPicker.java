package com.ik.ovu.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The picker of the cycle, period and temperature dialogs, with the framework picker's contract:
 * getValue() is an index into the displayed values when they are set, and setValue clamps (or
 * wraps, when the wheel wraps) a value outside min..max.
 */
public class NumberPicker extends android.widget.NumberPicker {

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
