/*
 * Robolectric tests that start the app from its launcher intent and drive the real activities,
 * dialogs and views: routing by stored preferences and setup, the tutorial, the first cycle setup,
 * the main circle screen, moving the selected day, editing periods and the pregnancy panel. The
 * launch helpers build each activity in turn and read back the intent it started. State shared
 * across activities lives in PeriodHelper statics, the setup and day tables reached through
 * HelperFactory, and shared preferences. setUp clears the PeriodHelper statics before each test.
 * Assertions on days use day numbers written as offsets from T.
 */
package com.ik.ovu;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.TextView;

import com.ik.ovu.activities.AccountActivity;
import com.ik.ovu.activities.StartActivity;
import com.ik.ovu.activities.WelcomeActivity;
import com.ik.ovu.database.HelperFactory;
import com.ik.ovu.objects.Days;
import com.ik.ovu.objects.SetupCycle;
import com.ik.ovu.settings.SettingsDataHelper;
import com.ik.ovu.views.CircleCalendarView;
import com.ik.ovu.views.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import static com.ik.ovu.SettingsJobsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main jobs from the launcher: routing, tutorial, first setup, the main screen, moving the
 * selection, the period button and the pregnancy panel. T is today's day number.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPeriodTracker.class)
public class MainJobsTest {

