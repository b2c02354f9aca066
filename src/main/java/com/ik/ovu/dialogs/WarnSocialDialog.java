/*
 * Asks a yes/no question: "yes" calls SocialDialogListener and then closes the dialog, while "no"
 * closes it without calling the listener.
 */
package com.ik.ovu.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.ik.ovu.R;

public class WarnSocialDialog extends Dialog {
    public WarnSocialDialog(Context context, final SocialDialogListener listener) {
        super(context, R.style.Dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_social);
        findViewById(R.id.bt_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs while the dialog is still showing, and the dialog is closed
                // afterward.
                listener.onResult(WarnSocialDialog.this);
                dismiss();
            }
        });
        findViewById(R.id.bt_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public interface SocialDialogListener {
        void onResult(Dialog dialog);
    }
}
