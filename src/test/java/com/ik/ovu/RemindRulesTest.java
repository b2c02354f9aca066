package com.ik.ovu;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ik.ovu.database.HelperFactory;
import com.ik.ovu.objects.SetupCycle;
import com.ik.ovu.service.NotifyService;
import com.ik.ovu.service.StartService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.Date;

import static com.ik.ovu.RemindJobsTest.DAY;
import static com.ik.ovu.RemindJobsTest.HOUR;
import static com.ik.ovu.RemindJobsTest.MIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Which reminders the app plans for a setup and its settings, and when. The setup (RemindJobsTest
 * setup()): a 28-day cycle, 5 period days, no variation, today on cycle day 22 (0-based), so the
 * next period starts at today + 6, its fertile days are cycle days 9-16 (today + 15 .. + 22) with
 * ovulation on day 13 (today + 19). Days are UTC days; the clock is the real one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPeriodTracker.class)
public class RemindRulesTest {

    private final RemindJobsTest app = new RemindJobsTest();
    private int today;

    @Before
    public void before() {
        app.before();
        today = app.today;
    }

    @After
    public void after() {
        app.after();
    }

    long at(int day, int hour, int minute) {
        return day * DAY + hour * HOUR + minute * MIN;
    }

    Long time(int type) {
        ScheduledAlarm a = app.alarm(type);
        return a == null ? null : a.triggerAtTime;
    }

    @Test
    public void eachReminderAndItsDaysBefore() throws Exception {
        app.start(0, "notify_period", 1, "notify_period_days", 3, "notify_period_hours", 10, "notify_period_minutes", 0,
                "notify_fertile", 1, "notify_fertile_days", 3, "notify_fertile_hours", 7, "notify_fertile_minutes", 5,
                "notify_ovulation", 1, "notify_ovulation_days", 3, "notify_ovulation_hours", 20, "notify_ovulation_minutes", 40);

        assertEquals(at(today + 6, 10, 0), (long) time(1));      // period
        assertEquals(at(today + 3, 10, 0), (long) time(12));     // 3 days before
        assertEquals(at(today + 15, 7, 5), (long) time(2));      // first fertile day
        assertEquals(at(today + 12, 7, 5), (long) time(13));
        assertEquals(at(today + 19, 20, 40), (long) time(10));   // ovulation
        assertEquals(at(today + 16, 20, 40), (long) time(14));
        assertEquals(at(today + 22, 7, 5), (long) time(11));     // last fertile day (cycle day 16)
        assertEquals(at(today + 19, 7, 5), (long) time(15));     // 22 - 3
        assertEquals(8, app.alarmCount());
    }

    @Test
    public void earlyFertileEndReminderNeverBeforeTheWindow() throws Exception {
        app.start(0, "notify_fertile", 1, "notify_fertile_days", 8, "notify_fertile_hours", 9, "notify_fertile_minutes", 0);

        assertEquals(at(today + 22, 9, 0), (long) time(11));
        // 22 - 8 = today + 14 is before the window's first day (today + 15): moved to it
        assertEquals(at(today + 15, 9, 0), (long) time(15));
        assertEquals(at(today + 7, 9, 0), (long) time(13));      // 15 - 8, before the window is allowed
    }

    @Test
    public void fromEightOClockTheStartPlansFromTomorrow() throws Exception {
        // The period starts today (cycle day 0). Before 08:00 the base day is today: today's
        // 08:00 reminder is still ahead. From 08:00 on the base is tomorrow, inside that period,
        // so the reminder is for the next one, 28 days on.
        app.setup(0, "notify_period", 1, "notify_period_days", 0, "notify_period_hours", 8, "notify_period_minutes", 0);
        SetupCycle setup = HelperFactory.getHelper().getSetupDAO().getFirstPeriod();
        setup.lastPeriodStart = new Date(at(today, 12, 0));
        HelperFactory.getHelper().getSetupDAO().createOrUpdateWithoutAzure(setup);
        PeriodHelper.resetSetup();
        boolean fromEight = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 8;
        app.runStartService(new Intent(app.app, StartService.class));

        assertEquals(at(fromEight ? today + 28 : today, 8, 0), (long) time(1));
    }

