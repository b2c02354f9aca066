/*
 * Shows four flow levels plus a cancel control and maps each level view to a Days.FlowType value
 * handed to the listener. The level handlers do not dismiss the dialog; the listener receives the
 * dialog instance instead, and only cancel closes it here, without reporting anything.
 */
package com.ik.ovu.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.ik.ovu.R;
import com.ik.ovu.objects.Days;

public class ChooseDialogFlow extends Dialog {

    /**
     * Called once per level tap with this dialog and the chosen level; NONE comes from its own
     * view and is reported like the other levels.
     */
    public interface FlowDialogListener {
        void onFlowSet(Dialog dialog, Days.FlowType flowType);
    }

    public ChooseDialogFlow(Context context, final FlowDialogListener listener) {
        super(context, R.style.Dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_choose_flow);
        findViewById(R.id.flow_none).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFlowSet(ChooseDialogFlow.this, Days.FlowType.NONE);
            }
        });
        findViewById(R.id.flow_slightly).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFlowSet(ChooseDialogFlow.this, Days.FlowType.SLIGHTLY);
            }
        });
        findViewById(R.id.flow_moderate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFlowSet(ChooseDialogFlow.this, Days.FlowType.MODERATE);
            }
        });
        findViewById(R.id.flow_abundantly).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFlowSet(ChooseDialogFlow.this, Days.FlowType.ABUNDANTLY);
            }
        });
        // Cancel dismisses without calling the listener.
        findViewById(R.id.cancel_flow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
