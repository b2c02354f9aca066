/*
 * Offers ring add and remove actions plus clear and cancel, reporting each action as a
 * Days.ContraceptionType to the listener. Unlike the patch dialog there is no replace option. The
 * action and clear handlers leave the dialog open, and cancel only dismisses it.
 */
package com.ik.ovu.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.ik.ovu.R;
import com.ik.ovu.objects.Days;

public class ChooseDialogRing extends Dialog {

    public interface RingDialogListener{
        void onRingSet(Dialog dialog, Days.ContraceptionType set);
    }

    public ChooseDialogRing(Context context, final RingDialogListener listener) {
        super(context, R.style.Dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_choose_ring);
        findViewById(R.id.ring_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRingSet(ChooseDialogRing.this, Days.ContraceptionType.RING_ADD);
            }
        });
        findViewById(R.id.ring_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRingSet(ChooseDialogRing.this, Days.ContraceptionType.RING_REMOVE);
            }
        });

        // Cancel closes the dialog without a callback.
        findViewById(R.id.cancel_ring).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Clear reports NONE through the same callback as the ring actions, so the listener sees
        // it as one more choice.
        findViewById(R.id.ring_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRingSet(ChooseDialogRing.this, Days.ContraceptionType.NONE);
            }
        });
    }
}
