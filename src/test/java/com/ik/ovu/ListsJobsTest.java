/*
 * Drives the days list and statistic screens end to end under Robolectric. Each test stores a
 * setup and days through the DAOs, opens the start screen and waits until PeriodHelper has
 * selected today, then taps a menu button and builds the screen from the intent it sent. Static
 * helpers read the outcome back: rows turns the on-screen list views into strings with highlights
 * bracketed, and draw, page and levels replay a chart's canvas calls as points and levels.
 * freshProcess runs before every test because PeriodHelper's state is static and would otherwise
 * carry over between tests in one JVM. ListsRulesTest imports these helpers and fixtures.
 */
package com.ik.ovu;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ik.ovu.activities.DaysListActivity;
import com.ik.ovu.activities.StartActivity;
import com.ik.ovu.activities.StatisticActivity;
import com.ik.ovu.database.HelperFactory;
import com.ik.ovu.dialogs.InfoDialog;
import com.ik.ovu.events.NotifyShowEvent;
import com.ik.ovu.objects.Days;
import com.ik.ovu.objects.SetupCycle;
import com.ik.ovu.utils.BusProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The days list, its search, the average lengths and the charts, opened from the main screen's
 * buttons with days stored through the app's DAOs. Setup: last period started 30 days ago, cycle
 * 28, period 5, variation 2, so predicted cycles start on T-30, T-2 and T+26 (T = today).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPeriodTracker.class)
public class ListsJobsTest {
    /**
     * T divides the current time by DAY, giving today's day count since 1970-01-01 in UTC, the
     * same scale LocalDate.toEpochDay gives in date().
     */
    static final long DAY = 86400000L;
    static final int T = (int) (System.currentTimeMillis() / DAY);

    @Before
    public void freshProcess() throws Exception {
        // What a new process starts with: UTC for a fixed "today", and PeriodHelper's statics unset.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        PeriodHelper.resetSetup();
        PeriodHelper.getPeriod().clear();
        // setInt(null, ...) works only because selectedDayPosition is static; setAccessible lifts
        // the access check reflection would otherwise make.
        Field selected = PeriodHelper.class.getDeclaredField("selectedDayPosition");
        selected.setAccessible(true);
        selected.setInt(null, -1);
    }

    /**
     * Builds a day with no readings on epoch day n, timed at noon UTC so any zone within twelve
     * hours of UTC keeps the same date. Example: day(1) has dateNowInMils 86,400,000 + 43,200,000
     * = 129,600,000.
     */
    static Days day(int n) {
        Days d = new Days();
        d.dateNow = n;
        d.dateNowInMils = n * DAY + DAY / 2;
        return d;
    }

    /**
     * Epoch day of a calendar date, the unit passed to day(): date(1970, 1, 2) is 1.
     */
    static int date(int y, int m, int d) {
        return (int) LocalDate.of(y, m, d).toEpochDay();
    }

    /** Three recorded periods of 3 days starting T-74, T-42, T-10, plus notes on T-15 .. T-4. */
    static Days[] history() {
        List<Days> days = new ArrayList<>();
        // Periods are appended in start order, three days each, so indexes 0-2 are T-74..T-72, 3-5
        // are T-42..T-40 and 6-8 are T-10..T-8.
        for (int start : new int[]{T - 74, T - 42, T - 10})
            for (int k = 0; k < 3; k++) {
                Days p = day(start + k);
                p.dayType = Days.DayType.PERIOD;
                days.add(p);
            }
        days.get(7).temperature = 36.3;                       // T-9, a period day
        Days fertile = day(T - 16);                           // days 14 and 15 of the cycle from
        fertile.temperature = 36.4;                           // T-30 are fertile; +0.4 the next
        Days rise = day(T - 15);                              // day: an ovulation mark on T-16
        rise.temperature = 36.8;
        Days mucus = day(T - 6);
        mucus.mucus = Days.MucusType.WATERY;
        Days low = day(T - 5);
        low.flow = Days.FlowType.SLIGHTLY;
        Days high = day(T - 4);
        high.flow = Days.FlowType.ABUNDANTLY;
        high.temperature = 36.5;
        days.addAll(Arrays.asList(fertile, rise, mucus, low, high));
        return days.toArray(new Days[0]);
    }

