/*
 * Receives alarm intents for cycle and contraception reminders, decides whether each alarm is
 * still due, shows or forwards the matching alert, and schedules the next alarm through
 * NotifyHelper. onStartCommand sends stale or over-repeated alarms to resetNotification, which
 * only reschedules. Otherwise it switches on the notify type, checks pregnancy mode, the
 * hormonalContraception value and the notify settings, and calls one of the showNotification
 * methods. Those methods build the text and pass it to createNotification, which either posts a
 * NotifyShowEvent on the bus or a system notification, then stops the service. Contraception
 * reminders share one persisted counter, notify_contraception_repeat_count, which the show methods
 * raise and the scheduling branches set back to 0.
 */
package com.ik.ovu.service;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import com.ik.ovu.PeriodHelper;
import com.ik.ovu.PeriodTracker;
import com.ik.ovu.R;
import com.ik.ovu.activities.NotificationActivity;
import com.ik.ovu.activities.StartActivity;
import com.ik.ovu.database.HelperFactory;
import com.ik.ovu.events.NotifyShowEvent;
import com.ik.ovu.objects.Days;
import com.ik.ovu.objects.SetupCycle;
import com.ik.ovu.service.task.AlarmTask;
import com.ik.ovu.settings.SettingsDataHelper;
import com.ik.ovu.utils.BusProvider;
import com.ik.ovu.utils.L;
import com.ik.ovu.utils.LocaleController;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Started by alarm intents and also bindable through ServiceBinder; each start handles exactly one
 * notify type.
 */
public class NotifyService extends Service {

    /**
     * Key of the boolean extra that marks an intent as an alarm delivery; onStartCommand does
     * nothing for intents where it is missing or false.
     */
    public static final String INTENT_NOTIFY = "com.blundell.tut.service.INTENT_NOTIFY";
    /**
     * Extra key on the StartActivity intent. createNotification stores under it the result of
     * PeriodHelper.millisToDays for today's UTC calendar, not a raw millisecond time.
     */
    public static final String DATE_IN_MILLIS = "DATE_IN_MILLIS";
    /**
     * Used both as the extra key for the alert text in createNotification and as the wake lock tag
     * in startNotifyActivity.
     */
    public static final String INFO = "INFO";
    /**
     * One binder instance, returned to every client in onBind.
     */
    private final IBinder mBinder = new ServiceBinder();
    /**
     * Set in onCreate and used only by the oldest-API branch of createNotification; the other
     * branches fetch the manager again.
     */
    private NotificationManager mNM;
    /** The keyguard lock disabled for the alert screen, kept for NotificationActivity to re-enable. */
    public static KeyguardManager.KeyguardLock keyguardLock;

