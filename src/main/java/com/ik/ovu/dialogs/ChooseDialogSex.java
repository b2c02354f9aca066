/*
 * Maps three choices, none, protected and unprotected, to Days.SexType values and reports the
 * tapped one to the listener. The listener receives the dialog instance, since these handlers do
 * not dismiss it. Cancel dismisses without calling the listener.
 */
package com.ik.ovu.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.ik.ovu.R;
import com.ik.ovu.objects.Days;

public class ChooseDialogSex extends Dialog {

    /**
     * Called once per tap; the parameter named set holds the chosen SexType.
     */
    public interface SexDialogListener{
        void onSexSet(Dialog dialog, Days.SexType set);
    }

    public ChooseDialogSex(Context context, final SexDialogListener listener) {
        super(context, R.style.Dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_choose_sex);
        // NONE is reported through the listener like the other two values rather than by skipping
        // the callback.
        findViewById(R.id.sex_none).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSexSet(ChooseDialogSex.this, Days.SexType.NONE);
            }
        });
        findViewById(R.id.sex_protected).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSexSet(ChooseDialogSex.this, Days.SexType.PROTECTED);
            }
        });
        findViewById(R.id.sex_unprotected).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSexSet(ChooseDialogSex.this, Days.SexType.UNPROTECTED);
            }
        });
        findViewById(R.id.cancel_sex).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
