/*
 * Robolectric tests drive the reminder flow from end to end. They store a cycle setup and integer
 * settings, then run StartService as the system would. They read the alarms held by the shadow
 * AlarmManager, fire them into NotifyService, and check the notifications, InfoDialogs and alert
 * screen that follow. before() must run first: it sets the default zone to UTC so that day numbers
 * times DAY line up with the app's days, and it sends AsyncTask work into a list that settle()
 * drains along with the main looper. Each controller built is recorded so that after() can tear it
 * down and restore the zone; RemindRulesTest reuses these helpers through an instance.
 */
package com.ik.ovu;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import com.ik.ovu.activities.NotificationActivity;
import com.ik.ovu.activities.StartActivity;
import com.ik.ovu.database.HelperFactory;
import com.ik.ovu.dialogs.InfoDialog;
import com.ik.ovu.objects.SetupCycle;
import com.ik.ovu.service.NotifyService;
import com.ik.ovu.service.StartService;
import com.ik.ovu.settings.SettingsDataHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The remind jobs: the app's start schedules the reminders (StartService through the bound
 * ScheduleService), an alarm delivered to NotifyService posts the notification and sets the next
 * alarm.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPeriodTracker.class)
public class RemindJobsTest {

    /**
     * Milliseconds per day, hour and minute; a UTC day number times DAY gives that day's midnight,
     * e.g. (today + 6) * DAY.
     */
    static final long DAY = 86400000L, HOUR = 3600000L, MIN = 60000L;
    /**
     * AsyncTask work queued instead of run on a thread, so a test decides when it runs; settle()
     * takes it in FIFO order.
     */
    private final List<Runnable> background = new ArrayList<>();
    /**
     * Holds only ActivityController or ServiceController objects, because after() casts anything
     * that is not an ActivityController to ServiceController.
     */
    final List<Object> controllers = new ArrayList<>();
    /**
     * The default zone found before the test, put back in after().
     */
    private TimeZone zone;
    Application app;
    /**
     * Days since the epoch in UTC, fixed once in before() so that every expected time in a test
     * shares one base day.
     */
    int today;

    @Before
    public void before() {
        // Saved before the override so that later tests see the machine's own zone again.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // AsyncTask bodies land in background rather than running at once; without settle() they
        // would never run.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        app = RuntimeEnvironment.getApplication();
        // Integer division floors to the UTC day number, e.g. 1.5 days of milliseconds gives day
        // 1.
        today = (int) (System.currentTimeMillis() / DAY);
    }

    @After
    public void after() {
        // the bus outlives the test: what registered on it leaves, as at the end of the process
        for (Object c : controllers) {
            // Activities get the full pause, stop, destroy order of a real teardown; services only
            // need destroy.
            if (c instanceof ActivityController) ((ActivityController<?>) c).pause().stop().destroy();
            else ((ServiceController<?>) c).destroy();
        }
        TimeZone.setDefault(zone);
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() brings the activity through create, start and resume; it is recorded for
        // teardown, and settle() lets its queued work finish before the test reads views.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        settle();
        return c.get();
    }

