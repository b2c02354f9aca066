/*
 * Checks the rules behind the list and statistic screens with the same helpers and fixtures as
 * ListsJobsTest, imported statically. Each test resets the static state, stores a setup and days,
 * and opens the start screen. It then either reads PeriodHelper's series directly or opens the
 * statistic or list screen and reads its texts, rows and drawn canvas. Settings changed through
 * SettingsDataHelper before a screen is opened are expected to show in that screen.
 */
package com.ik.ovu;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.ik.ovu.activities.DaysListActivity;
import com.ik.ovu.activities.StartActivity;
import com.ik.ovu.activities.StatisticActivity;
import com.ik.ovu.database.HelperFactory;
import com.ik.ovu.objects.Days;
import com.ik.ovu.objects.SetupCycle;
import com.ik.ovu.settings.SettingsDataHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static com.ik.ovu.ListsJobsTest.T;
import static com.ik.ovu.ListsJobsTest.TEMPERATURE_PAGES;
import static com.ik.ovu.ListsJobsTest.date;
import static com.ik.ovu.ListsJobsTest.day;
import static com.ik.ovu.ListsJobsTest.draw;
import static com.ik.ovu.ListsJobsTest.history;
import static com.ik.ovu.ListsJobsTest.idleUntil;
import static com.ik.ovu.ListsJobsTest.open;
import static com.ik.ovu.ListsJobsTest.page;
import static com.ik.ovu.ListsJobsTest.rows;
import static com.ik.ovu.ListsJobsTest.start;
import static com.ik.ovu.ListsJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules under the days list and the statistics: PeriodHelper.getStatistic's averages, the
 * series the charts draw (getMonths, getAllFlow / Mucus / Temperature, the temperature points and
 * ovulation marks), and the search and sort of the list. Same setup as ListsJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPeriodTracker.class)
public class ListsRulesTest {

    @Before
    public void freshProcess() throws Exception {
        // Runs ListsJobsTest's reset on a throwaway instance; the method touches only static and
        // process-wide state, so any instance works.
        new ListsJobsTest().freshProcess();
    }

    /**
     * Each call builds a new statistic screen from the given start screen and waits until its
     * averages are filled, so the screen reflects settings changed in between.
     */
    static StatisticActivity statistic(StartActivity start) throws Exception {
        StatisticActivity statistic = open(start, R.id.base_menu_statistic, StatisticActivity.class);
        idleUntil(() -> text(statistic, R.id.avg_cycle_len).length() > 0);
        return statistic;
    }

    /**
     * Cycle, period and fertile lengths, in that order.
     */
    static List<String> averages(StatisticActivity s) {
        return Arrays.asList(text(s, R.id.avg_cycle_len), text(s, R.id.avg_period_len), text(s, R.id.avg_fertile_len));
    }

    @Test
    public void averagesUnderContraceptionForecastOffAndLongCycles() throws Exception {
        // history() with hormonal contraception set to 1.
        StartActivity start = start(1, history());
        // contraception: a 28-day cycle, the measured period (5 + 3) / 2 = 4, no fertile days
        assertEquals(Arrays.asList("28", "4", "-"), averages(statistic(start)));

        // Turns contraception off in the stored setup. resetSetup then unsets PeriodHelper's setup
        // so the next statistic screen works with the change.
        SetupCycle setup = HelperFactory.getHelper().getSetupDAO().getFirstPeriod();
        setup.hormonalContraception = 0;
        HelperFactory.getHelper().getSetupDAO().createOrUpdate(setup);
        PeriodHelper.resetSetup();
        SettingsDataHelper.saveSettingsData("forecast", 0);
        // forecast off: measured cycle (28 + 32) / 2 = 30, still no fertile length
        assertEquals(Arrays.asList("30", "4", "-"), averages(statistic(start)));

        SettingsDataHelper.saveSettingsData("forecast", 1);
        // Forecast back on, plus a fourth period of five days, T-130..T-126, which starts 56 days
        // before the period on T-74.
        for (int k = 0; k < 5; k++) {
            Days p = day(T - 130 + k);
            p.dayType = Days.DayType.PERIOD;
            HelperFactory.getHelper().getDaysDAO().createOrUpdate(p);
        }
        // the 56-day cycle T-130 .. T-75 is over 40 days: left out of the cycle (still 30), but its
        // period counts: (5 + 3 + 3 + 3) / 4 = 3.5 -> 4, (5 + 4) / 2 = 4.5 -> 5; fertile 30 ± 2: 12
        assertEquals(Arrays.asList("30", "5", "12"), averages(statistic(start)));
    }

