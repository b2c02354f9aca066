/*
 * Lets the user pick a period length of 1 to 14 days on a number picker and passes the value to
 * the listener when add is tapped. Cancel dismisses the dialog, but add leaves dismissal to the
 * listener.
 */
package com.ik.ovu.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ik.ovu.R;
import com.ik.ovu.views.NumberPicker;

public class PeriodDialog extends Dialog {

	TextView title;

	public PeriodDialog(Context context, int period,
			final PeriodDialogListener listener) {
		super(context, R.style.Dialog);
		// A period outside 0..14 falls back to 5; for example, 20 becomes 5.
		if ((period < 0) || (period > 14)) {
			period = 5;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_period_picker);

		title = (TextView) findViewById(R.id.dialog_title);
		title.setText(R.string.setup_period_length);

		final NumberPicker npDays = (NumberPicker) findViewById(R.id.numberPickerPeriod);
		npDays.setMaxValue(14);
		npDays.setMinValue(1);
		npDays.setValue(period);
		npDays.setFocusable(true);
		npDays.setFocusableInTouchMode(true);

		findViewById(R.id.picker_add).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The value is read from the picker at tap time, so it reflects any change made
				// while the dialog was open.
				listener.onPeriodSet(PeriodDialog.this, npDays.getValue());
			}
		});

		findViewById(R.id.picker_cancel).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						PeriodDialog.this.dismiss();
					}
				});

	}

	public interface PeriodDialogListener {
		void onPeriodSet(Dialog dialog, int period);

	}

}
