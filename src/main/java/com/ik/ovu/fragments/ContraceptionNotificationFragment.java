/*
 * Edits one contraception reminder. newInstance packs the type, enabled flag, time, snooze, repeat
 * count and repeat interval into the arguments, and onCreate copies them into fields, with
 * fallbacks for negative values. onCreateView wires rows whose clicks toggle the switch or open
 * dialogs. Every change goes into the fields and then through updateUI, which redraws the whole
 * screen from them, so updateUI needs the views built in onCreateView. Nothing is reported while
 * editing: onStop passes the current fields to the registered listener, and edits are never
 * written back to the arguments.
 */
package com.ik.ovu.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ik.ovu.R;
import com.ik.ovu.dialogs.NotificationTypeDialog;
import com.ik.ovu.dialogs.RepeatIntervalDialog;
import com.ik.ovu.dialogs.RepeatNotificationDialog;
import com.ik.ovu.dialogs.TimeDialog;
import com.ik.ovu.utils.LocaleController;
import com.ik.ovu.utils.Utils;
import com.ik.ovu.views.Switch;

public class ContraceptionNotificationFragment extends BaseFragment {

    /**
     * Argument keys: newInstance and onCreate must use the same ones, because a missing key reads
     * back as 0 or false and no error is raised.
     */
    private static final String TYPE = "type";
    private static final String IS_ENABLED = "is_enabled";
    private static final String HOUR = "hoursOfDay";
    private static final String MINUTE = "minutes";
    private static final String SNOOZE = "snooze";
    private static final String REPEAT_TIMES = "repeat_times";
    private static final String REPEAT_INTERVAL = "repeat_interval";

    /**
     * Working copy of the reminder. It is read from the arguments in onCreate, changed by the
     * click handlers and dialog callbacks, and reported in onStop. A type of 0 shows the alert
     * screen and any positive type shows a notification. snooze and repeatInterval hold minutes,
     * as getRepeatInterval formats them.
     */
    private int type;
    private boolean isEnabled;
    private int hoursOfDay;
    private int minutes;
    private int snooze;
    private int repeatTimes;
    private int repeatInterval;

    /**
     * Found once in onCreateView; updateUI dereferences all of them and would hit null views if it
     * ran before then.
     */
    private View view;
    private Switch swNotify;
    private TextView swNotifyValue;
    private View notifyTime;
    private TextView notifyTimeValue;
    private TextView notifyTypeValue;
    private TextView notifySnoozeValue;
    private TextView notifyRepeatValue;
    private TextView notifyRepeatIntValue;

    private View notifySnooze;
    private View notifyType;
    private View notifyRepeat;
    private View notifyRepeatInterval;

    /**
     * A plain field that is not kept in the arguments. A fragment rebuilt by the system has no
     * listener until setListener is called again, and until then onStop reports nothing.
     */
    private OnContraceptionNotificationChangeListener listener;

    public void setListener(OnContraceptionNotificationChangeListener listener) {
        this.listener = listener;
    }

