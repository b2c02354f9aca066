package com.ik.ovu.views;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Frame around one pager page, which is its child 0; a pager adapter treats the container as the
 * view of that page.
 */
public class OutlineContainer extends FrameLayout {

    public OutlineContainer(Context context) {
        super(context);
    }
}
