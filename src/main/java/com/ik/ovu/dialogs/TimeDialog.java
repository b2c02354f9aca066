/*
 * Wraps the platform TimePickerDialog in a retained DialogFragment and passes the picked hour and
 * minute to a TimeDialogListener. The start time comes from the fragment arguments set by
 * newInstance. The listener is not in the arguments, so it must be set through setTimeListener.
 * Because it is Parcelable, it is saved with the instance state and read back after the fragment
 * is recreated.
 */
package com.ik.ovu.dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.ik.ovu.R;

public class TimeDialog extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    public interface TimeDialogListener extends Parcelable {
        void onTimeSet(int hour, int minute);
    }

    /**
     * May be null, in which case a picked time is ignored.
     */
    TimeDialogListener timeListener;

    public static TimeDialog newInstance(int hour, int minute) {
        Bundle bundle = new Bundle();
        bundle.putInt("HOUR_OF_DAY", hour);
        bundle.putInt("MINUTE", minute);
        TimeDialog timeDialog = new TimeDialog();
        timeDialog.setArguments(bundle);
        return timeDialog;
    }

    public void setTimeListener(TimeDialogListener listener) {
        timeListener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            timeListener = savedInstanceState.getParcelable("listener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the listener across recreation, since a recreated fragment only gets its arguments
        // back.
        outState.putParcelable("listener", timeListener);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Defaults to 8:00 when the fragment was built without arguments.
        int hour = 8;
        int minute = 0;
        if (bundle != null) {
            hour = bundle.getInt("HOUR_OF_DAY");
            minute = bundle.getInt("MINUTE");
        }
        // Uses a 24-hour clock or AM/PM to match the device's system setting.
        TimePickerDialog dialog = new TimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getContext()));
        dialog.setTitle(getResources().getString(R.string.notification_time));

        return dialog;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (timeListener != null) {
            timeListener.onTimeSet(hourOfDay, minute);
        }
    }

}
