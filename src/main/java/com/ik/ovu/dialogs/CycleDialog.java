/*
 * Lets the user pick a cycle length of 21 to 40 days and a variation of 0 to 9 days on two number
 * pickers, starting from the given values. When add is tapped, both picker values go to the
 * listener. Cancel dismisses the dialog, but add leaves dismissal to the listener.
 */
package com.ik.ovu.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ik.ovu.R;
import com.ik.ovu.views.NumberPicker;

public class CycleDialog extends Dialog {

	TextView title;

	public CycleDialog(Context context, int length, int fault,
			final CycleDialogListener listener) {
		super(context, R.style.Dialog);

		// An out-of-range length falls back to 28 and variation to 5 (the first setup's defaults),
		// so the pickers start inside their 21..40 and 0..9 bounds.
		if ((length < 21) || (length > 40)) {
			length = 28;
		}
		if ((fault < 0) || (fault > 9)) {
			fault = 5;
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_cycle_picker);
		title = (TextView) findViewById(R.id.dialog_title_cycle);
		title.setText(R.string.setup_cycle_length);

		final NumberPicker npDays = (NumberPicker) findViewById(R.id.numberPicker_cycle);
		npDays.setMaxValue(40);
		npDays.setMinValue(21);
		npDays.setValue(length);
		npDays.setFocusable(true);
		npDays.setFocusableInTouchMode(true);

		final NumberPicker npFault = (NumberPicker) findViewById(R.id.numberPicker1_cyleFall);
		npFault.setMaxValue(9);
		npFault.setMinValue(0);
		npFault.setValue(fault);
		npFault.setFocusable(true);
		npFault.setFocusableInTouchMode(true);

		findViewById(R.id.cycle_add).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both values are read from the pickers at tap time. For example, a saved length
				// of 45 was reset to 28 above and is reported as 28 unless the user changes it.
				listener.onCycleSet(CycleDialog.this, npDays.getValue(),
						npFault.getValue());
			}
		});

		findViewById(R.id.cycle_cancel).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						CycleDialog.this.dismiss();
					}
				});

	}

	/**
	 * fault carries the variation value from the second picker, within 0..9.
	 */
	public interface CycleDialogListener {
		void onCycleSet(Dialog dialog, int length, int fault);

	}

}
