/*
 * Offers three patch actions plus clear and cancel, each mapped to a Days.ContraceptionType for
 * the listener. Clear reports NONE through the same callback, so removing the entry arrives by the
 * same path as an action. None of the action handlers dismisses the dialog; cancel only dismisses.
 */
package com.ik.ovu.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.ik.ovu.R;
import com.ik.ovu.objects.Days;

public class ChooseDialogPatch extends Dialog {

    /**
     * Called once per tap with this dialog and the chosen type; the parameter named set holds the
     * type value itself.
     */
    public interface PatchDialogListener{
        void onPatchSet(Dialog dialog, Days.ContraceptionType set);
    }

    public ChooseDialogPatch(Context context, final PatchDialogListener listener) {
        super(context, R.style.Dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_choose_patch);
        findViewById(R.id.patch_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPatchSet(ChooseDialogPatch.this, Days.ContraceptionType.PATCH_ADD);
            }
        });
        findViewById(R.id.patch_replace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPatchSet(ChooseDialogPatch.this, Days.ContraceptionType.PATCH_REPLACE);
            }
        });
        findViewById(R.id.patch_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPatchSet(ChooseDialogPatch.this, Days.ContraceptionType.PATCH_REMOVE);
            }
        });
        findViewById(R.id.cancel_patch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Clear sends NONE, not a patch value, through the same callback.
        findViewById(R.id.patch_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPatchSet(ChooseDialogPatch.this, Days.ContraceptionType.NONE);
            }
        });
    }
}
