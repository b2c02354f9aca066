// Stand-in for the rey Material library's com.rey.material.widget.RadioButton: a plain labelled
// radio button (inflated from XML).
package com.rey.material.widget;

import android.content.Context;
import android.util.AttributeSet;

public class RadioButton extends android.widget.RadioButton {
    public RadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