    /**
     * Polls a condition that queued or background work makes true. Between checks it runs the main
     * looper's tasks and sleeps 10 ms so other threads can progress, and it fails the test after
     * 20 seconds. The last idle runs whatever the satisfying step posted, so callers read a
     * settled screen.
     */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores the setup as SetupCycleFragment does and the days as the notes do, then opens Start. */
    static StartActivity start(int contraception, Days... days) throws Exception {
        SetupCycle setup = new SetupCycle();
        // Noon of T-30, built the same way as day() so the date cannot slip across midnight.
        setup.lastPeriodStart = new Date((T - 30) * DAY + DAY / 2);
        setup.cycleLength = 28;
        setup.periodLength = 5;
        setup.cycleFault = 2;
        setup.hormonalContraception = contraception;
        HelperFactory.getHelper().getSetupDAO().createIfNotExists(setup);
        for (Days d : days)
            HelperFactory.getHelper().getDaysDAO().createOrUpdate(d);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Other screens are opened only after PeriodHelper has selected today, the sign used here
        // that the start screen has loaded the stored days.
        idleUntil(() -> PeriodHelper.getSelectedDay() != null && PeriodHelper.getSelectedDay().dateNow == T);
        return start;
    }

    /** Taps a button and builds the activity it started from the intent it sent. */
    static <A extends Activity> A open(Activity from, int button, Class<A> screen) {
        // Building the target from the very intent the click sent keeps its extras, such as the
        // DAY string the list screen shows.
        from.findViewById(button).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        A opened = Robolectric.buildActivity(screen, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return opened;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The rows on screen: header (when the row starts a month), then the shown texts, "[..]" marking highlights. */
    static List<String> rows(DaysListActivity list) {
        List<String> rows = new ArrayList<>();
        // The sticky-header view wraps a plain list whose children are only the rows currently
        // laid out, so rows scrolled off screen are not read.
        ViewGroup shown = ((StickyListHeadersListView) list.findViewById(R.id.listview)).getWrappedList();
        for (int i = 0; i < shown.getChildCount(); i++) {
            WrapperView row = (WrapperView) shown.getChildAt(i);
            // Rows that begin a month group carry a header, written as its text followed by " |";
            // other rows start with a bare "|".
            StringBuilder s = new StringBuilder(row.hasHeader() ? ((TextView) row.getHeader()).getText() + " |" : "|");
            texts(row.getItem(), s);
            rows.add(s.toString());
        }
        return rows;
    }

    private static void texts(View v, StringBuilder s) {
        // An invisible or gone view is skipped together with all its children, so hidden labels
        // never reach the row string.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            StringBuilder marked = new StringBuilder(t);
            // A BackgroundColorSpan marks a search hit. The closing bracket goes in first at b, so
            // the opening one at a < b does not shift it. Example: "Protected" with a span 0..4
            // becomes "Prot]ected", then "[Prot]ected".
            if (t instanceof Spanned)
                for (BackgroundColorSpan span : ((Spanned) t).getSpans(0, t.length(), BackgroundColorSpan.class)) {
                    int a = ((Spanned) t).getSpanStart(span), b = ((Spanned) t).getSpanEnd(span);
                    // An empty span (a == b) adds no brackets.
                    if (a < b) marked.insert(b, ']').insert(a, '[');
                }
            s.append(' ').append(marked);
        } else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), s);
    }

    static ShadowCanvas draw(View chart) {
        // createBitmap throws on a zero width or height, so the chart must already be laid out.
        // The returned shadow holds every line, circle and text drawn, in order.
        Canvas canvas = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        return shadowOf(canvas);
    }

    /** Taps a page's button and returns the chart the pager shows at that position. */
    static View page(Activity a, int pagerId, int button, int position) {
        // After the click and an idle, the button must be selected and the pager must be at the
        // expected position.
        a.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.findViewById(button).isSelected());
        ViewPager pager = (ViewPager) a.findViewById(pagerId);
        assertEquals(position, pager.getCurrentItem());
        // The pager lays its pages side by side, one pager width apart, so the page for position p
        // has its left edge at p times the width. That page's first child is the chart.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == position * pager.getWidth())
                return ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
        throw new AssertionError("page " + position + " not shown");
    }

    /**
     * The levels a flow / mucus chart joins, right (newest) to left: at mdpi the chart is 200 px
     * high, 40 px a level, level 0 on y = 160, so a point's level is (160 - y) / 40.
     */
    static String levels(View chart) {
        ShadowCanvas canvas = draw(chart);
        StringBuilder s = new StringBuilder();
        List<Float> xs = new ArrayList<>(), ticks = new ArrayList<>();
        // Lines are read in drawing order. Each kept segment adds its end level, and the first
        // segment also adds its start level, so joined segments read as one string of levels.
        for (int i = 0; i < canvas.getLinePaintHistoryCount(); i++) {
            ShadowCanvas.LinePaintHistoryEvent line = canvas.getDrawnLine(i);
            if (line.startY == 160 && line.stopY == 180) ticks.add(line.startX);   // under a date label
            // Only 3-px strokes form the series, and 3-px lines in the excluded colour are skipped
            // as well.
            if (line.paint.getStrokeWidth() != 3 || line.paint.getColor() == 0xff4d4d4d) continue;
            // Example: a segment from y = 40 to y = 120 gives (160 - 40) / 40 = 3, then (160 -
            // 120) / 40 = 1, so the string reads "31".
            if (s.length() == 0) s.append((int) (160 - line.startY) / 40);
            s.append((int) (160 - line.stopY) / 40);
            xs.add(line.startX);
            xs.add(line.stopX);
        }
        // Every tick under a date label must sit at the x of a series point, so labels line up
        // with points.
        assertTrue("date labels under the points", !ticks.isEmpty() && xs.containsAll(ticks));
        return s.toString();
    }

    /**
     * Page buttons in pager order: index p selects pager position p, from one month up to all
     * days.
     */
    static final int[] SMOOTH_PAGES = {R.id.smooth_item_1m, R.id.smooth_item_3m, R.id.smooth_item_6m,
            R.id.smooth_item_1y, R.id.smooth_item_all};
    static final int[] TEMPERATURE_PAGES = {R.id.temperature_item_1m, R.id.temperature_item_3m,
            R.id.temperature_item_6m, R.id.temperature_item_1y, R.id.temperature_item_all};

    @Test
    public void daysListShowsStoredDaysNewestFirstUnderMonthHeaders() throws Exception {
        Days note = day(date(2024, 1, 15));
        note.note = "hello";
        Days flow = day(date(2023, 2, 20));
        flow.flow = Days.FlowType.MODERATE;
        Days temperature = day(date(2023, 2, 3));
        temperature.temperature = 36.6;
        // The days are stored out of order and include one with nothing set, so the list's sorting
        // and its dropping of empty days are both exercised.
        StartActivity start = start(0, temperature, note, day(date(2023, 6, 1)), flow);

        DaysListActivity list = open(start, R.id.base_menu_list, DaysListActivity.class);

        // The date heading is the DAY extra from the start screen, upper-cased.
        assertEquals(list.getIntent().getStringExtra("DAY").toUpperCase(), text(list, R.id.date_now_list));
        assertEquals(PeriodHelper.getSelectedDay().getDate(), list.getIntent().getStringExtra("DAY"));
        // today is day 2 of the cycle T-2 .. T+25 (28 days): 28 - 2 left
        assertEquals("26 days left", text(list, R.id.num_day));
        // the empty day of 1 Jun 2023 is left out; Feb 2023 gets its own header after Jan 2024
        assertEquals(Arrays.asList(
                "Jan 2024 | 15 MON Infertile day Notes: hello",
                "Feb 2023 | 20 MON Infertile day Flow: Moderate",
                "| 03 FRI Infertile day Temperature: 36.6°"), rows(list));
        assertEquals(View.GONE, list.findViewById(R.id.no_data).getVisibility());

        list.findViewById(R.id.list_close).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void daysListWithoutNotesShowsNoData() throws Exception {
        // The only record is a day with no fields set, so the list has nothing to show.
        DaysListActivity list = open(start(0, day(T - 1)), R.id.base_menu_list, DaysListActivity.class);
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_data).getVisibility());
        assertEquals(0, rows(list).size());
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }

    @Test
    public void searchLeavesMatchingRowsHighlighted() throws Exception {
        Days note = day(date(2024, 3, 5));
        note.note = "Picnic";
        Days sex = day(date(2024, 3, 4));
        sex.sex = Days.SexType.PROTECTED;
        Days temperature = day(date(2024, 3, 3));
        temperature.temperature = 36.6;
        Days below = day(date(2024, 3, 2));
        below.temperature = 36.15;                            // stored as 36.1499…, shown as 36.2
        final DaysListActivity list = open(start(0, note, sex, temperature, below), R.id.base_menu_list, DaysListActivity.class);
        EditText search = (EditText) list.findViewById(R.id.dialog_days_search_edittext);
        // The hint shows while the search box is empty and hides once text is typed.
        assertEquals(View.VISIBLE, list.findViewById(R.id.et_hint).getVisibility());

        search.setText("36.6");
        // The rows are polled rather than read at once, since the filtered list reaches the screen
        // only after queued work runs.
        idleUntil(() -> rows(list).size() == 1);
        assertEquals(Arrays.asList("Mar 2024 | 03 SUN Infertile day Temperature: [36.6]°"), rows(list));
        assertEquals(View.GONE, list.findViewById(R.id.et_hint).getVisibility());

        search.setText("PROT");
        // Matching ignores case: "PROT" finds "Protected", and the highlight keeps the row's own
        // letters.
        idleUntil(() -> rows(list).get(0).contains("04"));
        assertEquals(Arrays.asList("Mar 2024 | 04 MON Infertile day Sex: [Prot]ected"), rows(list));

        search.setText("36.2");
        // 36.2 matches the shown, rounded text of the 36.15 reading, not its stored digits.
        idleUntil(() -> rows(list).size() == 1 && rows(list).get(0).contains(" 02 "));
        assertEquals(Arrays.asList("Mar 2024 | 02 SAT Infertile day Temperature: [36.2]°"), rows(list));

        search.setText("");
        // Clearing brings back all four stored days, but only three rows fit on screen, so Mar 2
        // is not among the children read.
        idleUntil(() -> rows(list).size() == 3);
        assertEquals(Arrays.asList(
                "Mar 2024 | 05 TUE Infertile day Notes: Picnic",
                "| 04 MON Infertile day Sex: Protected",
                "| 03 SUN Infertile day Temperature: 36.6°"), rows(list));
        assertEquals(View.VISIBLE, list.findViewById(R.id.et_hint).getVisibility());
    }

    @Test
    public void statisticShowsAverageLengths() throws Exception {
        // history() gives three recorded periods plus the temperature, mucus and flow notes. The
        // averages are filled in later, hence the wait for the cycle length.
        StatisticActivity statistic = open(start(0, history()), R.id.base_menu_statistic, StatisticActivity.class);
        idleUntil(() -> text(statistic, R.id.avg_cycle_len).length() > 0);
        // cycles T-74 .. T-43 and T-42 .. T-11: 32 days each; (28 + 32) / 2 = 30
        assertEquals("30", text(statistic, R.id.avg_cycle_len));
        // three periods of 3 days: (5 + 9 / 3) / 2 = 4
        assertEquals("4", text(statistic, R.id.avg_period_len));
        // fertile days 30 - 2 - 18 = 10 to 30 + 2 - 11 = 21: 12 days
        assertEquals("12", text(statistic, R.id.avg_fertile_len));
    }

    @Test
    public void closedListAndStatisticShowNoMoreInfo() throws Exception {
        start(0, history());
        for (Class<? extends Activity> screen : Arrays.asList(DaysListActivity.class, StatisticActivity.class)) {
            // Built without an intent, shown, then taken through pause, stop and destroy, like a
            // screen the user has left.
            ActivityController<? extends Activity> closed = Robolectric.buildActivity(screen).setup();
            shadowOf(Looper.getMainLooper()).idle();
            closed.pause().stop().destroy();
            // NotifyService posts a reminder's info for the screen on top: a closed one shows none
            BusProvider.getInstance().post(new NotifyShowEvent("info", screen.getName()));
            // This passes when no info dialog is shown at all, or when each shown one belongs to a
            // context other than the destroyed screen.
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof InfoDialog)
                    assertNotSame(screen.getSimpleName(), closed.get(), ((ContextWrapper) d.getContext()).getBaseContext());
        }
    }

    @Test
    public void flowAndMucusChartsDrawTheStoredDays() throws Exception {
        StatisticActivity statistic = open(start(0, history()), R.id.base_menu_statistic, StatisticActivity.class);
        // Opens the flow chart. Each later page call selects a range. "0000310+" means four empty
        // days T..T-3, then levels 3 and 1, then at least one older empty day.
        statistic.findViewById(R.id.statistic_flow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // newest first: T .. T-3 none, T-4 abundant (3), T-5 slight (1), older days none
        for (int p = 0; p < 4; p++)
            assertTrue(levels(page(statistic, R.id.view_pager_smooth, SMOOTH_PAGES[p], p)).matches("0000310+"));
        // "All" runs from the first to the last day with flow, filled up with earlier days
        assertTrue(levels(page(statistic, R.id.view_pager_smooth, SMOOTH_PAGES[4], 4)).matches("310+"));

        // Back returns to the statistic items so the mucus one can be tapped next.
        statistic.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        statistic.findViewById(R.id.statistic_mucus).performClick();
        // "00000020+" means six empty days T..T-5, then level 2 on T-6, then older empty days.
        shadowOf(Looper.getMainLooper()).idle();
        // T-6 watery (2)
        for (int p = 0; p < 4; p++)
            assertTrue(levels(page(statistic, R.id.view_pager_smooth, SMOOTH_PAGES[p], p)).matches("00000020+"));
        // On "All" the mucus run starts at its only reading, T-6, so the string begins with 2.
        assertTrue(levels(page(statistic, R.id.view_pager_smooth, SMOOTH_PAGES[4], 4)).matches("20+"));
    }

    @Test
    @Config(qualifiers = "420dpi")
    public void ovulationLineAndMarkOnTheirPointAtAFractionalMargin() throws Exception {
        StatisticActivity statistic = open(start(0, history()), R.id.base_menu_statistic, StatisticActivity.class);
        statistic.findViewById(R.id.statistic_temperature).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // at 420 dpi the chart margin is 68.9 px; the points lie on whole pixels
        ShadowCanvas canvas = draw(page(statistic, R.id.view_pager_temperature, TEMPERATURE_PAGES[0], 0));
        List<Float> lines = new ArrayList<>(), points = new ArrayList<>(), marks = new ArrayList<>();
        // Lines in the mark colour form the ovulation line; only their x is kept.
        for (int i = 0; i < canvas.getLinePaintHistoryCount(); i++)
            if (canvas.getDrawnLine(i).paint.getColor() == 0xff5566d3) lines.add(canvas.getDrawnLine(i).startX);
        for (int i = 0; i < canvas.getCirclePaintHistoryCount(); i++) {
            // Circles in the mark colour are marks; all other circles are readings.
            ShadowCanvas.CirclePaintHistoryEvent c = canvas.getDrawnCircle(i);
            (c.paint.getColor() == 0xff5566d3 ? marks : points).add(c.centerX);
        }
        // T-16, the leftmost of the four readings, carries the line and the mark
        assertEquals(4, points.size());
        // Floats are compared exactly: the line and the mark must sit at the same x as the point,
        // not at a value rounded apart from it.
        assertEquals(Arrays.asList(points.get(3)), lines);
        assertEquals(Arrays.asList(points.get(3)), marks);
    }

    @Test
    public void temperatureChartShowsAveragesAndOvulationMarks() throws Exception {
        StatisticActivity statistic = open(start(0, history()), R.id.base_menu_statistic, StatisticActivity.class);
        statistic.findViewById(R.id.statistic_temperature).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // (36.4 + 36.8 + 36.3 + 36.5) / 4 = 36.5; period day T-9: 36.3; fertile (36.4 + 36.8) / 2
        assertEquals("36.5°", text(statistic, R.id.avg_temperature));
        assertEquals("36.3°", text(statistic, R.id.avg_period_temperature));
        assertEquals("36.6°", text(statistic, R.id.avg_fertile_temperature));
        // Each of the five ranges, from one month to all days, must show the same four readings
        // and one mark.
        for (int p = 0; p < 5; p++) {
            ShadowCanvas canvas = draw(page(statistic, R.id.view_pager_temperature, TEMPERATURE_PAGES[p], p));
            List<float[]> points = new ArrayList<>(), marks = new ArrayList<>();
            for (int i = 0; i < canvas.getCirclePaintHistoryCount(); i++) {
                ShadowCanvas.CirclePaintHistoryEvent c = canvas.getDrawnCircle(i);
                // Only radius-6 circles count as readings or marks; other circles are ignored.
                if (c.radius == 6)
                    (c.paint.getColor() == 0xff5566d3 ? marks : points).add(new float[]{c.centerX, c.centerY});
            }
            // the four readings, drawn right (T-4) to left (T-16); T-16 carries the ovulation mark
            assertEquals(4, points.size());
            assertEquals(1, marks.size());
            assertTrue(Arrays.equals(points.get(3), marks.get(0)));
            // Canvas y grows downward, so the larger y puts T-16's 36.4 below T-15's 36.8.
            assertTrue(points.get(3)[1] > points.get(2)[1]);
        }
    }
}