    /**
     * Milliseconds in one day; a day number is a millisecond time divided by this.
     */
    private static final long DAY = 86400000L;
    /**
     * Local day number of the moment setUp ran; each expected day in the tests is T plus or minus
     * a count of days.
     */
    private int T;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // PeriodHelper statics outlive the activities, so without this reset a test would inherit
        // the day map and selection of the previous one.
        resetPeriodHelper();
        long now = System.currentTimeMillis();
        // Adding the default zone's offset before dividing makes the count follow the local
        // calendar day: at 23:30 UTC in a zone two hours ahead it is already 01:30 locally, and
        // the offset pushes the result onto the next day number.
        T = (int) ((now + TimeZone.getDefault().getOffset(now)) / DAY); // the day Start selects as today
        app = RuntimeEnvironment.getApplication();
    }

    /** PeriodHelper keeps its map, selection, setup and listeners in statics: start each test clean. */
    static void resetPeriodHelper() throws Exception {
        // Each name must match a declared static field of PeriodHelper, or getDeclaredField throws
        // and setUp fails; null is passed as the instance because the fields are static.
        PeriodHelper.resetSetup();
        for (String name : new String[]{"sparseArray", "period", "selectedDayPosition", "selectedDayOfPeriod",
                "LISTENERS", "LISTENERS_PERIOD"}) {
            Field f = PeriodHelper.class.getDeclaredField(name);
            f.setAccessible(true);
            // int fields are set to -1, SparseArray fields get a fresh empty map, and every other
            // listed field is cast to Vector and cleared, so a listed field of any other type
            // would throw ClassCastException.
            if (f.getType() == int.class) f.setInt(null, -1);
            else if (f.getType() == SparseArray.class) f.set(null, new SparseArray<Days>());
            else ((Vector<?>) f.get(null)).clear();
        }
    }

    /** The classes of the activities started since the last call. */
    private List<Class<?>> started() {
        // getNextStartedActivity removes each intent it returns, so this drains the queue and a
        // later call sees only activities started after it; tests call it just to discard starts
        // they don't check.
        List<Class<?>> list = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            list.add(classOf(i));
        return list;
    }

    private static Class<?> classOf(Intent i) {
        try {
            // Needs an intent with an explicit component; the class is looked up by that
            // component's name.
            return Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A component class that cannot be loaded becomes a test failure rather than a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    /**
     * The cast is unchecked, so the caller's target type chooses A; a mismatch throws
     * ClassCastException where the result is assigned.
     */
    private <A extends Activity> A build(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        A a = (A) Robolectric.buildActivity(classOf(intent).asSubclass(Activity.class), intent).setup().get();
        // setup() runs create, start, resume and makes the activity visible; settle then lets work
        // posted during that run finish before assertions.
        settle();
        return a;
    }

    /** From the launcher's Splash to the screen it opens (WelcomeActivity). */
    private WelcomeActivity launch() throws Exception {
        // The launcher intent resolves to the entry activity, which is built and routes on; the
        // intent it starts is taken off the queue and built as the Welcome screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        build(launch);
        // Consuming this intent here means a following started() call does not list the Welcome
        // screen itself.
        return build(shadowOf(app).getNextStartedActivity());
    }

    /** Launch from the launcher with a stored setup and the tutorial done: Welcome opens Start. */
    private StartActivity launchStart(SetupCycle setup) throws Exception {
        // The setup row must exist before launching, because Welcome decides on it;
        // createIfNotExists leaves an existing row as it is.
        HelperFactory.getHelper().getSetupDAO().createIfNotExists(setup);
        // Both flags set mean the tutorial is done and Account is not offered, so Welcome starts
        // only Start, which is then built and returned.
        app.getSharedPreferences(app.getPackageName(), 0).edit()
                .putBoolean("no_longer_offer", true).putBoolean("no_offer_account", true).commit();
        launch();
        return build(shadowOf(app).getNextStartedActivity());
    }

    /** Last period T-20 at 10:00 UTC, cycle 28 (fault 2), period 5. */
    private SetupCycle setup() {
        SetupCycle setup = new SetupCycle();
        // Placed T-20 days back, so today is cycle day 20 counted from 0: with a 28-day cycle 28 -
        // 20 = 8 days are left, and the last day of that cycle is T-20 + 27 = T+7.
        setup.lastPeriodStart = new Date((T - 20) * DAY + 10 * 3600000L);
        setup.cycleLength = 28;
        setup.cycleFault = 2;
        setup.periodLength = 5;
        return setup;
    }

    private static String text(Activity a, int id) {
        // The view with this id must be a TextView or the cast throws.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        // performClick returns true only when a click listener is attached, including one set by
        // android:onClick, so this also checks that the view is wired.
        assertTrue(a.findViewById(id).performClick());
    }

    private static void click(Dialog d, int id) {
        assertTrue(d.findViewById(id).performClick());
    }

    private Days day(int n) {
        // Reads the in-memory day map; the result is null for a day number the map does not reach
        // yet.
        return PeriodHelper.getDayFromSparseArray(n);
    }

    private Days stored(int n) throws Exception {
        // Reads the persisted row for a day number, or null when none is stored, which separates
        // saved edits from predicted days held only in memory.
        return HelperFactory.getHelper().getDaysDAO().queryForId(n);
    }

    /** Taps the cell of day n in the open month calendar's shown month. */
    private void tapCalendarDay(StartActivity a, int n) {
        // The calendar's first child is the month ViewPager; only the month pages it currently
        // holds as children are searched.
        View pager = ((android.view.ViewGroup) a.findViewById(R.id.calendar)).getChildAt(0);
        android.support.v4.view.ViewPager vp = (android.support.v4.view.ViewPager) pager;
        GridView grid = null;
        // Each month page keeps its day grid as first child; a cell is built with no view to
        // reuse, only to read the day number from its ViewHolder tag.
        for (int c = 0; c < vp.getChildCount(); c++) {
            com.ik.ovu.views.CalendarMonthView month = (com.ik.ovu.views.CalendarMonthView) vp.getChildAt(c);
            GridView g = (GridView) month.getChildAt(0);
            for (int p = 0; p < g.getCount(); p++) {
                View cell = g.getAdapter().getView(p, null, g);
                // The first cell in page and grid order whose day matches is clicked, with its
                // position passed as both position and id.
                if (((com.ik.ovu.adapters.CalendarAdapter.ViewHolder) cell.getTag()).getDayCell().getDayNow() == n) {
                    g.performItemClick(cell, p, p);
                    return;
                }
            }
        }
        // Reached when no loaded month page shows day n.
        throw new AssertionError("no cell for day " + n);
    }

    @Test
    public void launchRoutesByStoredState() throws Exception {
        // First run: Welcome, with Account on top.
        assertEquals(WelcomeActivity.class, launch().getClass());
        // On a first run Welcome stays open and starts Account above it.
        assertEquals(AccountActivity.class, started().get(0));

        // Tutorial done and a setup stored: Start, plus Account while it is still offered.
        HelperFactory.getHelper().getSetupDAO().createIfNotExists(setup());
        // Only the tutorial flag is set here; no_offer_account is still unset, so Account is still
        // offered.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putBoolean("no_longer_offer", true).commit();
        WelcomeActivity welcome = launch();
        List<Class<?>> next = started();
        // Routing to Start makes Welcome finish itself.
        assertTrue(welcome.isFinishing());
        assertTrue(next.contains(StartActivity.class));
        assertTrue(next.contains(AccountActivity.class));

        // no_offer_account: Start alone.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putBoolean("no_offer_account", true).commit();
        // Preferences and the stored setup carry over from the launch above, so this launch sees
        // both flags.
        launch();
        next = started();
        assertEquals(1, next.size());
        assertEquals(StartActivity.class, next.get(0));
    }

    @Test
    public void tutorialClosesOverWelcomeWithoutSetup() throws Exception {
        WelcomeActivity welcome = launch();
        // Drops the Account start so the final check sees only what the tutorial starts.
        started();
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial.isShowing());
        // Three clicks on the same button page through the tutorial and close it.
        for (int page = 0; page < 3; page++) click(tutorial, R.id.bt_tutorial);
        assertFalse(tutorial.isShowing());
        assertFalse(welcome.isFinishing());
        assertTrue(started().isEmpty());
        // Without a setup, closing the tutorial starts nothing and does not record it as done.
        assertFalse(app.getSharedPreferences(app.getPackageName(), 0).getBoolean("no_longer_offer", false));
    }

    @Test
    public void tutorialWithSetupOpensStart() throws Exception {
        HelperFactory.getHelper().getSetupDAO().createIfNotExists(setup());
        WelcomeActivity welcome = launch();
        // Discards the Account start queued by the launch.
        started();
        Dialog tutorial = ShadowDialog.getLatestDialog();
        for (int page = 0; page < 3; page++) click(tutorial, R.id.bt_tutorial);
        // With a setup stored, closing the tutorial records it as done and moves on to Start.
        assertTrue(app.getSharedPreferences(app.getPackageName(), 0).getBoolean("no_longer_offer", false));
        assertEquals(StartActivity.class, started().get(0));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void firstCycleSetupStoresTheSetupAndOpensStart() throws Exception {
        WelcomeActivity welcome = launch();
        started();
        // The tutorial dialog is shown on a first run and would cover the setup screen.
        ShadowDialog.getLatestDialog().dismiss();
        click(welcome, R.id.setup);
        // Runs the fragment transaction the setup click posted, so the setup fragment exists for
        // the next lookup.
        shadowOf(Looper.getMainLooper()).idle();

        // Last period: a future date is refused, then T-3 is picked.
        click(welcome, R.id.foreground_last_period);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment setupFragment = welcome.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        // The date dialog is a child fragment of the setup fragment, found by its tag.
        DialogFragment dateDialog = (DialogFragment) setupFragment.getChildFragmentManager().findFragmentByTag("datePicker");
        DatePickerDialog picker = (DatePickerDialog) dateDialog.getDialog();
        Calendar future = Calendar.getInstance();
        future.add(Calendar.DATE, 2);
        ((DatePickerDialog.OnDateSetListener) dateDialog).onDateSet(picker.getDatePicker(),
                future.get(Calendar.YEAR), future.get(Calendar.MONTH), future.get(Calendar.DAY_OF_MONTH));
        assertEquals(welcome.getString(R.string.date_not_valid), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(welcome, R.id.last_period_value));
        Calendar picked = Calendar.getInstance();
        picked.add(Calendar.DATE, -3);
        DatePicker datePicker = picker.getDatePicker();
        // This time the date goes through the picker and its positive button, the path a user
        // takes; picked is kept to check the stored date at the end.
        datePicker.updateDate(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(text(welcome, R.id.last_period_value).isEmpty());

        // Cycle: 21 with variation 9 leaves no fertile window (21 - 9 - 18 < 0); then 30 and 3.
        click(welcome, R.id.foreground_cycle_length);
        Dialog cycle = ShadowDialog.getLatestDialog();
        ((NumberPicker) cycle.findViewById(R.id.numberPicker_cycle)).setValue(21);
        ((NumberPicker) cycle.findViewById(R.id.numberPicker1_cyleFall)).setValue(9);
        click(cycle, R.id.cycle_add);
        // A refused value shows a toast and keeps the dialog open for a new choice.
        assertEquals(welcome.getString(R.string.avg_cycle_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(cycle.isShowing());
        ((NumberPicker) cycle.findViewById(R.id.numberPicker_cycle)).setValue(30);
        ((NumberPicker) cycle.findViewById(R.id.numberPicker1_cyleFall)).setValue(3);
        click(cycle, R.id.cycle_add);
        assertFalse(cycle.isShowing());
        // The accepted values are written to shared settings as soon as the dialog is confirmed,
        // before the setup is saved.
        assertEquals(30, SettingsDataHelper.getSharedSettings().getInt("cycle_len", -1));
        assertEquals(3, SettingsDataHelper.getSharedSettings().getInt("cycle_fault", -1));

        // Period length 4.
        click(welcome, R.id.foreground_period_length);
        Dialog period = ShadowDialog.getLatestDialog();
        ((NumberPicker) period.findViewById(R.id.numberPickerPeriod)).setValue(4);
        click(period, R.id.picker_add);

        // Contraception on (its row toggles the switch), method: ring.
        click(welcome, R.id.foreground_hormonal_contraception);
        click(welcome, R.id.foreground_contraceptive_method);
        Dialog method = ShadowDialog.getLatestDialog();
        click(method, R.id.foreground_ring);
        // Choosing a method closes its dialog and shows the method's name on the setup screen.
        assertFalse(method.isShowing());
        assertEquals(welcome.getString(R.string.ring), text(welcome, R.id.contraceptive_method_value));

        click(welcome, R.id.setup_start);
        SetupCycle stored = HelperFactory.getHelper().getSetupDAO().getFirstPeriod();
        assertNotNull(stored);
        assertEquals(30, stored.cycleLength);
        assertEquals(3, stored.cycleFault);
        assertEquals(4, stored.periodLength);
        // With contraception on and the ring chosen, the stored setup has the value 2.
        assertEquals(2, stored.hormonalContraception);
        // Compared as day numbers because the stored time of day need not match the picker's.
        assertEquals(PeriodHelper.millisToDays(picked), PeriodHelper.millisToDays(stored.lastPeriodStart.getTime()));
        assertTrue(app.getSharedPreferences(app.getPackageName(), 0).getBoolean("no_longer_offer", false));
        // Saving the setup also records the tutorial as done, then opens Start and finishes
        // Welcome.
        assertEquals(StartActivity.class, started().get(0));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void mainScreenShowsToday() throws Exception {
        StartActivity start = launchStart(setup());
        // Today is cycle day 20 of 28: 8 days left; not a period day: "Period started".
        assertEquals(T, PeriodHelper.getSelectedDay().dateNow);
        assertEquals(day(T).getShortDate().toUpperCase(), text(start, R.id.date_now));
        assertEquals("8 days left", text(start, R.id.days_left));
        assertEquals(start.getString(R.string.add_period), text(start, R.id.period));
        CircleCalendarView circle = (CircleCalendarView) start.findViewById(R.id.circle_calendar);
        // The circle holds one item per day of the 28-day cycle, the first being the last period
        // start T-20.
        assertEquals(28, circle.getCalendarData().size());
        assertEquals(T - 20, circle.getCalendarData().get(0).getDayNow());
        assertEquals(View.VISIBLE, circle.getVisibility());
        // Drawing the screen paints the circle: its centre text reaches the canvas.
        final List<String> drawn = new ArrayList<>();
        // A Canvas subclass that records each string passed to drawText, so the test sees what the
        // window paints.
        start.getWindow().getDecorView().draw(new android.graphics.Canvas() {
            @Override
            public void drawText(String s, float x, float y, android.graphics.Paint paint) {
                drawn.add(s);
            }
        });
        assertTrue(drawn.toString(), drawn.contains(start.getString(R.string.day)));
        // The last of 28 items selected, then a 20-day list: the circle draws its last item.
        circle.setSelectedDayItem(27);
        // The list shrinks to 20 items while index 27 is still selected; the drawn text must then
        // include 20, the size of the new list.
        circle.setCalendarData(new ArrayList<>(circle.getCalendarData().subList(0, 20)));
        drawn.clear();
        start.getWindow().getDecorView().draw(new android.graphics.Canvas() {
            @Override
            public void drawText(String s, float x, float y, android.graphics.Paint paint) {
                drawn.add(s);
            }
        });
        assertTrue(drawn.toString(), drawn.contains("20"));
        // Outside pregnancy mode the pregnancy panel stays hidden.
        assertEquals(View.GONE, start.findViewById(R.id.circle_pregnancy).getVisibility());
        // The notes grid under the circle shows at least one item.
        assertTrue(((GridView) start.findViewById(R.id.notes).findViewById(R.id.notes_grid_view)).getAdapter().getCount() > 0);
    }

    @Test
    public void destroyedStartNoLongerFollowsTheSelection() throws Exception {
        StartActivity start = launchStart(setup());
        // A second Start (a rotation, the ad restart) that is then destroyed.
        org.robolectric.android.controller.ActivityController<StartActivity> c =
                Robolectric.buildActivity(StartActivity.class, new Intent(app, StartActivity.class)).setup();
        settle();
        StartActivity gone = c.get();
        // The second copy is taken through pause, stop and destroy before the selection changes.
        c.pause().stop().destroy();
        drag(start, -300);
        // The open Start follows the drag to T+1, while the destroyed copy still shows T.
        assertEquals(day(T + 1).getShortDate().toUpperCase(), text(start, R.id.date_now));
        assertEquals(day(T).getShortDate().toUpperCase(), text(gone, R.id.date_now));
    }

    @Test
    public void monthCellOfADayWithoutRecordDrawsNoDayMark() throws Exception {
        StartActivity start = launchStart(setup());
        click(start, R.id.base_menu_calendar);
        android.support.v4.view.ViewPager vp = (android.support.v4.view.ViewPager)
                ((android.view.ViewGroup) start.findViewById(R.id.calendar)).getChildAt(0);
        // The first page held by the month pager.
        com.ik.ovu.views.CalendarMonthView month = (com.ik.ovu.views.CalendarMonthView) vp.getChildAt(0);
        GridView g = (GridView) month.getChildAt(0);
        // A cell that shows a coloured day (a period or fertile day of the shown six weeks) ...
        int p = 0;
        while (day((int) cell(g, p).getDayCell().getDayNow()).getDayColor() == 0) p++;
        View used = g.getAdapter().getView(p, null, g);
        // ... is reused when the grid shows a month the day map does not reach yet.
        Calendar far = Calendar.getInstance();
        far.add(Calendar.YEAR, 1);
        // A month a year ahead lies past the days the map has built, so the same position now
        // shows a day with no entry.
        month.setMonth(far);
        assertNull(day((int) cell(g, p).getDayCell().getDayNow()));
        View fresh = g.getAdapter().getView(p, null, g);
        // Passing the earlier cell as the view to reuse returns that same view, now showing the
        // far month's day.
        assertTrue(used == g.getAdapter().getView(p, used, g));
        // The reused cell's text colour must equal that of a freshly built cell for the same day,
        // so no colour from the earlier day remains.
        assertEquals(((TextView) fresh.findViewById(R.id.calendar_day_text)).getCurrentTextColor(),
                ((TextView) used.findViewById(R.id.calendar_day_text)).getCurrentTextColor());
        final List<Integer> fills = new ArrayList<>();
        // Records the colour of every circle drawn with a visible paint; a reused cell for a day
        // without a record must draw none.
        used.draw(new android.graphics.Canvas() {
            @Override
            public void drawCircle(float x, float y, float r, android.graphics.Paint paint) {
                if (paint.getAlpha() != 0) fills.add(paint.getColor());
            }
        });
        assertTrue(fills.toString(), fills.isEmpty());
    }

    private static com.ik.ovu.adapters.CalendarAdapter.ViewHolder cell(GridView g, int p) {
        // Builds a fresh cell at position p only to read its ViewHolder tag.
        return (com.ik.ovu.adapters.CalendarAdapter.ViewHolder) g.getAdapter().getView(p, null, g).getTag();
    }

    /** A horizontal drag on the circle: to the left moves on one day, to the right back one. */
    private void drag(StartActivity a, float dx) throws Exception {
        View circle = a.findViewById(R.id.circle_calendar);
        // Touches go to the circle's first child when it has one, otherwise to the circle view.
        View target = ((android.view.ViewGroup) circle).getChildCount() > 0 ? ((android.view.ViewGroup) circle).getChildAt(0) : circle;
        long t = SystemClock.uptimeMillis();
        // Down at x 400, two moves reaching x 400 + dx, then up, 50 ms apart; -300 is a drag to
        // the left, which the circle reads as the next day.
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 400 + dx / 2, 300, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 400 + dx, 300, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 400 + dx, 300, 0));
        // Lets the selection change reach its listeners before the caller asserts.
        settle();
    }

    /** Opens the month calendar, taps day n and closes the calendar. */
    private void select(StartActivity a, int n) throws Exception {
        // Open calendar, tap, close: the day is picked through the UI, as a user would.
        click(a, R.id.base_menu_calendar);
        tapCalendarDay(a, n);
        click(a, R.id.calendar_close);
        settle();
        // Fails here when the tap did not select n.
        assertEquals(n, PeriodHelper.getSelectedDay().dateNow);
    }

    @Test
    public void swipingTheCircleMovesTheSelection() throws Exception {
        StartActivity start = launchStart(setup());
        // One drag left moves from T to T+1, so 8 - 1 = 7 days are left.
        drag(start, -300);
        assertEquals(T + 1, PeriodHelper.getSelectedDay().dateNow);
        assertEquals(day(T + 1).getShortDate().toUpperCase(), text(start, R.id.date_now));
        assertEquals("7 days left", text(start, R.id.days_left));
        // Two drags right go from T+1 back through T to T-1.
        drag(start, 300);
        drag(start, 300);
        assertEquals(T - 1, PeriodHelper.getSelectedDay().dateNow);
        // Past the last item of the cycle (T+7) the selection goes on to T+8, the next cycle.
        for (int k = 0; k < 8; k++) drag(start, -300);
        assertEquals(T + 7, PeriodHelper.getSelectedDay().dateNow);
        drag(start, -300);
        assertEquals(T + 8, PeriodHelper.getSelectedDay().dateNow);
        // The circle is rebuilt for the next cycle, which begins at T+8.
        assertEquals(T + 8, ((CircleCalendarView) start.findViewById(R.id.circle_calendar)).getCalendarData().get(0).getDayNow());
    }

    @Test
    public void monthCalendarPicksADay() throws Exception {
        StartActivity start = launchStart(setup());
        click(start, R.id.base_menu_calendar);
        // While the calendar is open the list and statistic menu items are hidden and the close
        // button is shown.
        assertEquals(View.GONE, start.findViewById(R.id.base_menu_list).getVisibility());
        assertEquals(View.GONE, start.findViewById(R.id.base_menu_statistic).getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.calendar_close).getVisibility());
        // Swipe to the next month: the way back to today is offered on the left.
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager)
                ((android.view.ViewGroup) start.findViewById(R.id.calendar)).getChildAt(0);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        shadowOf(Looper.getMainLooper()).idle();
        // On a later month a button on the left offers the way back to today.
        assertEquals(View.VISIBLE, start.findViewById(R.id.bt_today_l).getVisibility());
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Back on today's month, tapping T-5 selects it and updates the date on the main screen.
        tapCalendarDay(start, T - 5);
        assertEquals(T - 5, PeriodHelper.getSelectedDay().dateNow);
        assertEquals(day(T - 5).getShortDate().toUpperCase(), text(start, R.id.date_now));
        // A past day offers the way back to today on the right.
        assertEquals(View.VISIBLE, start.findViewById(R.id.bt_today_r).getVisibility());
        click(start, R.id.bt_today_r);
        assertEquals(T, PeriodHelper.getSelectedDay().dateNow);
        click(start, R.id.calendar_close);
        // Closing the calendar restores the menu and hides the close button.
        assertEquals(View.VISIBLE, start.findViewById(R.id.base_menu_list).getVisibility());
        assertEquals(View.GONE, start.findViewById(R.id.calendar_close).getVisibility());
    }

    @Test
    public void todayButtonsJumpBackToToday() throws Exception {
        StartActivity start = launchStart(setup());
        drag(start, -300);
        // A later day: bt_today_left (android:onClick="onClickToday") leads back.
        assertEquals(View.VISIBLE, start.findViewById(R.id.bt_today_left).getVisibility());
        click(start, R.id.bt_today_left);
        assertEquals(T, PeriodHelper.getSelectedDay().dateNow);
        // From T one drag right selects T-1.
        drag(start, 300);
        assertEquals(View.VISIBLE, start.findViewById(R.id.bt_today_right).getVisibility());
        click(start, R.id.bt_today_right);
        assertEquals(T, PeriodHelper.getSelectedDay().dateNow);
        assertEquals(day(T).getShortDate().toUpperCase(), text(start, R.id.date_now));
    }

    @Test
    public void addPeriodOnAPastDay() throws Exception {
        StartActivity start = launchStart(setup());
        // A future day is refused.
        drag(start, -300);
        click(start, R.id.period_layout);
        assertEquals(start.getString(R.string.edit_future), ShadowToast.getTextOfLatestToast());
        assertNull(stored(T + 1));

        select(start, T - 3);
        // T-3 is not a period day yet, so the button offers to add one.
        assertEquals(start.getString(R.string.add_period), text(start, R.id.period));
        click(start, R.id.period_layout);
        settle();
        // Period length 5: T-3 .. T+1 become PERIOD rows.
        for (int n = T - 3; n <= T + 1; n++) assertEquals(Days.DayType.PERIOD, stored(n).dayType);
        assertNull(stored(T + 2));
        // The stored setup now records T-3 as the period start the user entered.
        assertEquals(T - 3, PeriodHelper.millisToDays(
                HelperFactory.getHelper().getSetupDAO().getFirstPeriod().lastPeriodUser.getTime()));
        // One recorded period of 5 days: count 1, period round((5 + 5) / 2) = 5, cycle as set up.
        assertEquals(1, SettingsDataHelper.getSharedSettings().getInt("count_period", -1));
        assertEquals(5, SettingsDataHelper.getSharedSettings().getInt("period_len", -1));
        assertEquals(28, SettingsDataHelper.getSharedSettings().getInt("cycle_len", -1));
        // On a recorded period day the button offers removal.
        assertEquals(start.getString(R.string.remove_period), text(start, R.id.period));
        // The cycle now starts on the selected T-3: 28 - 0 = 28 days left.
        assertEquals("28 days left", text(start, R.id.days_left));
    }

    @Test
    public void addPeriodBeforeAnotherMergesThem() throws Exception {
        StartActivity start = launchStart(setup());
        select(start, T - 3);
        click(start, R.id.period_layout);
        settle();
        // T-8 + 5 = T-3 is a period day: the merge dialog; yes marks T-8 .. T-3 (length + 1 days).
        select(start, T - 8);
        click(start, R.id.period_layout);
        Dialog merge = ShadowDialog.getLatestDialog();
        assertTrue(merge.isShowing());
        click(merge, R.id.bt_yes);
        settle();
        // The merged run covers T-8 to T+1: the new T-8 to T-3 and the earlier T-3 to T+1.
        for (int n = T - 8; n <= T + 1; n++) assertEquals(Days.DayType.PERIOD, stored(n).dayType);
        // The day before the new start is untouched.
        assertNull(stored(T - 9));
        // The recorded start moves back to the earlier day, T-8.
        assertEquals(T - 8, PeriodHelper.millisToDays(
                HelperFactory.getHelper().getSetupDAO().getFirstPeriod().lastPeriodUser.getTime()));
    }

    @Test
    public void extendReduceAndRemoveAPeriod() throws Exception {
        StartActivity start = launchStart(setup());
        // Adds a five-day period T-10 to T-6.
        select(start, T - 10);
        click(start, R.id.period_layout);
        settle();
        // T-10 .. T-6 recorded; T-4 has a period day within 4 days before it: extend to T-4.
        select(start, T - 4);
        assertEquals(start.getString(R.string.extend_period), text(start, R.id.period));
        click(start, R.id.period_layout);
        settle();
        // Extending to T-4 also marks T-5, the gap between the run and the selected day.
        assertEquals(Days.DayType.PERIOD, stored(T - 5).dayType);
        assertEquals(Days.DayType.PERIOD, stored(T - 4).dayType);
        // Shorten from T-5: T-5 and T-4 (cycle days 5 and 6 from T-10) become NORMAL.
        select(start, T - 5);
        assertEquals(start.getString(R.string.reduce_period), text(start, R.id.period));
        click(start, R.id.period_layout);
        settle();
        assertEquals(Days.DayType.NORMAL, stored(T - 5).dayType);
        assertEquals(Days.DayType.NORMAL, stored(T - 4).dayType);
        // T-6, the day before the selected T-5, keeps its period mark.
        assertEquals(Days.DayType.PERIOD, stored(T - 6).dayType);
        // Remove from T-10: cycle days 0-4 go back to predicted period days; no recorded period.
        select(start, T - 10);
        assertEquals(start.getString(R.string.remove_period), text(start, R.id.period));
        click(start, R.id.period_layout);
        settle();
        // The five days return to predicted period days, stored as BASE_PERIOD rather than
        // deleted.
        for (int n = T - 10; n <= T - 6; n++) assertEquals(Days.DayType.BASE_PERIOD, stored(n).dayType);
        // With no period left, the stored setup has no user-entered start.
        assertNull(HelperFactory.getHelper().getSetupDAO().getFirstPeriod().lastPeriodUser);
    }

    @Test
    public void pregnancyPanel() throws Exception {
        SetupCycle setup = setup();
        setup.pregnancyMode = true;
        // Conceived 16 days back and due in 10, each at 12:00 UTC.
        setup.pregnancyDate = new Date((T - 16) * DAY + 12 * 3600000L);
        setup.childbirthDate = new Date((T + 10) * DAY + 12 * 3600000L);
        StartActivity start = launchStart(setup);
        // 16 days: 2 weeks and 16 % 7 + 1 = 3 days; birth in 10 days.
        assertEquals(View.GONE, start.findViewById(R.id.circle_calendar).getVisibility());
        assertEquals(View.GONE, start.findViewById(R.id.days_left).getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.circle_pregnancy).getVisibility());
        assertEquals("2 weeks", text(start, R.id.weeks_pregnancy));
        assertEquals("and 3 days", text(start, R.id.days_pregnancy));
        assertEquals("10 days", text(start, R.id.days_to_baby));
        assertEquals(start.getString(R.string.to_baby), text(start, R.id.to_baby_text));

        // Runs once with the due date on today and once three days past it.
        for (int[] c : new int[][]{{0}, {-3}}) {
            setup.childbirthDate = new Date((T + c[0]) * DAY + 12 * 3600000L);
            // The changed due date is written to the stored setup row before Start is rebuilt.
            HelperFactory.getHelper().getSetupDAO().update(setup);
            // PeriodHelper keeps the setup in statics; clearing it makes the new Start read the
            // updated row.
            PeriodHelper.resetSetup();
            // A fresh Start is built directly from an intent, without going through the launcher
            // again.
            start = build(new Intent(app, StartActivity.class));
            if (c[0] == 0) {
                // On the due date itself the count is replaced by a text and the text under it is
                // hidden.
                assertEquals(start.getString(R.string.birth_date_today), text(start, R.id.days_to_baby));
                assertEquals(View.GONE, start.findViewById(R.id.to_baby_text).getVisibility());
            } else {
                // Three days past the due date the panel shows the 3 days together with the delay
                // text.
                assertEquals("3 days", text(start, R.id.days_to_baby));
                assertEquals(start.getString(R.string.birth_date_delay), text(start, R.id.to_baby_text));
            }
        }
    }
}
