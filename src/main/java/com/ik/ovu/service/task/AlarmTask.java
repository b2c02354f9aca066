/*
 * Runnable that turns one notify type and date into an alarm. A date already in the past is not
 * scheduled; for three types it instead asks NotifyHelper to schedule again from a later day. A
 * future date gets an RTC alarm that starts NotifyService with the type and date as extras, and
 * contraception types may repeat at a configured minute interval while the repeat counter in
 * settings is reset to match.
 */
package com.ik.ovu.service.task;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ik.ovu.service.NotifyHelper;
import com.ik.ovu.service.NotifyService;
import com.ik.ovu.settings.SettingsDataHelper;

import java.util.Calendar;
import java.util.TimeZone;

public class AlarmTask implements Runnable {

    /**
     * Extra keys under which run passes the type and the date in epoch milliseconds to
     * NotifyService.
     */
    public static final String NOTIFY_TYPE = "notify_type";
    public static final String NOTIFY_DATE = "notify_date";

    /**
     * Type codes 1 to 15; run uses the code as the PendingIntent request code, so each type owns
     * one pending intent and one alarm slot.
     */
    public static final int PERIOD_NOTIFY = 1;
    public static final int FERTILE_NOTIFY = 2;

    public static final int CONTRACEPTION_NOTIFY_PILLS_START = 3;
    public static final int CONTRACEPTION_NOTIFY_PILLS_END = 4;

    public static final int CONTRACEPTION_NOTIFY_RING_START = 5;
    public static final int CONTRACEPTION_NOTIFY_RING_END = 6;

    public static final int CONTRACEPTION_NOTIFY_PATCH_START = 7;
    public static final int CONTRACEPTION_NOTIFY_PATCH_CHANGE = 8;
    public static final int CONTRACEPTION_NOTIFY_PATCH_END = 9;


    public static final int OVULATION_NOTIFY = 10;
    public static final int FERTILE_END_NOTIFY = 11;

    public static final int ADDITIONAL_PERIOD_NOTIFY = 12;
    public static final int ADDITIONAL_FERTILE_NOTIFY = 13;
    public static final int ADDITIONAL_OVULATION_NOTIFY = 14;
    public static final int ADDITIONAL_FERTILE_END_NOTIFY = 15;

    private final Context context;
    private final AlarmManager am;
    private final Calendar date;
    private int notifyType;

    public AlarmTask(Context context, Calendar date, int notifyType) {
        this.context = context;
        this.am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.date = date;
        this.notifyType = notifyType;
    }

    @Override
    public void run() {
        if (date.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {

            // date already passed: reschedule for a later day
            Calendar dateToCheckCycle = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            dateToCheckCycle.add(Calendar.DAY_OF_MONTH, 1);
            Calendar nextNotificationDate = (Calendar) dateToCheckCycle.clone();
            // nextNotificationDate is now plus two days: run at 10:00 UTC on the 5th, it is 10:00
            // UTC on the 7th.
            nextNotificationDate.add(Calendar.DAY_OF_MONTH, 1);
            switch (notifyType) {
                case FERTILE_NOTIFY:
                    NotifyHelper.setFertileNotification(nextNotificationDate);
                    break;

                case OVULATION_NOTIFY:
                    NotifyHelper.setOvulationNotification(nextNotificationDate);
                    break;
                case FERTILE_END_NOTIFY:
                    NotifyHelper.setFertileEndNotification(nextNotificationDate);
                    break;
                // Period, additional and contraception types whose date has passed schedule
                // nothing here.
                default:

                    break;
            }
        } else {
            Intent i = new Intent(context, NotifyService.class);
            i.putExtra(NotifyService.INTENT_NOTIFY, true);
            i.putExtra(NOTIFY_TYPE, notifyType);
            i.putExtra(NOTIFY_DATE, date.getTimeInMillis());
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent with the same
            // type code, and a new alarm set with it replaces the earlier one for that type.
            PendingIntent pendingIntent = PendingIntent.getService(context, notifyType, i, PendingIntent.FLAG_UPDATE_CURRENT);


            if (notifyType == CONTRACEPTION_NOTIFY_PILLS_START || notifyType == CONTRACEPTION_NOTIFY_PILLS_END ||
                    notifyType == CONTRACEPTION_NOTIFY_RING_START || notifyType == CONTRACEPTION_NOTIFY_RING_END ||
                    notifyType == CONTRACEPTION_NOTIFY_PATCH_START || notifyType == CONTRACEPTION_NOTIFY_PATCH_CHANGE ||
                    notifyType == CONTRACEPTION_NOTIFY_PATCH_END
                    ) {
                int type = SettingsDataHelper.getData(SettingsDataHelper.NOTIFY_CONTRACEPTION_TYPE);
                // A missing setting reads as -1 and takes the single-alarm branch; the default
                // type 1 takes the repeating one.
                if (type > 0) {
                    int interval = SettingsDataHelper.getData(SettingsDataHelper.NOTIFY_CONTRACEPTION_REPEAT_INTERVAL);
                    // The interval is in minutes: the default 5 gives 5 * 60 * 1000 = 300000 ms
                    // between repeats. RTC alarms do not wake the device; they fire when it next
                    // wakes.
                    am.setRepeating(AlarmManager.RTC, date.getTimeInMillis(), interval * 60 * 1000, pendingIntent);
                    SettingsDataHelper.saveSettingsData(SettingsDataHelper.NOTIFY_CONTRACEPTION_REPEAT_COUNT, 0);
                } else {
                    SettingsDataHelper.saveSettingsData(SettingsDataHelper.NOTIFY_CONTRACEPTION_REPEAT_COUNT, 1);
                    am.set(AlarmManager.RTC, date.getTimeInMillis(), pendingIntent);
                }
            } else {
                am.set(AlarmManager.RTC, date.getTimeInMillis(), pendingIntent);
            }
        }
    }

}
