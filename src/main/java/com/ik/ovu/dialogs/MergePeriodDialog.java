/*
 * Asks a yes/no question taken from its layout. Yes calls onMerge on the listener and then
 * dismisses; no only dismisses.
 */
package com.ik.ovu.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.ik.ovu.R;

public class MergePeriodDialog extends Dialog {

	public MergePeriodDialog(Context context, final MergePeriodDialogListener listener) {
		super(context, R.style.Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_merge_period);
		
		findViewById(R.id.bt_yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener runs before dismiss, so it receives the dialog while the dialog is
				// still showing.
				listener.onMerge(MergePeriodDialog.this);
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
	
	public interface MergePeriodDialogListener {
		public void onMerge(Dialog dialog);
	}
	

	
}
