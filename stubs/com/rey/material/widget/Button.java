// Stand-in for the rey Material library's com.rey.material.widget.Button: a plain text button.
package com.rey.material.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Button extends android.widget.Button {
    public Button(Context context) {
        super(context);
    }

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Button(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