    @Test
    public void withoutRecordsAveragesAreTheSetupAndChartsShowNoData() throws Exception {
        // Only an empty day is stored, so there are no periods or readings and every average falls
        // back to the setup.
        StatisticActivity statistic = statistic(start(0, day(T - 1)));
        // setup 28 and 5; fertile 28 - 2 - 18 = 8 to 28 + 2 - 11 = 19: 12 days
        assertEquals(Arrays.asList("28", "5", "12"), averages(statistic));
        // The flow and mucus charts share the smooth no-data panel. Back returns to the items
        // before the next one is tapped.
        for (int item : new int[]{R.id.statistic_flow, R.id.statistic_mucus}) {
            statistic.findViewById(item).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, statistic.findViewById(R.id.no_data_smooth).getVisibility());
            assertEquals("No data yet", text(statistic, R.id.text_empty));
            statistic.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The temperature chart has its own no-data panel and hides its data block.
        statistic.findViewById(R.id.statistic_temperature).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, statistic.findViewById(R.id.no_data_temperature).getVisibility());
        assertEquals(View.GONE, statistic.findViewById(R.id.temperature_data).getVisibility());
    }

    @Test
    public void seriesRunFromFirstToLastReading() throws Exception {
        // Flow only on T-20 and T-10, one mucus reading and one temperature reading, plus a day
        // from 2020 with nothing set.
        Days flowFirst = day(T - 20), flowLast = day(T - 10), mucus = day(T - 12), temperature = day(T - 15);
        flowFirst.flow = Days.FlowType.SLIGHTLY;
        flowLast.flow = Days.FlowType.MODERATE;
        mucus.mucus = Days.MucusType.DRY;
        temperature.temperature = 36.5;
        start(0, flowFirst, flowLast, mucus, temperature, day(date(2020, 1, 1)));

        List<Days> flow = PeriodHelper.getAllFlow();
        // T-20 .. T-10: 11 days, the ones between without flow included
        assertEquals(11, flow.size());
        assertEquals(T - 20, flow.get(0).dateNow);
        // Index 10 is T-10, the last flow day.
        assertEquals(Days.FlowType.MODERATE, flow.get(10).flow);
        // Mucus and temperature have one reading each, so each series holds only that day.
        assertEquals(Arrays.asList(T - 12), dates(PeriodHelper.getAllMucus()));
        assertEquals(Arrays.asList(T - 15), dates(PeriodHelper.getAllTemperature()));

        // Six months of days ending today.
        List<Days> months = PeriodHelper.getMonths(6);
        // one entry a day up to today, the stored days in place
        for (int i = 1; i < months.size(); i++)
            assertEquals(months.get(i - 1).dateNow + 1, months.get(i).dateNow);
        assertEquals(T, months.get(months.size() - 1).dateNow);
        // With the last entry at T, index size - 21 is T-20 and index size - 16 is T-15.
        assertEquals(Days.FlowType.SLIGHTLY, months.get(months.size() - 21).flow);
        assertEquals(36.5, months.get(months.size() - 16).temperature, 0);
        // 6 months back lies before the loaded months: a placeholder holding only its date
        assertEquals(months.get(0).dateNow * 86400000L, months.get(0).dateNowInMils);
        assertTrue(months.get(0).isEmpty());
        List<Days> month = PeriodHelper.getMonth();
        assertEquals(T, month.get(month.size() - 1).dateNow);
        // Month lengths differ, so only a range of entries is checked.
        assertTrue(month.size() >= 29 && month.size() <= 32);
    }

    static List<Integer> dates(List<Days> days) {
        List<Integer> dates = new ArrayList<>();
        for (Days d : days) dates.add(d.dateNow);
        return dates;
    }

    @Test
    public void temperatureChartInFahrenheitAndOvulationMarkBounds() throws Exception {
        // units 1 is the imperial setting, so temperatures are shown and searched in °F.
        SettingsDataHelper.saveSettingsData("units", 1);
        // Each triple is {days before today, reading that day, reading the next day}: {20, 35.8,
        // 36.3} stores 35.8 on T-20 and 36.3 on T-19.
        double[][] pairs = {{20, 35.8, 36.3}, {16, 36.0, 36.3}, {12, 36.0, 36.7}, {8, 37.0, 37.5}, {4, 36.2, 36.7}};
        List<Days> days = new ArrayList<>();
        for (double[] pair : pairs) {
            Days first = day(T - (int) pair[0]), next = day(T - (int) pair[0] + 1);
            first.temperature = pair[1];
            next.temperature = pair[2];
            days.addAll(Arrays.asList(first, next));
        }
        StatisticActivity statistic = statistic(start(0, days.toArray(new Days[0])));
        statistic.findViewById(R.id.statistic_temperature).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // all: 364.5 / 10 = 36.45 °C = 97.61 °F; none on period days; fertile T-23 .. T-12:
        // (35.8 + 36.3 + 36.0 + 36.3 + 36.0) / 5 = 36.08 °C = 96.944 °F
        assertEquals("97.6°", text(statistic, R.id.avg_temperature));
        assertEquals("-", text(statistic, R.id.avg_period_temperature));
        assertEquals("96.9°", text(statistic, R.id.avg_fertile_temperature));

        // The "All" page, pager position 4.
        ShadowCanvas canvas = draw(page(statistic, R.id.view_pager_temperature, TEMPERATURE_PAGES[4], 4));
        // Scale labels are the drawn texts ending in °, collected in drawing order with the top
        // label first.
        List<String> scale = new ArrayList<>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++)
            if (canvas.getDrawnTextEvent(i).text.endsWith("°")) scale.add(canvas.getDrawnTextEvent(i).text);
        // tenths of °F from 964.4 (35.8 °C) to 995 (37.5 °C): step (995 - 964.4) / 8 -> 3,
        // top 996, bottom 963
        assertEquals("99.6°", scale.get(0));
        assertEquals("96.3°", scale.get(scale.size() - 1));
        List<float[]> points = new ArrayList<>(), marks = new ArrayList<>();
        for (int i = 0; i < canvas.getCirclePaintHistoryCount(); i++) {
            ShadowCanvas.CirclePaintHistoryEvent c = canvas.getDrawnCircle(i);
            // Only radius-6 circles count as readings or marks.
            if (c.radius == 6)
                (c.paint.getColor() == 0xff5566d3 ? marks : points).add(new float[]{c.centerX, c.centerY});
        }
        // ten readings; a mark only where the next day rises by more than 0.35 and less than 0.65
        // from above 35.9 to below 37.5: T-4 (36.2 -> 36.7), the second point from the right
        assertEquals(10, points.size());
        assertEquals(1, marks.size());
        assertTrue(Arrays.equals(points.get(1), marks.get(0)));
    }

    @Test
    public void searchMatchesEveryFieldButNotEmptyOnesNewestFirst() throws Exception {
        // Imperial units again, so the temperature row shows °F.
        SettingsDataHelper.saveSettingsData("units", 1);
        Days mood = day(date(2024, 3, 10)), symptoms = day(date(2024, 3, 9)), mucus = day(date(2024, 3, 8)),
                temperature = day(date(2024, 3, 7));
        // Each day carries one field, so each query below picks out one day.
        mood.mood.happy = true;
        symptoms.symptoms.cramps = 2;
        mucus.mucus = Days.MucusType.WATERY;
        temperature.temperature = 36.6;
        final DaysListActivity list = open(start(0, temperature, mucus, mood, symptoms), R.id.base_menu_list,
                DaysListActivity.class);
        EditText search = (EditText) list.findViewById(R.id.dialog_days_search_edittext);

        // Upper-case "HAPPY" still finds the Happy mood.
        search.setText("HAPPY");
        idleUntil(() -> rows(list).size() == 1);
        assertEquals("Mar 2024 | 10 SUN Infertile day Mood: [Happy]", rows(list).get(0));
        search.setText("cramps");
        idleUntil(() -> rows(list).get(0).contains(" 09 "));
        assertEquals("Mar 2024 | 09 SAT Infertile day Symptoms: [Cramps]", rows(list).get(0));
        search.setText("watery");
        idleUntil(() -> rows(list).get(0).contains(" 08 "));
        assertEquals("Mar 2024 | 08 FRI Infertile day Mucus: [Watery]", rows(list).get(0));
        // imperial: 36.6 °C is shown and found as 97.88 -> 97.9 °F
        search.setText("97.9");
        idleUntil(() -> rows(list).get(0).contains(" 07 "));
        assertEquals("Mar 2024 | 07 THU Infertile day Temperature: [97.9]°", rows(list).get(0));
        // labels of empty values match nothing
        search.setText("sex");
        idleUntil(() -> rows(list).isEmpty());
        // the type of every row matches; newest first again (the screen has room for three rows)
        search.setText("infertile");
        // Four days match but only three rows fit on screen, so the adapter count and the visible
        // rows are checked separately.
        idleUntil(() -> ((StickyListHeadersListView) list.findViewById(R.id.listview)).getAdapter().getCount() == 4
                && rows(list).size() == 3);
        List<String> rows = rows(list);
        assertTrue(rows.get(0).startsWith("Mar 2024 | 10 ") && rows.get(1).startsWith("| 09 ")
                && rows.get(2).startsWith("| 08 "));
    }
}