    /** The activity the app started last, opened as the system would. */
    Activity openNext() throws Exception {
        // Takes the most recent start request off the shadow application's list.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(app.getPackageManager().resolveActivity(next, 0)); // declared in the manifest
        // The class named in the intent is loaded reflectively and launched with that same intent,
        // so its extras reach the new activity.
        return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** The host's wait: main-thread messages first, then the queued AsyncTask work, until both are done. */
    void settle() {
        // Idle the main looper, then run one queued task, whose results may post back to the main
        // thread; repeat until neither side has work left.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (!background.isEmpty()) background.remove(0).run();
        } while (!background.isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * A 28-day cycle with 5 period days and no variation, today on cycle day 22 (0-based), so
     * the next period is today + 6, fertile days 9-16 of that cycle, ovulation on day 13; then
     * the given settings, and the app's own start service run as the system would.
     */
    void start(int contraception, Object... settings) throws Exception {
        setup(contraception, settings);
        // the bind of ScheduleService is recorded too; StartService is the one started
        Intent started;
        // Started and bound service intents come off in order; intents are skipped until
        // StartService's own start request turns up.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(StartService.class.getName()));
        // Checks that the manifest declares the service, as the real system would require.
        assertNotNull(app.getPackageManager().resolveService(started, 0));
        runStartService(started);
    }

    void runStartService(Intent intent) {
        // startCommand(0, 1) passes flags 0 and start id 1; the controller is kept so that after()
        // destroys the service.
        controllers.add(Robolectric.buildService(StartService.class, intent).create().startCommand(0, 1));
        settle();
    }

    /** No screen of the app in front: its process is a cached one. */
    void inBackground() {
        // A process entry for the app's package with pid 1.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Code that asks ActivityManager for running processes now sees the app as cached, not in
        // front.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    int alarmCount() {
        // Counts every scheduled alarm, of any request code.
        return shadowOf(am()).getScheduledAlarms().size();
    }

    void setup(int contraception, Object... settings) throws Exception {
        SetupCycle setup = new SetupCycle();
        // Noon 22 days ago puts today on cycle day 22 (0-based), so 28 - 22 = 6 gives the next
        // period at today + 6; the int times the long DAY is computed as a long.
        setup.lastPeriodStart = new Date((today - 22) * DAY + 12 * HOUR);
        setup.cycleLength = 28;
        setup.periodLength = 5;
        setup.hormonalContraception = contraception;
        HelperFactory.getHelper().getSetupDAO().createOrUpdateWithoutAzure(setup);
        PeriodHelper.resetSetup();
        // Settings come in key, value pairs, e.g. "notify_period", 1, "notify_period_hours", 9;
        // each value must be an Integer for the cast.
        for (int i = 0; i < settings.length; i += 2) {
            SettingsDataHelper.saveSettingsData((String) settings[i], (Integer) settings[i + 1]);
        }
    }

    ScheduledAlarm alarm(int type) {
        // Alarms are told apart by the request code of their PendingIntent, e.g. 1 for the period
        // and 12 for its days-before reminder; the first match wins.
        for (ScheduledAlarm a : shadowOf(am()).getScheduledAlarms()) {
            if (shadowOf(a.operation).getRequestCode() == type) return a;
        }
        return null;
    }

    /** The system fires the alarm: a one-shot alarm leaves the alarm list, its intent starts NotifyService. */
    void fire(ScheduledAlarm a) {
        // An interval of 0 means a one-shot alarm, which the system drops once it fires; repeating
        // ones stay, so alarm(type) afterwards shows only what NotifyService has set again.
        if (a.interval == 0) am().cancel(a.operation);
        assertNotNull(app.getPackageManager().resolveService(shadowOf(a.operation).getSavedIntent(), 0));
        // The service gets exactly the intent saved in the alarm's PendingIntent, extras included.
        controllers.add(Robolectric.buildService(NotifyService.class, shadowOf(a.operation).getSavedIntent()).create().startCommand(0, 1));
        settle();
    }

    AlarmManager am() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /** The text of the InfoDialog showing, or null. */
    static String infoShown() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs stay on the shown list, so only one still showing counts.
            if (d instanceof InfoDialog && d.isShowing()) return ((TextView) d.findViewById(R.id.info_text)).getText().toString();
        }
        return null;
    }

