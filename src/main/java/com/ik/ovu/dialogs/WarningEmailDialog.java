package com.ik.ovu.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.ik.ovu.R;

/**
 * Shown when the recovery e-mail dialog closes with no address stored: warns that a forgotten PIN
 * cannot be recovered without one.
 */
public class WarningEmailDialog extends Dialog {

    public WarningEmailDialog(Context context, final WarningEmailDialogListener listener) {
        super(context, R.style.Dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_warning_email);
        findViewById(R.id.warning_email_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only OK calls the listener, and the warning closes itself afterwards.
                listener.onOkClick();
                dismiss();
            }
        });
        findViewById(R.id.warning_email_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes without any callback, like a touch outside.
                dismiss();
            }
        });
    }

    public interface WarningEmailDialogListener {
        void onOkClick();
    }
}