    @Test
    public void contraceptionMethodsPlanTheirSteps() throws Exception {
        app.start(1, "notify_contraception", 1, "notify_contraception_type", 0, "notify_contraception_hours", 21,
                "notify_contraception_minutes", 0, "notify_period", 1, "notify_period_days", 0,
                "notify_fertile", 1, "notify_ovulation", 1);
        // pills: next pack at cycle day 0 (today + 6), pack end on day 20 (today + 26); single alarms
        assertEquals(at(today + 6, 21, 0), (long) time(3));
        assertEquals(at(today + 26, 21, 0), (long) time(4));
        assertEquals(0, app.alarm(3).interval);
        assertEquals(1, app.settings().getInt("notify_contraception_repeat_count", -1));
        // the period still, but no fertile or ovulation reminders under contraception
        assertEquals(at(today + 6, 8, 0), (long) time(1));
        assertEquals(3, app.alarmCount());

        // ring: in on day 0, out on day 21 (today + 27)
        changeSetup(2, false);
        assertEquals(at(today + 6, 21, 0), (long) time(5));
        assertEquals(at(today + 27, 21, 0), (long) time(6));
        // patch: on day 0, changed on day 7 (today + 13), off on day 21
        changeSetup(3, false);
        assertEquals(at(today + 6, 21, 0), (long) time(7));
        assertEquals(at(today + 13, 21, 0), (long) time(8));
        assertEquals(at(today + 27, 21, 0), (long) time(9));
        // pregnancy: nothing new is planned
        changeSetup(3, true);
        assertEquals(0, app.alarmCount());
    }

    /** The stored setup changed, old alarms gone, and the app's start service run again. */
    void changeSetup(int contraception, boolean pregnancy) throws Exception {
        SetupCycle setup = HelperFactory.getHelper().getSetupDAO().getFirstPeriod();
        setup.hormonalContraception = contraception;
        setup.pregnancyMode = pregnancy;
        HelperFactory.getHelper().getSetupDAO().createOrUpdateWithoutAzure(setup);
        PeriodHelper.resetSetup();
        shadowOf(app.am()).getScheduledAlarms().forEach(a -> app.am().cancel(a.operation));
        app.runStartService(new Intent(app.app, StartService.class));
    }

    @Test
    public void forecastOffLeavesOnlyContraception() throws Exception {
        app.start(1, "forecast", 0, "notify_contraception", 1, "notify_period", 1);
        assertNull(time(1));
        assertNotNull(time(3));
    }

    @Test
    public void contraceptionNotificationRepeatsThenWaitsForTheNextDay() throws Exception {
        // notification type, stored repeat 2: shown at counts 0 and 1, the third firing ends the round
        app.start(1, "notify_contraception", 1, "notify_contraception_type", 1, "notify_contraception_repeat", 2,
                "notify_contraception_repeat_interval", 5);
        app.inBackground();
        NotificationManager nm = (NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE);
        ScheduledAlarm pills = app.alarm(3);
        assertEquals(5 * MIN, pills.interval);

        app.fire(pills);
        assertNotNull(shadowOf(nm).getNotification(3));
        assertEquals(1, app.settings().getInt("notify_contraception_repeat_count", -1));
        app.fire(pills);
        assertEquals(2, app.settings().getInt("notify_contraception_repeat_count", -1));
        nm.cancelAll();
        app.fire(pills);
        assertNull(shadowOf(nm).getNotification(3));
        // the round is over: counter back to 0, the next start planned (today + 6, default 08:00)
        assertEquals(0, app.settings().getInt("notify_contraception_repeat_count", -1));
        assertEquals(at(today + 6, 8, 0), (long) time(3));
    }

    @Test
    public void lateAlarmIsNotShownButPlansTheNext() throws Exception {
        app.start(0, "notify_period", 1, "notify_period_days", 0);
        app.inBackground();
        Intent late = shadowOf(app.alarm(1).operation).getSavedIntent();
        app.am().cancel(app.alarm(1).operation);
        // delivered two hours after its time (the device was asleep)
        late.putExtra("notify_date", System.currentTimeMillis() - 2 * HOUR);
        app.controllers.add(Robolectric.buildService(NotifyService.class, late).create().startCommand(0, 1));
        app.settle();

        assertNull(shadowOf((NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
        assertEquals(at(today + 6, 8, 0), (long) time(1));
    }
}