    /**
     * repeatTimes is stored exactly as given; onCreate lowers it by one when reading it back.
     */
    public static ContraceptionNotificationFragment newInstance(int type, boolean isEnabled, int hour, int minute, int snooze, int repeatTimes, int repeatInterval) {
        ContraceptionNotificationFragment fragment = new ContraceptionNotificationFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(HOUR, hour);
        bundle.putInt(TYPE, type);
        bundle.putInt(MINUTE, minute);
        bundle.putBoolean(IS_ENABLED, isEnabled);
        bundle.putInt(SNOOZE, snooze);
        bundle.putInt(REPEAT_TIMES, repeatTimes);
        bundle.putInt(REPEAT_INTERVAL, repeatInterval);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments, every field stays at 0 or false. None of these is negative, so the
        // fallbacks below leave them as they are, for example hour 0 rather than 8.
        Bundle bundle = getArguments();
        if (bundle != null) {
            type = bundle.getInt(TYPE);
            isEnabled = bundle.getBoolean(IS_ENABLED);
            hoursOfDay = bundle.getInt(HOUR);
            minutes = bundle.getInt(MINUTE);
            snooze = bundle.getInt(SNOOZE);
            // Stored one lower than passed. Passing 3 gives 2. Passing 1 gives 0, which updateUI
            // shows as no repeat. Passing 0 gives -1, which the check below turns into 1.
            repeatTimes = bundle.getInt(REPEAT_TIMES) - 1;
            repeatInterval = bundle.getInt(REPEAT_INTERVAL);
        }

        // Only negative values are replaced, with type 0, 8:00, snooze 5, one repeat and interval
        // 5. Zero and any positive value pass through unchanged, with no upper bound.
        if (type < 0) {
            type = 0;
        }
        if (hoursOfDay < 0) {
            hoursOfDay = 8;
        }
        if (minutes < 0) {
            minutes = 0;
        }
        if (snooze < 0) {
            snooze = 5;
        }
        if (repeatTimes < 0) {
            repeatTimes = 1;
        }
        if (repeatInterval < 0) {
            repeatInterval = 5;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_notification_contraception, container, false);

        swNotify = (Switch) view.findViewById(R.id.sw_notify);
        swNotifyValue = (TextView) view.findViewById(R.id.notify_enabled);
        notifyTime = view.findViewById(R.id.notify_time);
        notifyTimeValue = (TextView) view.findViewById(R.id.notify_time_value);
        notifyTypeValue = (TextView) view.findViewById(R.id.notify_type_value);
        notifySnoozeValue = (TextView) view.findViewById(R.id.notify_snooze_value);
        notifyRepeatValue = (TextView) view.findViewById(R.id.notify_repeat_value);
        notifyRepeatIntValue = (TextView) view.findViewById(R.id.notify_repeat_int_value);
        notifySnooze = view.findViewById(R.id.notify_snooze);
        notifyType = view.findViewById(R.id.notify_type);
        notifyRepeat = view.findViewById(R.id.notify_repeat);
        notifyRepeatInterval = view.findViewById(R.id.notify_repeat_int);

        // Draws the initial state before any handler is attached, so the first screen already
        // matches the fields.
        updateUI();

        // Tapping the whole row flips the same flag as the switch; updateUI then sets the switch's
        // checked state to match the flag.
        view.findViewById(R.id.notify_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isEnabled = !isEnabled;
                updateUI();
            }
        });

        swNotify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isEnabled = !isEnabled;
                updateUI();
            }
        });

        notifyType.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog opens on the current type. The chosen type replaces the field, and
                // the redraw also swaps the snooze row for the two repeat rows or back.
                NotificationTypeDialog dialog = new NotificationTypeDialog(getContext(), type, new NotificationTypeDialog.DialogListener() {
                    @Override
                    public void onTypeSet(Dialog dialog, int notifyType) {
                        type = notifyType;
                        updateUI();
                    }
                });

                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });

        notifyTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The time picker is a dialog fragment under the child manager. Its listener is
                // attached right after show, which still comes before any user input, because show
                // only commits a fragment transaction.
                TimeDialog timeDialog = TimeDialog.newInstance(hoursOfDay, minutes);
                timeDialog.show(getChildFragmentManager(), "timePicker");
                // The callback keeps the hour and minute as given; updateUI formats them through
                // Utils.getFormatedTime.
                timeDialog.setTimeListener(new TimeDialog.TimeDialogListener() {

                    @Override
                    public void onTimeSet(int hours, int mins) {
                        hoursOfDay = hours;
                        minutes = mins;
                        updateUI();
                    }

                    // The listener type also requires Parcelable's methods; these stubs write no
                    // state into a parcel.
                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel dest, int flags) {

                    }
                });

            }

        });

        notifyRepeat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens with the stored, already-decremented count, and keeps the chosen count as
                // it is. The count is reported in that form from onStop.
                RepeatNotificationDialog d = new RepeatNotificationDialog(getContext(), new RepeatNotificationDialog.DialogListener() {

                    @Override
                    public void onRepeatSet(Dialog dialog, int times) {
                        repeatTimes = times;
                        updateUI();
                    }
                }, repeatTimes);

                d.setCanceledOnTouchOutside(true);
                d.show();
            }
        });

        notifyRepeatInterval.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The same interval dialog serves the repeat interval here and the snooze below.
                // The two uses differ only in the title string and in which field the callback
                // writes.
                RepeatIntervalDialog d = new RepeatIntervalDialog(getContext(), new RepeatIntervalDialog.DialogListener() {
                    @Override
                    public void onIntervalSet(Dialog dialog, int repeatTimerInterval) {
                        repeatInterval = repeatTimerInterval;
                        updateUI();
                    }
                }, repeatInterval, getResources().getString(R.string.repeat_interval));

                d.setCanceledOnTouchOutside(true);
                d.show();
            }
        });


        notifySnooze.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                RepeatIntervalDialog d = new RepeatIntervalDialog(getContext(), new RepeatIntervalDialog.DialogListener() {
                    @Override
                    public void onIntervalSet(Dialog dialog, int snoozeInterval) {
                        snooze = snoozeInterval;
                        updateUI();
                    }
                }, snooze, getResources().getString(R.string.snooze_interval));

                d.setCanceledOnTouchOutside(true);
                d.show();
            }
        });

        return view;
    }

    /**
     * Redraws everything from the fields, so callers only change a field and call this. It runs
     * from onCreateView and from every dialog callback.
     */
    private void updateUI() {
        // Notification mode hides snooze and shows the repeat rows; alert-screen mode (type 0)
        // does the reverse.
        if (type > 0) {
            notifySnooze.setVisibility(View.GONE);
            notifyRepeat.setVisibility(View.VISIBLE);
            notifyRepeatInterval.setVisibility(View.VISIBLE);
        } else {
            notifySnooze.setVisibility(View.VISIBLE);
            notifyRepeat.setVisibility(View.GONE);
            notifyRepeatInterval.setVisibility(View.GONE);
        }
        swNotify.setChecked(isEnabled);
        // switch_values is indexed 0 for off and 1 for on.
        swNotifyValue.setText(getResources().getStringArray(R.array.switch_values)[isEnabled ? 1 : 0]);
        // Every row follows the switch. While enabled, the repeat interval row is switched off
        // again below when there are no repeats.
        notifyType.setEnabled(isEnabled);
        notifyTime.setEnabled(isEnabled);
        notifySnooze.setEnabled(isEnabled);
        notifyRepeat.setEnabled(isEnabled);
        notifyRepeatInterval.setEnabled(isEnabled);
        if (isEnabled) {
            ((TextView) view.findViewById(R.id.notify_type_inf)).setTextColor(ContextCompat.getColor(getContext(), R.color.tut_text_color));
            ((TextView) view.findViewById(R.id.notify_time_inf)).setTextColor(ContextCompat.getColor(getContext(), R.color.tut_text_color));
            ((TextView) view.findViewById(R.id.notify_snooze_inf)).setTextColor(ContextCompat.getColor(getContext(), R.color.tut_text_color));
            ((TextView) view.findViewById(R.id.notify_repeat_inf)).setTextColor(ContextCompat.getColor(getContext(), R.color.tut_text_color));
            ((TextView) view.findViewById(R.id.notify_repeat_int_inf)).setTextColor(repeatTimes > 0 ? ContextCompat.getColor(getContext(), R.color.tut_text_color) : ContextCompat.getColor(getContext(), R.color.tut_value_color));
            // Values are shown only while enabled; the other branch blanks them and gives the
            // labels the value color.
            notifyTypeValue.setText(type > 0 ? getResources().getString(R.string.notification) : getResources().getString(R.string.alert_screen));
            notifyTimeValue.setText(Utils.getFormatedTime(hoursOfDay, minutes));
            notifySnoozeValue.setText(getRepeatInterval(snooze));
            // A count of 0 shows the "no" string. The interval value is then left blank and its
            // row disabled.
            notifyRepeatValue.setText(repeatTimes > 0 ? LocaleController.getLocaleTimes(repeatTimes) : getContext().getResources().getString(R.string.no));
            notifyRepeatIntValue.setText(repeatTimes > 0 ? getRepeatInterval(repeatInterval) : "");
            // This overrides the enabled state set above. With repeatTimes 0, the interval row
            // stays greyed out even when the reminder is on.
            notifyRepeatInterval.setEnabled(repeatTimes > 0 ? true : false);
        } else {
            ((TextView) view.findViewById(R.id.notify_type_inf)).setTextColor(ContextCompat.getColor(getContext(), R.color.tut_value_color));
            ((TextView) view.findViewById(R.id.notify_time_inf)).setTextColor(ContextCompat.getColor(getContext(), R.color.tut_value_color));
            ((TextView) view.findViewById(R.id.notify_snooze_inf)).setTextColor(ContextCompat.getColor(getContext(), R.color.tut_value_color));
            ((TextView) view.findViewById(R.id.notify_repeat_inf)).setTextColor(ContextCompat.getColor(getContext(), R.color.tut_value_color));
            ((TextView) view.findViewById(R.id.notify_repeat_int_inf)).setTextColor(ContextCompat.getColor(getContext(), R.color.tut_value_color));
            notifyTimeValue.setText("");
            notifyTypeValue.setText("");
            notifySnoozeValue.setText("");
            notifyRepeatValue.setText("");
            notifyRepeatIntValue.setText("");
        }
    }

    /**
     * Splits minutes into hours and leftover minutes. 90 gives 1 and 30, so the output is the hour
     * count, the hour word, then the localized 30 minutes. 60 gives the hour part followed by a
     * trailing space and nothing else. 45 gives only the localized 45 minutes.
     */
    private String getRepeatInterval(int repeatInterval) {
        int hours = repeatInterval / 60;
        int mins = repeatInterval % 60;
        return hours > 0 ? "" + hours + " " + getResources().getString(R.string.hour) + " " + (mins > 0 ? LocaleController.getLocaleMinutes(mins) : "") : ""+LocaleController.getLocaleMinutes(mins);
    }

    /**
     * Reports the current fields each time the fragment stops, whether the reminder is enabled or
     * not. repeatTimes goes out as stored, so an argument of 3 is reported as 2.
     */
    @Override
    public void onStop() {
        if (listener != null) {
            listener.onContraceptionNotificationChange(type, isEnabled, hoursOfDay, minutes, snooze, repeatTimes, repeatInterval);
        }
        super.onStop();
    }

    /**
     * Fed from onStop, with the fragment's fields in the same order as newInstance's parameters.
     */
    public interface OnContraceptionNotificationChangeListener {
        void onContraceptionNotificationChange(int type, boolean isEnabled, int hoursOfDay, int minutes, int snooze, int repeatTimes, int repeatInterval);
    }
}
