package com.ik.ovu;

import com.ik.ovu.database.HelperFactory;
import com.ik.ovu.objects.Days;
import com.ik.ovu.objects.SetupCycle;
import com.ik.ovu.settings.SettingsDataHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The PeriodHelper rules the main screen rests on: the day map built from a setup, the anchor moved
 * to the last recorded period, the averages. Day numbers are counted from T, today's UTC day number,
 * so the expected values hold at any hour of the day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPeriodTracker.class)
public class MainRulesTest {

    private static final long DAY = 86400000L;
    private int T;
    private SetupCycle setup;

    /** Setup: last period T-20 (cycle 28, fault 2, period 5, no contraception); averages off. */
    @Before
    public void setUp() throws Exception {
        MainJobsTest.resetPeriodHelper();
        T = (int) (System.currentTimeMillis() / DAY);
        SettingsDataHelper.saveSettingsData("average", 0);
        setup = new SetupCycle();
        setup.lastPeriodStart = new Date((T - 20) * DAY + 10 * 3600000L);
        setup.cycleLength = 28;
        setup.cycleFault = 2;
        setup.periodLength = 5;
        HelperFactory.getHelper().getSetupDAO().createIfNotExists(setup);
        PeriodHelper.firstInitDays();
    }

    private Days.DayType type(int day) {
        return PeriodHelper.getDayFromSparseArray(day).dayType;
    }

    private void record(int from, int count) throws Exception {
        for (int d = from; d < from + count; d++) {
            Days day = PeriodHelper.getDayFromSparseArray(d);
            day.dayType = Days.DayType.PERIOD;
            HelperFactory.getHelper().getDaysDAO().createOrUpdate(day);
        }
    }

    @Test
    public void dayMapFromSetup() throws Exception {
        // The map runs from the 1st of the month two back (UTC) to the end of the month two ahead.
        Calendar first = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        first.set(Calendar.DAY_OF_MONTH, 1);
        first.add(Calendar.MONTH, -2);
        assertEquals(PeriodHelper.millisToDays(first), PeriodHelper.asList().get(0).dateNow);
        assertEquals(T, PeriodHelper.millisToDays(PeriodHelper.getToday()));

        int p = T - 20;
        // cycle days 0-4 period (length 5); fertile from 28-2-18 = 8 to 28+2-11 = 19, i.e. cycle
        // days 7..18; ovulation on cycle day 28-14-1 = 13; the next cycle starts on p + 28.
        for (int k = 0; k < 5; k++) assertEquals(Days.DayType.BASE_PERIOD, type(p + k));
        assertEquals(Days.DayType.NORMAL, type(p + 5));
        assertEquals(Days.DayType.NORMAL, type(p + 6));
        assertEquals(Days.DayType.FERTILE, type(p + 7));
        assertEquals(Days.DayType.FERTILE, type(p + 12));
        assertEquals(Days.DayType.OVULATION, type(p + 13));
        assertEquals(Days.DayType.FERTILE, type(p + 18));
        assertEquals(Days.DayType.NORMAL, type(p + 19));
        assertEquals(Days.DayType.NORMAL, type(p + 27));
        assertEquals(Days.DayType.BASE_PERIOD, type(p + 28));
        assertEquals(Days.DayType.OVULATION, type(p + 28 + 13));
        assertEquals(Days.DayType.BASE_PERIOD, type(p - 28));
        assertEquals(27, PeriodHelper.getDayFromSparseArray(p - 1).dayOfCycle);
        assertEquals(20, PeriodHelper.getDayFromSparseArray(T).dayOfCycle);

        // The circle's cycle for today (cycle day 20): p .. p+27, today at index 20, 8 days left.
        PeriodHelper.setSelectedDayPosition(T);
        assertEquals(28, PeriodHelper.getPeriod().size());
        assertEquals(p, PeriodHelper.getPeriod().get(0).dateNow);
        assertEquals(20, PeriodHelper.getSelectedDayOfPeriod());

        // Recorded PERIOD days T-20 and T-18 close the predicted period day T-19 between them.
        record(p, 1);
        record(p + 2, 1);
        PeriodHelper.reInitDays();
        assertEquals(Days.DayType.PERIOD, type(p + 1));
        assertEquals(Days.DayType.BASE_PERIOD, type(p + 3));
    }