    @Test
    public void appStartSchedulesPeriodReminder() throws Exception {
        // Days 0 means the reminder falls on the period day itself, not before it.
        start(0, "notify_period", 1, "notify_period_hours", 9, "notify_period_minutes", 30, "notify_period_days", 0);

        ScheduledAlarm period = alarm(1);
        assertNotNull(period);
        // A wall-clock alarm that does not wake the device.
        assertEquals(AlarmManager.RTC, period.type);
        // next period day today + 6, at 09:30
        assertEquals((today + 6) * DAY + 9 * HOUR + 30 * MIN, period.triggerAtTime);
        assertEquals(NotifyService.class.getName(), shadowOf(period.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void periodReminderOnWithoutSetupPlansNothing() {
        PeriodHelper.resetSetup(); // none stored in this test's database
        SettingsDataHelper.saveSettingsData("notify_period", 1);
        runStartService(new Intent(app, StartService.class));
        assertEquals(0, alarmCount());
    }

    @Test
    public void periodAlarmInBackgroundPostsNotificationThatOpensStartAndSetsNextAlarm() throws Exception {
        start(0, "notify_period", 1, "notify_period_hours", 9, "notify_period_minutes", 30, "notify_period_days", 0);
        // Set before firing, so NotifyService finds no screen of the app in front and posts a
        // notification.
        inBackground();

        ScheduledAlarm period = alarm(1);
        fire(period);

        // The notification id matches the alarm's request code, 1.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertNotNull(n);
        assertEquals("Cycle Tracker", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your period is expected to start today.", n.extras.getString(Notification.EXTRA_TEXT));
        // the next alarm: the same coming period, set again
        assertEquals(period.triggerAtTime, alarm(1).triggerAtTime);

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
        // The extra carries the day number itself, compared here with today.
        assertEquals(today, tap.getIntExtra(NotifyService.DATE_IN_MILLIS, -1));
        open(StartActivity.class, tap);
        assertEquals("Your period is expected to start today.", infoShown());
        assertEquals(today, PeriodHelper.getSelectedDay().dateNow);
        // Read, then the screen turns: the reminder is not shown again.
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        ((ActivityController<?>) controllers.get(controllers.size() - 1)).recreate();
        settle();
        assertNull(infoShown());
    }

    @Test
    public void alarmWithAppInFrontShowsInfoDialogOnStart() throws Exception {
        // Fertile reminder on the first fertile day, planned as alarm 2.
        start(0, "notify_fertile", 1, "notify_fertile_days", 0);
        open(StartActivity.class, new Intent(app, StartActivity.class));
        // A task list with StartActivity on top is how the app reads as being in front.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, StartActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        fire(alarm(2));

        assertEquals("Your fertile days start today.", infoShown());
        // In front, the reminder goes to the dialog and no notification with id 2 is posted.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2));
    }

    /** Pills, the alert screen (type 0): the fired start alarm opens NotificationActivity. */
    NotificationActivity alertScreen() throws Exception {
        fire(alarm(3));
        // NotifyService started the alert screen; opening it runs its lifecycle.
        NotificationActivity screen = (NotificationActivity) openNext();
        // The one-shot start alarm was dropped by fire() and nothing new is planned until the user
        // acts.
        assertNull(alarm(3));
        return screen;
    }

    @Test
    public void contraceptionAlertScreenSnoozes() throws Exception {
        // Pill reminders as the alert screen, with a 15-minute snooze.
        start(1, "notify_contraception", 1, "notify_contraception_type", 0, "notify_contraception_snooze", 15);
        NotificationActivity screen = alertScreen();
        // the screen woke up and shows over the lock screen
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        KeyguardManager.KeyguardLock keyguard = ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test");
        assertTrue(wakeLock.isHeld());
        assertFalse(shadowOf(keyguard).isEnabled());

        // The clock runs during the click, so the snoozed time is checked against a window:
        // between before + 15 min and now + 15 min.
        long before = System.currentTimeMillis();
        screen.findViewById(R.id.bt_snooze).performClick();
        settle();

        ScheduledAlarm snoozed = alarm(3);
        assertTrue(snoozed.triggerAtTime >= before + 15 * MIN && snoozed.triggerAtTime <= System.currentTimeMillis() + 15 * MIN);
        assertEquals(1, settings().getInt("notify_contraception_screen", -1));
        assertTrue(screen.isFinishing());
        // the system ends the finished screen: the keyguard is back, and the screen is not held on for good
        ((ActivityController<?>) controllers.remove(controllers.size() - 1)).pause().stop().destroy();
        assertTrue(shadowOf(keyguard).isEnabled());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void contraceptionAlertScreenStopAndBackSetNextStart() throws Exception {
        // The screen flag starts at 1, as after a snooze, to show that stop resets it.
        start(1, "notify_contraception", 1, "notify_contraception_type", 0, "notify_contraception_screen", 1,
                "notify_contraception_hours", 7, "notify_contraception_minutes", 45);
        // next pill day from tomorrow (cycle day 23): the next cycle's day 0, today + 6, at 07:45
        long nextStart = (today + 6) * DAY + 7 * HOUR + 45 * MIN;

        NotificationActivity screen = alertScreen();
        screen.findViewById(R.id.bt_stop).performClick();
        settle();
        assertEquals(nextStart, alarm(3).triggerAtTime);
        assertEquals(0, settings().getInt("notify_contraception_screen", -1));
        assertTrue(screen.isFinishing());

        // A second round: a snooze sets alarm 3 again, which the third alertScreen() fires.
        screen = alertScreen();
        screen.findViewById(R.id.bt_snooze).performClick();
        settle();
        screen = alertScreen();
        screen.onBackPressed();
        settle();
        assertEquals(nextStart, alarm(3).triggerAtTime);
        assertEquals(0, settings().getInt("notify_contraception_screen", -1));
        // Back also starts Splash, found on the started-activity list.
        assertEquals(Splash.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    SharedPreferences settings() {
        // The preferences file whose values the tests read back after the settings screen is left.
        return app.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Start (as Welcome opens it), then Settings from its menu. */
    Activity settingsFromStart() throws Exception {
        // The menu click asks to start the settings screen; openNext() opens it.
        open(StartActivity.class, new Intent(app, StartActivity.class)).findViewById(R.id.base_menu_settings).performClick();
        return openNext();
    }

    void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    void tapInDialog(int id) {
        // The latest dialog is the chooser that the previous tap opened.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        settle();
    }

    @Test
    public void periodReminderSettingsAreSavedOnLeavingAndStartReschedules() throws Exception {
        // A setup with no reminder settings, so no alarm exists yet.
        setup(0);
        Activity settings = settingsFromStart();
        assertNull(alarm(1));

        tap(settings, R.id.foreground_Period);
        tap(settings, R.id.sw_notify);
        tap(settings, R.id.notify_time);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets 21:15 on the picker; the positive button applies it.
        time.updateTime(21, 15);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tap(settings, R.id.notify_additional);
        // Chooses 2 days before, read back below as notify_period_days.
        tapInDialog(R.id.foreground_2);
        // Leaving the screen saves the settings; settle() lets Start re-init and plan the alarms.
        settings.onBackPressed();
        settle();

        assertEquals(1, settings().getInt("notify_period", -1));
        assertEquals(21, settings().getInt("notify_period_hours", -1));
        assertEquals(15, settings().getInt("notify_period_minutes", -1));
        assertEquals(2, settings().getInt("notify_period_days", -1));
        // Start's re-init: the period at today + 6 and two days before it, at 21:15
        assertEquals((today + 6) * DAY + 21 * HOUR + 15 * MIN, alarm(1).triggerAtTime);
        assertEquals((today + 4) * DAY + 21 * HOUR + 15 * MIN, alarm(12).triggerAtTime);
    }

    @Test
    public void contraceptionReminderSettingsAreSavedOnLeavingAndStartSchedulesRepeats() throws Exception {
        setup(1);
        Activity settings = settingsFromStart();
        assertNull(alarm(3));

        tap(settings, R.id.foreground_Contraception);
        tap(settings, R.id.sw_notify);
        tap(settings, R.id.notify_type);
        tapInDialog(R.id.foreground_notif);
        tap(settings, R.id.notify_repeat);
        // The same choice id in two dialogs gives different stored values: repeat 4 and interval
        // 15.
        tapInDialog(R.id.foreground_3);
        tap(settings, R.id.notify_repeat_int);
        tapInDialog(R.id.foreground_3);
        settings.onBackPressed();
        settle();

        assertEquals(1, settings().getInt("notify_contraception", -1));
        assertEquals(1, settings().getInt("notify_contraception_type", -1));
        assertEquals(4, settings().getInt("notify_contraception_repeat", -1)); // 3 repeats, stored + 1
        assertEquals(15, settings().getInt("notify_contraception_repeat_interval", -1));
        // next pill start: the next cycle's day 0 (today + 6) at the default 08:00, every 15 minutes
        ScheduledAlarm pills = alarm(3);
        // No hours or minutes were set, so the time is 08:00.
        assertEquals((today + 6) * DAY + 8 * HOUR, pills.triggerAtTime);
        // The repeats make alarm 3 a repeating alarm, unlike the one-shot alarm of the screen
        // type.
        assertEquals(15 * MIN, pills.interval);
        // The repeat counter starts at 0 for the new round.
        assertEquals(0, settings().getInt("notify_contraception_repeat_count", -1));
    }
}
