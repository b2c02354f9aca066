/*
 * Edits reminder settings (an on/off flag, a time of day and a count of days for an extra earlier
 * reminder) and reports them when the fragment stops. Initial values come from the argument bundle
 * built by newInstance and are clamped in onCreate. The views are bound in onCreateView. Each
 * change made through the row, the switch, the time dialog or the days dialog updates the fields
 * and then redraws through updateUI. The listener receives the final values in onStop, so it must
 * be set before the fragment stops to be told of any change.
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
import com.ik.ovu.dialogs.AdditionalNotificationDialog;
import com.ik.ovu.dialogs.TimeDialog;
import com.ik.ovu.utils.LocaleController;
import com.ik.ovu.utils.Utils;
import com.ik.ovu.views.Switch;

public class NotificationFragment extends BaseFragment {
    private static final String IS_ENABLED = "is_enabled";
    private static final String HOUR = "hoursOfDay";
    private static final String MINUTE = "minutes";
    private static final String ADDITIONAL = "additional";

    /**
     * Working copy of the settings; it starts from the arguments and is changed only by the click
     * handlers and dialog callbacks below.
     */
    private boolean isEnabled;
    private int hoursOfDay;
    private int minutes;
    /**
     * Days ahead for the extra reminder; updateUI shows 0 as the "none" text.
     */
    private int additionalNotification;

    private Switch swNotify;
    private TextView swNotifyValue;
    private TextView notifyTimeValue;
    private View notifyTime;
    private View notifyAdditional;
    private TextView notifyAdditionalValue;
    private View view;
    private OnNotificationSettingsChangeListener listener;

    public void setListener(OnNotificationSettingsChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Packs the four values into the arguments bundle under the same keys that onCreate reads them
     * back with.
     */
    public static NotificationFragment newInstance(boolean isEnabled, int hours, int minutes, int days) {
        NotificationFragment notificationFragment = new NotificationFragment();

        Bundle args = new Bundle();
        args.putInt(HOUR, hours);
        args.putInt(MINUTE, minutes);
        args.putBoolean(IS_ENABLED, isEnabled);
        args.putInt(ADDITIONAL, days);

        notificationFragment.setArguments(args);
        return notificationFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the fields keep their Java defaults: disabled, 00:00, and no extra
        // reminder.
        Bundle args = getArguments();
        if (args != null) {
            isEnabled = args.getBoolean(IS_ENABLED);
            hoursOfDay = args.getInt(HOUR);
            minutes = args.getInt(MINUTE);
            additionalNotification = args.getInt(ADDITIONAL);
        }
        // Negative time parts are raised to 0, so an hour of -1 becomes 0.
        if (hoursOfDay < 0) {
            hoursOfDay = 0;
        }
        if (minutes < 0) {
            minutes = 0;
        }
        // A negative day count becomes 1, not 0, so -3 turns into a one-day-ahead reminder rather
        // than none.
        if (additionalNotification < 0) {
            additionalNotification = 1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_notification, container, false);

        swNotify = (Switch) view.findViewById(R.id.sw_notify);
        swNotifyValue = (TextView) view.findViewById(R.id.notify_enabled);
        notifyTime = view.findViewById(R.id.notify_time);
        notifyAdditional = view.findViewById(R.id.notify_additional);
        notifyTimeValue = (TextView) view.findViewById(R.id.notify_time_value);
        notifyAdditionalValue = (TextView) view.findViewById(R.id.notify_addit_value);

        // updateUI runs once here so the views show the initial values before any click; it reads
        // the view field assigned above.
        updateUI();

        // The whole row and the switch each flip the flag, so tapping either has the same effect.
        view.findViewById(R.id.notify_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isEnabled = !isEnabled;
                updateUI();
            }
        });

        swNotify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isEnabled = !isEnabled;
                updateUI();
            }
        });

        notifyTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog opens on the current time, and its listener writes the picked time
                // back into the fragment's fields before redrawing.
                TimeDialog timeDialog = TimeDialog.newInstance(hoursOfDay, minutes);
                timeDialog.show(getChildFragmentManager(), "timePicker");
                timeDialog.setTimeListener(new TimeDialog.TimeDialogListener() {
                    @Override
                    public void onTimeSet(int hoursOfDay, int minutes) {
                        NotificationFragment.this.hoursOfDay = hoursOfDay;
                        NotificationFragment.this.minutes = minutes;
                        updateUI();
                    }

                    // The listener type also declares Parcelable methods; this one reports no
                    // special contents and writes nothing.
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

        notifyAdditional.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current day count is passed in as the dialog's starting value; the chosen
                // value replaces it and the views are redrawn.
                Dialog additionalDialog = new AdditionalNotificationDialog(getContext(), new AdditionalNotificationDialog.ContraceptionDialogListener() {
                    @Override
                    public void onContraceptionSet(Dialog dialog, int newValue) {
                        additionalNotification = newValue;
                        updateUI();
                    }
                }, additionalNotification);
                additionalDialog.setCanceledOnTouchOutside(true);
                additionalDialog.show();
            }
        });
        return view;
    }

    /**
     * Redraws every bound view from the fields, so it can run only after onCreateView has bound
     * them.
     */
    private void updateUI() {
        swNotify.setChecked(isEnabled);
        // Index 1 of switch_values is used when enabled and index 0 when disabled.
        swNotifyValue.setText(getResources().getStringArray(R.array.switch_values)[isEnabled? 1 : 0]);

        notifyTime.setEnabled(isEnabled);
        notifyAdditional.setEnabled(isEnabled);

        // When enabled, the labels get the text color and the values are filled in; when disabled,
        // the labels take the value color and both values are blanked.
        if (isEnabled) {
            ((TextView)view.findViewById(R.id.notify_time_inf)).setTextColor(ContextCompat.getColor(getContext(), R.color.tut_text_color));
            ((TextView)view.findViewById(R.id.notify_addit_inf)).setTextColor(ContextCompat.getColor(getContext(), R.color.tut_text_color));
            notifyTimeValue.setText(Utils.getFormatedTime(hoursOfDay, minutes));

            // For 2 days, the day_before pattern is formatted with LocaleController's wording for
            // 2; a count of 0 shows the "none" string.
            if (additionalNotification > 0) {
                notifyAdditionalValue.setText(String.format(getResources().getString(R.string.day_before), LocaleController.getLocaleDays(additionalNotification)));
            } else {
                notifyAdditionalValue.setText(getResources().getString(R.string.none));
            }
        } else {
            ((TextView)view.findViewById(R.id.notify_time_inf)).setTextColor(ContextCompat.getColor(getContext(), R.color.tut_value_color));
            ((TextView)view.findViewById(R.id.notify_addit_inf)).setTextColor(ContextCompat.getColor(getContext(), R.color.tut_value_color));
            notifyTimeValue.setText("");
            notifyAdditionalValue.setText("");
        }
    }

    @Override
    public void onStop() {
        // Settings are delivered only here, once on each stop, whether or not anything changed.
        if (listener != null) {
            listener.onNotificationSettingChange(isEnabled, hoursOfDay, minutes, additionalNotification);
        }
        super.onStop();
    }

    public interface OnNotificationSettingsChangeListener {
        void onNotificationSettingChange(boolean isEnable, int hours, int minutes, int days);
    }
}