    @Test
    public void anchorMovesToLastRecordedPeriod() throws Exception {
        // Recorded runs T-5..T-4 and T-2..T-1 (T-3 missing); the last run starts on T-2.
        record(T - 5, 2);
        record(T - 2, 2);
        PeriodHelper.updateFirstDayOfLastPeriod();
        SetupCycle stored = HelperFactory.getHelper().getSetupDAO().getFirstPeriod();
        assertEquals(T - 2, PeriodHelper.millisToDays(stored.lastPeriodUser.getTime()));

        // The map now counts cycles from T-2: T-2 is cycle day 0, T+2 the last period day (5
        // days), T+11 the ovulation (cycle day 13), T+26 the next period.
        PeriodHelper.reInitDays();
        assertEquals(0, PeriodHelper.getDayFromSparseArray(T - 2).dayOfCycle);
        assertEquals(Days.DayType.BASE_PERIOD, type(T + 2));
        assertEquals(Days.DayType.NORMAL, type(T + 3));
        assertEquals(Days.DayType.OVULATION, type(T + 11));
        assertEquals(Days.DayType.BASE_PERIOD, type(T + 26));

        // A recorded period before the setup's last period leaves the setup's anchor.
        for (Days d : HelperFactory.getHelper().getDaysDAO().getAllDays())
            HelperFactory.getHelper().getDaysDAO().delete(d);
        record(T - 30, 3);
        PeriodHelper.updateFirstDayOfLastPeriod();
        assertNull(HelperFactory.getHelper().getSetupDAO().getFirstPeriod().lastPeriodUser);
    }

    @Test
    public void averagesFromRecordedPeriods() throws Exception {
        // The map gains the month three back, as a swipe there would (at least 89 days back).
        Calendar monthBack = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        monthBack.add(Calendar.MONTH, -1);
        PeriodHelper.expandList(monthBack);
        // Three recorded periods of 3 days starting T-70, T-36, T-10: cycles T-70..T-37 (34 days)
        // and T-36..T-11 (26 days); the last period T-10..T-8 adds a third period sample.
        record(T - 70, 3);
        record(T - 36, 3);
        record(T - 10, 3);
        PeriodHelper.reInitDays();
        PeriodHelper.updateAvgCycleLen();
        // period: 3 samples, 9 days: round((5 + 9/3) / 2) = 4
        // cycle: round((28 + (34 + 26) / 2) / 2) = 29
        // fault: round((2 * 2 + (34 - 26)) / 4) = 3
        assertEquals(3, SettingsDataHelper.getData("count_period"));
        assertEquals(4, SettingsDataHelper.getPeriodLen());
        assertEquals(29, SettingsDataHelper.getCycleLen());
        assertEquals(3, SettingsDataHelper.getCycleFault());
        assertEquals(4, SettingsDataHelper.getSharedSettings().getInt("period_len", -1));
    }

    @Test
    public void averagesWithTheLastPeriodBeforeTheShownMonths() throws Exception {
        // A period recorded T-100..T-98 while the months back were loaded; a later start loads
        // only two months back (at most 92 days), so the period lies outside the shown map.
        for (int back = 1; back <= 2; back++) {
            Calendar month = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            month.add(Calendar.MONTH, -back);
            PeriodHelper.expandList(month);
        }
        record(T - 100, 3);
        PeriodHelper.firstInitDays();
        PeriodHelper.updateAvgCycleLen();
        // No whole cycle; the last period gives one sample of 3 days: round((5 + 3) / 2) = 4.
        assertEquals(1, SettingsDataHelper.getData("count_period"));
        assertEquals(4, SettingsDataHelper.getPeriodLen());
        assertEquals(28, SettingsDataHelper.getCycleLen());
        assertEquals(2, SettingsDataHelper.getCycleFault());
    }

    @Test
    public void averagesWithTheLastPeriodOnTheFirstDayOfTheYear() throws Exception {
        // The year the averages read starts on the 1st of the month twelve back (UTC); the one
        // recorded period starts on that day.
        for (int back = 1; back <= 10; back++) {
            Calendar month = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            month.add(Calendar.MONTH, -back);
            PeriodHelper.expandList(month);
        }
        Calendar first = PeriodHelper.getCalendarWithReset();
        first.add(Calendar.MONTH, -12);
        record(PeriodHelper.millisToDays(first), 3);
        PeriodHelper.firstInitDays();
        PeriodHelper.updateAvgCycleLen();
        assertEquals(1, SettingsDataHelper.getData("count_period"));
        assertEquals(28, SettingsDataHelper.getCycleLen());
    }
}
