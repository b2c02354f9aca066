/*
 * Wraps a platform date picker in a support-library dialog fragment. The picker is seeded with a
 * date that newInstance stores in the fragment arguments, and it is capped so no day after today
 * can be chosen. The chosen day is turned into a Date and passed to the listener. The listener is
 * a Parcelable so it can be saved with the instance state and restored in onActivityCreated when
 * the fragment is recreated.
 */
package com.ik.ovu.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class DateDialog extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {

	DateDialogListener dayListener;

	/**
	 * Stores year, zero-based month (as Calendar gives it) and day as separate ints, under the
	 * same keys that onCreateDialog reads back.
	 */
	public static DateDialog newInstance(Calendar date) {
		Bundle bundle = new Bundle();
		bundle.putInt("YEAR", date.get(Calendar.YEAR));
		bundle.putInt("MONTH", date.get(Calendar.MONTH));
		bundle.putInt("DAY_OF_MONTH", date.get(Calendar.DAY_OF_MONTH));
		DateDialog dialog = new DateDialog();
		dialog.setArguments(bundle);
		return dialog;
	}

	public interface DateDialogListener extends Parcelable {
		void onDaySet(Date date);
	}

	public void setDayListener(DateDialogListener dayListener) {
		this.dayListener = dayListener;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			dayListener = savedInstanceState
					.getParcelable("listener");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("listener", dayListener);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// c holds the current moment. It is the fallback date when no arguments were set, and also
		// the latest selectable date.
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		Bundle args = getArguments();
		if (args != null) {
			year = args.getInt("YEAR");
			month = args.getInt("MONTH");
			day = args.getInt("DAY_OF_MONTH");
		}
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
				year, month, day);
		dialog.getDatePicker().setMaxDate(c.getTime().getTime());
		return dialog;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		Calendar cal = Calendar.getInstance();
		// Only the date fields are set, so hour, minute and second come from the moment onDateSet
		// runs.
		cal.set(year, monthOfYear, dayOfMonth);
		// If no listener was set or restored, the pick is ignored.
		if (dayListener != null) {
			dayListener.onDaySet(cal.getTime());

		}
	}
}
