package com.ik.ovu.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

import com.ik.ovu.R;

/**
 * Busy indicator shown while a background job runs: an indeterminate spinner with no title. The
 * window exists once the constructor returns, so callers adjust its attributes right away.
 */
public class ProgressDialog extends Dialog {

    public ProgressDialog(Context context) {
        super(context, R.style.Dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setIndeterminate(true);
        setContentView(progressBar);
    }
}