    /**
     * Reports whether this app is in front. From Lollipop on, it scans running processes for one
     * whose name equals the package name and whose importance is foreground; a null list counts as
     * background. On older versions, it compares the package of the top activity in the most
     * recent task, and an empty task list counts as background.
     */
    public static boolean isAppInForeground(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> tasks = am.getRunningAppProcesses();
            if (tasks == null) {
                return false;
            }
            final String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : tasks) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        } else {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
            if (taskInfo.isEmpty()) {
                return false;
            }
            ComponentName componentInfo = taskInfo.get(0).topActivity;

            return componentInfo.getPackageName().equalsIgnoreCase(context.getPackageName());
        }

    }

    @Override
    public void onCreate() {
        // Cached for the pre-Jelly Bean notification branch in createNotification.
        this.mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Paired with the unregister in onDestroy, so the bus registration lasts exactly as long
        // as the service.
        BusProvider.getInstance().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Setup is read fresh on every start, so both values reflect the settings at the moment
        // the alarm fires.
        boolean pregnancyMode = PeriodHelper.getSetup().pregnancyMode;
        SetupCycle setup = PeriodHelper.getSetup();


        // Only alarm deliveries are handled; any other start intent goes straight to the
        // START_NOT_STICKY return.
        if (intent.getBooleanExtra(INTENT_NOTIFY, false)) {
            // A missing notify_type is handled as a period alarm.
            int notifyType = intent.getIntExtra("notify_type", AlarmTask.PERIOD_NOTIFY);

            L.log("onStartCommand notifyType", notifyType);

            // notify_date is the time the alarm was scheduled for. If it is missing, the default 0
            // is always more than 12 hours in the past, so the alarm is only rescheduled.
            long nextNotifyDateInMils = intent.getLongExtra("notify_date", 0l);

            Calendar todayCalendar = Calendar.getInstance();
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

            // Local time decides the day. From 08:00 local onward the next alarm goes to tomorrow;
            // before 08:00 it stays today. c itself is a UTC calendar, so the date being advanced
            // is the UTC date. dayAfter is always one day after c: at 09:00 local, c is tomorrow and dayAfter
            // is the day after.
            if (todayCalendar.get(Calendar.HOUR_OF_DAY) >= 8) {
                c.add(Calendar.DAY_OF_MONTH, 1);
            }

            Calendar dayAfter = (Calendar) c.clone();
            dayAfter.add(Calendar.DAY_OF_MONTH, 1);

            // Stale alarms and exhausted contraception repeats are only rescheduled, not shown
            if ((nextNotifyDateInMils / 60000l < Calendar.getInstance().getTimeInMillis() / 60000l && (notifyType < 3 || notifyType > 9))
                    || ((notifyType >= 3 && notifyType <= 9)  &&  (SettingsDataHelper.getData("notify_contraception_repeat_count") > SettingsDataHelper.getData("notify_contraception_repeat")))
                    || (nextNotifyDateInMils + 3600000l * 12l < Calendar.getInstance().getTimeInMillis())) {

                // Reschedules the alarm without showing anything.
                resetNotification(notifyType);

            } else {

                // Each case shows its alert only when its own settings allow. The period, fertile,
                // ovulation and fertile-end cases still reschedule whether or not anything was
                // shown.
                switch (notifyType) {
                    case AlarmTask.PERIOD_NOTIFY:
                        if (!pregnancyMode && SettingsDataHelper.isForecastEnabled() && SettingsDataHelper.isNotifyPeriodEnabled())
                            showNotificationPeriod();

                        // Period reminders are scheduled for c, and fertile reminders below for
                        // dayAfter.
                        NotifyHelper.setPeriodNotification(c);
                        break;
                    case AlarmTask.FERTILE_NOTIFY:
                        // Fertile, ovulation and fertile-end alerts need hormonalContraception to
                        // be 0. The pill cases need 1, ring cases 2 and patch cases 3.
                        if (!pregnancyMode && SettingsDataHelper.isForecastEnabled() && setup.hormonalContraception == 0 && SettingsDataHelper.isNotifyFertileEnabled())
                            showNotificationFertile();

                        NotifyHelper.setFertileNotification(dayAfter);
                        break;

                    // With notify_contraception_type above 0, each firing shows a notification and
                    // raises the shared count. Once the count reaches notify_contraception_repeat,
                    // the next firing shows nothing, sets the count back to 0 and schedules the
                    // next start for c. Example with a repeat setting of 2: count 0 shows and
                    // becomes 1, count 1 shows and becomes 2, and count 2 resets to 0 and
                    // reschedules.
                    case AlarmTask.CONTRACEPTION_NOTIFY_PILLS_START:
                        if (!pregnancyMode && setup.hormonalContraception == 1 && SettingsDataHelper.isNotifyContraceptionEnabled()) {

                            if (SettingsDataHelper.getData("notify_contraception_type") > 0) {

                                if (SettingsDataHelper.getData("notify_contraception_repeat_count") >= SettingsDataHelper.getData("notify_contraception_repeat")) {
                                    SettingsDataHelper.saveSettingsData("notify_contraception_repeat_count", 0);
                                    NotifyHelper.setContraceptionNotificationStart(c);

                                } else {
                                    showNotificationPillsStart();
                                }
                            } else {
                                // With notify_contraception_type at 0 or below, a full-screen
                                // NotificationActivity opens instead. This path neither changes
                                // the count nor schedules the next alarm in this method.
                                startNotifyActivity(notifyType);
                            }
                        }
                        break;

                    // Same repeat cycle as pill start, but rescheduling goes through
                    // setContraceptionNotificationEnd.
                    case AlarmTask.CONTRACEPTION_NOTIFY_PILLS_END:
                        if (!pregnancyMode && setup.hormonalContraception == 1 && SettingsDataHelper.isNotifyContraceptionEnabled()) {

                            if (SettingsDataHelper.getData("notify_contraception_type") > 0) {

                                if (SettingsDataHelper.getData("notify_contraception_repeat_count") >= SettingsDataHelper.getData("notify_contraception_repeat")) {
                                    SettingsDataHelper.saveSettingsData("notify_contraception_repeat_count", 0);
                                    NotifyHelper.setContraceptionNotificationEnd(c);

                                } else {
                                    showNotificationPillsEnd();
                                }
                            } else {
                                startNotifyActivity(notifyType);
                            }
                        }
                        break;

                    // Ring cases follow the pill repeat cycle and use the same start and end
                    // scheduling calls.
                    case AlarmTask.CONTRACEPTION_NOTIFY_RING_START:
                        if (!pregnancyMode && setup.hormonalContraception == 2 && SettingsDataHelper.isNotifyContraceptionEnabled()) {

                            if (SettingsDataHelper.getData("notify_contraception_type") > 0) {

                                if (SettingsDataHelper.getData("notify_contraception_repeat_count") >= SettingsDataHelper.getData("notify_contraception_repeat")) {
                                    SettingsDataHelper.saveSettingsData("notify_contraception_repeat_count", 0);
                                    NotifyHelper.setContraceptionNotificationStart(c);

                                } else {
                                    showNotificationRingStart();
                                }
                            } else {
                                startNotifyActivity(notifyType);
                            }
                        }
                        break;
                    case AlarmTask.CONTRACEPTION_NOTIFY_RING_END:
                        if (!pregnancyMode && setup.hormonalContraception == 2 && SettingsDataHelper.isNotifyContraceptionEnabled()) {

                            if (SettingsDataHelper.getData("notify_contraception_type") > 0) {

                                if (SettingsDataHelper.getData("notify_contraception_repeat_count") >= SettingsDataHelper.getData("notify_contraception_repeat")) {
                                    SettingsDataHelper.saveSettingsData("notify_contraception_repeat_count", 0);
                                    NotifyHelper.setContraceptionNotificationEnd(c);

                                } else {
                                    showNotificationRingEnd();
                                }
                            } else {
                                startNotifyActivity(notifyType);
                            }
                        }
                        break;
                    // Patch start schedules for c, patch change uses
                    // setContraceptionNotificationMiddle, and patch end schedules for dayAfter.
                    case AlarmTask.CONTRACEPTION_NOTIFY_PATCH_START:
                        if (!pregnancyMode && setup.hormonalContraception == 3 && SettingsDataHelper.isNotifyContraceptionEnabled()) {

                            if (SettingsDataHelper.getData("notify_contraception_type") > 0) {

                                if (SettingsDataHelper.getData("notify_contraception_repeat_count") >= SettingsDataHelper.getData("notify_contraception_repeat")) {
                                    SettingsDataHelper.saveSettingsData("notify_contraception_repeat_count", 0);
                                    NotifyHelper.setContraceptionNotificationStart(c);

                                } else {
                                    showNotificationPatchStart();
                                }
                            } else {
                                startNotifyActivity(notifyType);
                            }
                        }
                        break;
                    case AlarmTask.CONTRACEPTION_NOTIFY_PATCH_CHANGE:
                        if (!pregnancyMode && setup.hormonalContraception == 3 && SettingsDataHelper.isNotifyContraceptionEnabled()) {

                            if (SettingsDataHelper.getData("notify_contraception_type") > 0) {

                                if (SettingsDataHelper.getData("notify_contraception_repeat_count") >= SettingsDataHelper.getData("notify_contraception_repeat")) {
                                    SettingsDataHelper.saveSettingsData("notify_contraception_repeat_count", 0);
                                    NotifyHelper.setContraceptionNotificationMiddle(c);

                                } else {
                                    showNotificationPatchChange();
                                }
                            } else {
                                startNotifyActivity(notifyType);
                            }
                        }
                        break;
                    case AlarmTask.CONTRACEPTION_NOTIFY_PATCH_END:
                        if (!pregnancyMode && setup.hormonalContraception == 3 && SettingsDataHelper.isNotifyContraceptionEnabled()) {

                            if (SettingsDataHelper.getData("notify_contraception_type") > 0) {

                                if (SettingsDataHelper.getData("notify_contraception_repeat_count") >= SettingsDataHelper.getData("notify_contraception_repeat")) {
                                    SettingsDataHelper.saveSettingsData("notify_contraception_repeat_count", 0);
                                    // Only dayAfter is passed on here, so this change to c has no effect
                                    // on the scheduled date.
                                    c.add(Calendar.DAY_OF_MONTH, 1);
                                    NotifyHelper.setContraceptionNotificationEnd(dayAfter);

                                } else {
                                    showNotificationPatchEnd();
                                }
                            } else {
                                startNotifyActivity(notifyType);
                            }
                        }
                        break;
                    case AlarmTask.OVULATION_NOTIFY:
                        if (!pregnancyMode && SettingsDataHelper.isForecastEnabled() && setup.hormonalContraception == 0 && SettingsDataHelper.isNotifyOvulationEnabled())
                            showNotificationOvulation();

                        // The ovulation alarm is rescheduled one day after c, the same date as dayAfter.
                        Calendar c_ovu = (Calendar) c.clone();
                        c_ovu.add(Calendar.DAY_OF_MONTH, 1);
                        NotifyHelper.setOvulationNotification(c_ovu);
                        break;
                    case AlarmTask.FERTILE_END_NOTIFY:
                        if (!pregnancyMode && SettingsDataHelper.isForecastEnabled() && setup.hormonalContraception == 0)
                            if (SettingsDataHelper.isNotifyFertileEnabled())
                                showNotificationFertileEnd();

                        // Same one-day-later date as the ovulation case, which equals dayAfter.
                        Calendar c_ovu_e = (Calendar) c.clone();
                        c_ovu_e.add(Calendar.DAY_OF_MONTH, 1);
                        NotifyHelper.setFertileEndNotification(c_ovu_e);
                        break;

                    // The additional cases only show an alert; none of them schedules a follow-up
                    // alarm here or in resetNotification.
                    case AlarmTask.ADDITIONAL_PERIOD_NOTIFY:
                        if (!pregnancyMode && SettingsDataHelper.isForecastEnabled() && SettingsDataHelper.isNotifyPeriodEnabled())
                            showNotificationPeriodAdditional();
                        break;
                    case AlarmTask.ADDITIONAL_FERTILE_NOTIFY:
                        if (!pregnancyMode && SettingsDataHelper.isForecastEnabled() && setup.hormonalContraception == 0 && SettingsDataHelper.isNotifyFertileEnabled())
                            showNotificationFertileAdditional();
                        break;
                    case AlarmTask.ADDITIONAL_OVULATION_NOTIFY:
                        if (!pregnancyMode && SettingsDataHelper.isForecastEnabled() && setup.hormonalContraception == 0 && SettingsDataHelper.isNotifyOvulationEnabled())
                            showNotificationOvulationAdditional();
                        break;
                    case AlarmTask.ADDITIONAL_FERTILE_END_NOTIFY:
                        if (!pregnancyMode && SettingsDataHelper.isForecastEnabled() && setup.hormonalContraception == 0 && SettingsDataHelper.isNotifyFertileEnabled())
                            showNotificationFertileEndAdditional();
                        break;
                }
            }
        }
        // If the process is killed, the system does not recreate the service unless new start
        // intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Schedules the next alarm for notifyType without showing an alert. It recomputes c and
     * dayAfter with the same 08:00 local rule as onStartCommand, so the dates match the normal
     * path. Contraception types are rescheduled only when pregnancy mode is off and
     * hormonalContraception matches, and their repeat count is set back to 0. Period, fertile,
     * ovulation and fertile-end alarms are rescheduled regardless of pregnancy mode. Additional
     * types have no case and get nothing.
     */
    private void resetNotification(int notifyType) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar todayCalendar = Calendar.getInstance();

        // At 09:00 local, c moves to tomorrow; at 07:30 it stays on today.
        if (todayCalendar.get(Calendar.HOUR_OF_DAY) >= 8) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }

        Calendar dayAfter = (Calendar) c.clone();
        dayAfter.add(Calendar.DAY_OF_MONTH, 1);

        boolean pregnancyMode = PeriodHelper.getSetup().pregnancyMode;
        SetupCycle setup = PeriodHelper.getSetup();

        switch (notifyType) {
            case AlarmTask.PERIOD_NOTIFY:
                NotifyHelper.setPeriodNotification(c);
                break;
            case AlarmTask.FERTILE_NOTIFY:
                NotifyHelper.setFertileNotification(dayAfter);
                break;

            // Unlike onStartCommand, these cases do not check isNotifyContraceptionEnabled before
            // rescheduling.
            case AlarmTask.CONTRACEPTION_NOTIFY_PILLS_START:
                if (!pregnancyMode && setup.hormonalContraception == 1) {
                    SettingsDataHelper.saveSettingsData("notify_contraception_repeat_count", 0);
                    NotifyHelper.setContraceptionNotificationStart(c);
                }
                break;

            case AlarmTask.CONTRACEPTION_NOTIFY_PILLS_END:
                if (!pregnancyMode && setup.hormonalContraception == 1) {
                    SettingsDataHelper.saveSettingsData("notify_contraception_repeat_count", 0);
                    NotifyHelper.setContraceptionNotificationEnd(c);
                }
                break;

            case AlarmTask.CONTRACEPTION_NOTIFY_RING_START:
                if (!pregnancyMode && setup.hormonalContraception == 2) {
                    SettingsDataHelper.saveSettingsData("notify_contraception_repeat_count", 0);
                    NotifyHelper.setContraceptionNotificationStart(c);
                }
                break;
            case AlarmTask.CONTRACEPTION_NOTIFY_RING_END:
                if (!pregnancyMode && setup.hormonalContraception == 2) {
                    SettingsDataHelper.saveSettingsData("notify_contraception_repeat_count", 0);
                    NotifyHelper.setContraceptionNotificationEnd(c);
                }
                break;
            case AlarmTask.CONTRACEPTION_NOTIFY_PATCH_START:
                if (!pregnancyMode && setup.hormonalContraception == 3) {
                    SettingsDataHelper.saveSettingsData("notify_contraception_repeat_count", 0);
                    NotifyHelper.setContraceptionNotificationStart(c);
                }
                break;
            case AlarmTask.CONTRACEPTION_NOTIFY_PATCH_CHANGE:
                if (!pregnancyMode && setup.hormonalContraception == 3) {
                    SettingsDataHelper.saveSettingsData("notify_contraception_repeat_count", 0);
                    NotifyHelper.setContraceptionNotificationMiddle(c);
                }
                break;
            case AlarmTask.CONTRACEPTION_NOTIFY_PATCH_END:
                if (!pregnancyMode && setup.hormonalContraception == 3) {
                    SettingsDataHelper.saveSettingsData("notify_contraception_repeat_count", 0);
                    // Patch end uses dayAfter here too, matching the date onStartCommand picks for
                    // it.
                    NotifyHelper.setContraceptionNotificationEnd(dayAfter);
                }
                break;

            case AlarmTask.OVULATION_NOTIFY:
                Calendar c_ovu = (Calendar) c.clone();
                c_ovu.add(Calendar.DAY_OF_MONTH, 1);
                NotifyHelper.setOvulationNotification(c_ovu);
                break;
            case AlarmTask.FERTILE_END_NOTIFY:
                Calendar c_ovu_e = (Calendar) c.clone();
                c_ovu_e.add(Calendar.DAY_OF_MONTH, 1);
                NotifyHelper.setFertileEndNotification(c_ovu_e);
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients reach the service instance through ServiceBinder.getService.
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Undoes the bus registration made in onCreate.
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    /**
     * Wakes the screen for a minute and disables the keyguard so NotificationActivity can appear
     * over the lock screen; NotificationActivity re-enables the keyguard when it is destroyed.
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context.
     */
    private void startNotifyActivity(int notifyType) {
        L.log("startNotifyActivity", notifyType);
        PowerManager pm = (PowerManager) PeriodTracker.getInstance().getSystemService(Context.POWER_SERVICE);
        // The 60000 ms timeout releases the wake lock by itself, so nothing here has to release
        // it. ON_AFTER_RELEASE keeps the screen lit briefly after that.
        PowerManager.WakeLock wakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), INFO);
        wakeLock.acquire(60000l);

        KeyguardManager keyguardManager = (KeyguardManager) PeriodTracker.getInstance().getSystemService(KEYGUARD_SERVICE);
        // one lock for every alert screen, so a single re-enable undoes each disable
        if (keyguardLock == null) keyguardLock = keyguardManager.newKeyguardLock("name");
        keyguardLock.disableKeyguard();

        Intent intent = new Intent(this, NotificationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("notify_type", notifyType);
        startActivity(intent);
    }

    /**
     * Delivers one alert text under the given id. If the app is in front and NotificationActivity
     * is not on top, the text goes to the bus as an event. Otherwise the method builds a system
     * notification whose tap opens StartActivity carrying the text. The id serves as both the
     * notification id and the intent action.
     */
    private void createNotification(int icon, String info, int intentId) {
        String title = getResources().getString(R.string.app_name);
        Intent notifyIntent = new Intent(this, StartActivity.class);
        // Using the id as the action keeps PendingIntents for different alerts apart. With request
        // code 0 and FLAG_UPDATE_CURRENT, intents that differ only in extras would share one
        // PendingIntent, and the latest text would overwrite the others.
        notifyIntent.setAction("" + intentId);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notifyIntent.putExtra(INFO, info);
        notifyIntent.putExtra(DATE_IN_MILLIS, PeriodHelper.millisToDays(PeriodHelper.getTodayUTC().getTimeInMillis()));

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Logging only; the foreground check runs again on the next line.
        L.log("isAppInForeground(getApplicationContext())", isAppInForeground(getApplicationContext()));

        // getTopActivity is reached only after isAppInForeground returned true, because && stops
        // at the first false.
        if (isAppInForeground(getApplicationContext()) && !getTopActivity().equals(NotificationActivity.class.getName())) {
            // The in-app event carries the text and the current top activity's class name; no
            // system notification is posted on this path.
            BusProvider.getInstance().post(new NotifyShowEvent(info, getTopActivity()));
        } else {

            // Three builders by API level. 16 to 18 use the support NotificationCompat builder, 19
            // and above the platform builder, and older versions the getNotification call. All
            // three set the same title, text, icon and tap intent.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(StartActivity.class);
                stackBuilder.addNextIntent(notifyIntent);

                android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(this);
                builder
                        .setSmallIcon(icon)
                        .setContentTitle(title)
                        .setContentText(info)
                        .setAutoCancel(true)
                        .setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle().bigText(info))
                        .setContentIntent(pendingIntent)
                        .setPriority(Notification.PRIORITY_MAX);

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Notifying with the same id replaces the earlier notification of that kind, so
                // repeated contraception reminders keep a single entry.
                notificationManager.notify(intentId, builder.build());
            } else if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(StartActivity.class);
                stackBuilder.addNextIntent(notifyIntent);

                Notification.Builder builder = new Notification.Builder(this);
                builder
                        .setSmallIcon(icon)
                        .setContentTitle(title)
                        .setContentText(info)
                        .setAutoCancel(true)
                        .setStyle(new Notification.BigTextStyle().bigText(info))
                        .setContentIntent(pendingIntent)
                        .setPriority(Notification.PRIORITY_MAX);

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.notify(intentId, builder.build());
            } else {

                Notification n = new Notification.Builder(this)
                        .setContentTitle(title)
                        .setContentText(info)
                        .setSmallIcon(icon)
                        .setContentIntent(pendingIntent)
                        .getNotification();
                // This branch sets auto-cancel through the flags field rather than through the
                // builder.
                n.flags |= Notification.FLAG_AUTO_CANCEL;
                mNM.notify(intentId, n);
            }
        }
        // Runs after every delivery, whether it went to the bus or to the notification tray.
        stopSelf();
    }

    private void showNotificationPeriod() {
        // The show methods use ids 1 to 15, each once, so alerts of different kinds never replace
        // one another.
        createNotification(R.drawable.cycle_control_icon_add_period, getResources().getString(R.string.notify_period_today), 1);
    }

    private void showNotificationPeriodAdditional() {
        // Shown only when notify_period_days is positive; that count is formatted into the text
        // through LocaleController.getLocaleDays.
        if (SettingsDataHelper.getData("notify_period_days") > 0) {
            createNotification(R.drawable.cycle_control_icon_add_period, String.format(getResources().getString(R.string.notify_period_additional), LocaleController.getLocaleDays(SettingsDataHelper.getData("notify_period_days"))), 12);
        }
    }

    private void showNotificationFertile() {
        createNotification(R.drawable.cycle_control_icon_ovulation, getResources().getString(R.string.notify_fertile_today), 2);
    }

    private void showNotificationFertileAdditional() {
        // Same rule as the period version, using notify_fertile_days.
        if (SettingsDataHelper.getData("notify_fertile_days") > 0) {
            createNotification(R.drawable.cycle_control_icon_ovulation, String.format(getResources().getString(R.string.notify_fertile_additional), LocaleController.getLocaleDays(SettingsDataHelper.getData("notify_fertile_days"))), 13);
        }
    }

    private void showNotificationFertileEndAdditional() {
        if (SettingsDataHelper.getData("notify_fertile_days") > 0) {

            String days;
            int size = SettingsDataHelper.getData("notify_fertile_days");

            Days dayAfterFertile = NotifyHelper.getEndFertileDay(Calendar.getInstance());
            if (dayAfterFertile != null) {
                Calendar lastFertileDay = Calendar.getInstance();
                lastFertileDay.setTimeInMillis(PeriodHelper.getDayFromSparseArray(dayAfterFertile.dateNow - 1).dateNowInMils);
                // daysCount is the difference of two PeriodHelper.millisToDays results, from now
                // to the date of the day looked up at dateNow - 1.
                int daysCount = PeriodHelper.millisToDays(lastFertileDay) - PeriodHelper.millisToDays(Calendar.getInstance());

                // Shortens the announced fertile days to the count left until the day looked up at
                // dayAfterFertile.dateNow - 1. The expression size - (size - daysCount) equals daysCount. With
                // notify_fertile_days at 3 and that day 1 day ahead, the text says 1. When
                // getEndFertileDay returns null, the setting is used unchanged.
                if (daysCount < size) {
                    size = size - (size - (PeriodHelper.millisToDays(lastFertileDay) - PeriodHelper.millisToDays(Calendar.getInstance())));
                }
            }
            // size is either the setting or the shortened count, and it fills the day slot of the
            // fertile-end text.
            days = String.format(getResources().getString(R.string.notify_fertile_additional_end), LocaleController.getLocaleDays(size));
            createNotification(R.drawable.cycle_control_icon_ovulation, days, 15);
        }
    }

    private void showNotificationOvulation() {
        createNotification(R.drawable.cycle_control_icon_ovulation, getResources().getString(R.string.notify_ovulation_today), 10);
    }

    private void showNotificationOvulationAdditional() {
        // Same rule as the period version, using notify_ovulation_days.
        if (SettingsDataHelper.getData("notify_ovulation_days") > 0) {
            createNotification(R.drawable.cycle_control_icon_ovulation, String.format(getResources().getString(R.string.notify_ovulation_additional), LocaleController.getLocaleDays(SettingsDataHelper.getData("notify_ovulation_days"))), 14);
        }
    }

    private void showNotificationPillsStart() {

        // Each contraception show method raises the shared repeat count before notifying. A
        // negative stored value is treated as 0, so it becomes 1.
        int countRepeat = SettingsDataHelper.getData("notify_contraception_repeat_count");
        if (countRepeat < 0) countRepeat = 0;
        SettingsDataHelper.saveSettingsData("notify_contraception_repeat_count", countRepeat + 1);
        // Logs the value from before the increment.
        L.log("countRepeat", countRepeat);

        int day = 0;
        // The cycle day comes from PeriodHelper.getDay when it returns today, otherwise from the
        // database by today's day number. An SQLException leaves day at 0.
        if (PeriodHelper.getDay(Calendar.getInstance()) == null) {
            try {
                day = HelperFactory.getHelper().getDaysDAO().getDay(PeriodHelper.millisToDays(Calendar.getInstance())).dayOfCycle + 1;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else day = PeriodHelper.getDay(Calendar.getInstance()).dayOfCycle + 1;

        String s;
        // day is dayOfCycle plus one. A dayOfCycle of 4 gives 5 and the take-pill text with that
        // number; a dayOfCycle of 0, or a failed lookup, gives the start-pill text.
        if (day > 1) {
            s = (getResources().getString(R.string.notify_take_pill) + " (" + day + " " + getString(R.string.day).toLowerCase() + ")");
        } else {
            s = getResources().getString(R.string.notify_start_pill);
        }

        createNotification(R.drawable.status_icon_contraceptive_pills_checked, s, 3);
    }

    private void showNotificationPillsEnd() {

        // Same counter rule as pill start, written as a separate increment before the save.
        int countRepeat = SettingsDataHelper.getData("notify_contraception_repeat_count");
        if (countRepeat < 0) countRepeat = 0;
        countRepeat += 1;
        SettingsDataHelper.saveSettingsData("notify_contraception_repeat_count", countRepeat);

        createNotification(R.drawable.status_icon_contraceptive_pills_checked, getResources().getString(R.string.notify_end_pill), 4);
    }

    /**
     * Ring start raises the same shared counter as the pill and patch alerts, so switching method
     * keeps one count.
     */
    private void showNotificationRingStart() {
        int countRepeat = SettingsDataHelper.getData("notify_contraception_repeat_count");
        if (countRepeat < 0) countRepeat = 0;
        countRepeat += 1;
        SettingsDataHelper.saveSettingsData("notify_contraception_repeat_count", countRepeat);

        createNotification(R.drawable.status_icon_contraceptive_ring_checked, getResources().getString(R.string.notify_take_ring), 5);
    }

    private void showNotificationRingEnd() {
        int countRepeat = SettingsDataHelper.getData("notify_contraception_repeat_count");
        if (countRepeat < 0) countRepeat = 0;
        // The stored count is one above the logged value.
        SettingsDataHelper.saveSettingsData("notify_contraception_repeat_count", countRepeat + 1);
        L.log("countRepeat", countRepeat);
        createNotification(R.drawable.status_icon_contraceptive_ring_checked, getResources().getString(R.string.notify_end_ring), 6);
    }

    private void showNotificationPatchStart() {
        int countRepeat = SettingsDataHelper.getData("notify_contraception_repeat_count");
        if (countRepeat < 0) countRepeat = 0;
        countRepeat += 1;
        // Patch start uses notification id 7, change 8 and end 9.
        SettingsDataHelper.saveSettingsData("notify_contraception_repeat_count", countRepeat);
        createNotification(R.drawable.status_icon_contraceptive_patch_checked, getResources().getString(R.string.notify_take_patch), 7);
    }

    private void showNotificationPatchEnd() {
        int countRepeat = SettingsDataHelper.getData("notify_contraception_repeat_count");
        if (countRepeat < 0) countRepeat = 0;
        SettingsDataHelper.saveSettingsData("notify_contraception_repeat_count", countRepeat + 1);
        L.log("countRepeat", countRepeat);
        createNotification(R.drawable.status_icon_contraceptive_patch_checked, getResources().getString(R.string.notify_end_patch), 9);
    }

    private void showNotificationPatchChange() {
        int countRepeat = SettingsDataHelper.getData("notify_contraception_repeat_count");
        if (countRepeat < 0) countRepeat = 0;
        // Raising the count here also moves the patch-change cycle toward its reschedule in
        // onStartCommand.
        SettingsDataHelper.saveSettingsData("notify_contraception_repeat_count", countRepeat + 1);
        L.log("countRepeat", countRepeat);
        createNotification(R.drawable.status_icon_contraceptive_patch_checked, getResources().getString(R.string.notify_change_patch), 8);
    }

    private void showNotificationFertileEnd() {
        // Fertile-end alarm text under id 11, separate from the advance version under id 15.
        createNotification(R.drawable.cycle_control_icon_ovulation, getResources().getString(R.string.notify_fertile_end), 11);
    }

    /**
     * Lets a bound client in the same process get the service instance directly; getService is
     * package-private.
     */
    public class ServiceBinder extends Binder {
        NotifyService getService() {
            return NotifyService.this;
        }
    }

    /**
     * Class name of the top activity in the most recent task. It expects at least one running
     * task, since it reads element 0; createNotification calls it only after isAppInForeground
     * returned true.
     */
    private String getTopActivity() {
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> mRecentTask = mActivityManager.getRunningTasks(1);
        ActivityManager.RunningTaskInfo mLastTask = mRecentTask.get(0);
        return mLastTask.topActivity.getClassName();
    }
}
