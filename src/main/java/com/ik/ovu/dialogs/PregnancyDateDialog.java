/*
 * Shows a date picker that opens on a date from the caller, or on today, and hands the chosen date
 * to a listener. newInstance stores year, month and day in the fragment arguments, and
 * onCreateDialog reads them back. The listener is Parcelable, so it is written into the saved
 * state and restored in onActivityCreated after recreation.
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

public class PregnancyDateDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    DateDialogListener dayListener;

    public interface DateDialogListener extends Parcelable {

        void onDaySet(Date date);
    }

    /**
     * Stores the zero-based Calendar.MONTH value, which is the form DatePickerDialog takes.
     */
    public static PregnancyDateDialog newInstance(Calendar c) {
        Bundle args = new Bundle();
        args.putInt("YEAR", c.get(Calendar.YEAR));
        args.putInt("MONTH", c.get(Calendar.MONTH));
        args.putInt("DAY_OF_MONTH", c.get(Calendar.DAY_OF_MONTH));
        PregnancyDateDialog d = new PregnancyDateDialog();
        d.setArguments(args);
        return d;
    }

    public PregnancyDateDialog() {

    }

    public void setDayListener(DateDialogListener dayListener) {
        this.dayListener = dayListener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            dayListener = savedInstanceState.getParcelable("listener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("listener", dayListener);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Today is the fallback when no arguments were set, as with the empty constructor.
        Calendar cal = Calendar.getInstance();

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);



        Bundle args = getArguments();
        if (args != null) {
            year = args.getInt("YEAR");
            month = args.getInt("MONTH");
            day = args.getInt("DAY_OF_MONTH");

        }

        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Only the date fields are set, so the returned Date keeps the current hour, minute and
        // second. Nothing is reported when no listener is set.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        if (dayListener != null) {
            dayListener.onDaySet(calendar.getTime());
        }

    }

}
