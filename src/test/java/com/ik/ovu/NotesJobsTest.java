/*
 * Drives the main screen's notes grid the way a user does, under Robolectric. Each test stores a
 * setup with storeSetup, starts StartActivity, taps a tile and clicks buttons in the dialog it
 * opens. It then checks both the Days row stored for the selected day and the text or icon the
 * tile shows. The static helpers here are also used by NotesRulesTest. The order matters:
 * storeSetup resets PeriodHelper's static state before the setup row is written, and the activity
 * is started only after that.
 */
package com.ik.ovu;

import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.ik.ovu.activities.StartActivity;
import com.ik.ovu.adapters.NoteAdapter;
import com.ik.ovu.database.HelperFactory;
import com.ik.ovu.objects.Days;
import com.ik.ovu.objects.NoteItem;
import com.ik.ovu.objects.SetupCycle;
import com.ik.ovu.widget.WidgetNotesProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.ik.ovu.adapters.CalendarAdapter;
import com.ik.ovu.dialogs.InfoDialog;
import com.ik.ovu.objects.Symptoms;
import com.ik.ovu.settings.SettingsDataHelper;

import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The notes jobs as a user does them: the main screen's notes grid for the selected day, its
 * dialogs, and the notes widget's tap on a cold start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPeriodTracker.class)
public class NotesJobsTest {

    /** A setup stored the way SetupCycleFragment stores it, in a fresh process. */
    static SetupCycle storeSetup(int contraception, int lastPeriodDaysAgo) throws Exception {
        // PeriodHelper's statics are cleared first so that a day map or selection left by an
        // earlier activity in this JVM cannot mix with the setup stored below.
        freshProcess();
        SetupCycle s = new SetupCycle();
        // noon of the date lastPeriodDaysAgo before the app's today
        s.lastPeriodStart = new Date(PeriodHelper.daysToMillis(todayKey() - lastPeriodDaysAgo) + 43200000L);
        s.cycleLength = 28;
        s.cycleFault = 2;
        s.periodLength = 5;
        // 0 means no method. The tests use 1 for pills, 2 for the ring and 3 for the patch, and
        // each value brings its own tile behaviour.
        s.hormonalContraception = contraception;
        HelperFactory.getHelper().getSetupDAO().createIfNotExists(s);
        // Both flags are written with commit, so they are in the app's preference file before any
        // activity is started.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.ik.ovu", Context.MODE_PRIVATE).edit()
                .putBoolean("no_longer_offer", true).putBoolean("no_offer_account", true).commit();
        return s;
    }

    /** What a new process starts with: PeriodHelper's static state as at class load. */
    static void freshProcess() throws Exception {
        // Each name listed is a static collection, emptied in place through reflection.
        for (String f : new String[]{"LISTENERS", "LISTENERS_PERIOD", "period"})
            ((Collection<?>) field(f).get(null)).clear();
        field("sparseArray").set(null, new SparseArray<Days>());
        field("selectedDayPosition").setInt(null, -1);
        field("selectedDayOfPeriod").setInt(null, -1);
        PeriodHelper.resetSetup();
    }

    static Field field(String name) throws Exception {
        // setAccessible lets the tests reach PeriodHelper's private statics. get(null) and
        // set(null, ...) work because the fields are static.
        Field f = PeriodHelper.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Starts StartActivity with the intent and waits for its init task. */
    static StartActivity start(Intent intent) throws Exception {
        return start(Robolectric.buildActivity(StartActivity.class, intent));
    }

    static StartActivity start(ActivityController<StartActivity> c) throws Exception {
        // setup() runs the activity through create, start and resume. The grid's adapter is set
        // only when the init task has finished, so the loop below waits for it.
        StartActivity a = c.setup().get();
        GridView grid = a.findViewById(R.id.notes_grid_view);
        // Polls at most 500 times with a 10 ms sleep, about five seconds. It idles the main looper
        // each round so that work posted back to it is run. The assertion below fails the test if
        // the adapter never appears.
        for (int i = 0; i < 500 && grid.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs whatever the adapter's arrival posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(grid.getAdapter());
        return a;
    }

    static int tile(StartActivity a, NoteItem.NoteType type) {
        List<NoteItem> items = ((NoteAdapter) ((GridView) a.findViewById(R.id.notes_grid_view)).getAdapter()).getItemsList();
        // Returns the tile's position in the adapter's list, or -1 when the grid holds no tile of
        // that type, as for mucus on a period day.
        for (int i = 0; i < items.size(); i++) if (items.get(i).type == type) return i;
        return -1;
    }

    static Dialog tap(StartActivity a, NoteItem.NoteType type) {
        GridView grid = a.findViewById(R.id.notes_grid_view);
        int p = tile(a, type);
        // The click goes through the grid's item-click listener with a null view, so the handler
        // gets only the position and id.
        grid.performItemClick(null, p, p);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the newest dialog shown so far. When a tap opens nothing, that is an earlier
        // dialog, so futureDayIsReadOnly counts the shown dialogs instead.
        return ShadowDialog.getLatestDialog();
    }

    static String tileValue(StartActivity a, NoteItem.NoteType type) {
        GridView grid = a.findViewById(R.id.notes_grid_view);
        // The adapter builds a fresh view with no recycled view. The text read from it follows the
        // adapter's current items, not what the screen last drew.
        View v = grid.getAdapter().getView(tile(a, type), null, grid);
        return ((TextView) v.findViewById(R.id.tv_note_value)).getText().toString();
    }

    static Days stored() throws Exception {
        // Reads the row keyed by the selected day's number straight from the database. It is null
        // when nothing was written for that day.
        return HelperFactory.getHelper().getDaysDAO().getDay(PeriodHelper.getSelectedDay().dateNow);
    }

    static void click(Dialog d, int id) {
        // Idling after the click runs posted work, such as the dialog closing and the grid
        // refreshing, before the caller checks.
        d.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static StartActivity startMain() throws Exception {
        return start(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
    }

    @Test
    public void pillsTapTogglesTheDay() throws Exception {
        // With contraception 1 the tile toggles on each tap with no dialog: the first tap marks
        // the pill taken, the second clears it.
        storeSetup(1, 10);
        StartActivity a = startMain();
        tap(a, NoteItem.NoteType.CONTRACEPTION);
        assertEquals(Days.ContraceptionType.PILLS_TACKED, stored().contraception);
        // Marking the pill also sets the repeat-count setting to 0.
        assertEquals(0, SettingsDataHelper.getData("notify_contraception_repeat_count")); // default 1
        assertEquals("Pill taken", tileValue(a, NoteItem.NoteType.CONTRACEPTION));
        tap(a, NoteItem.NoteType.CONTRACEPTION);
        assertEquals(Days.ContraceptionType.NONE, stored().contraception);
        assertEquals("", tileValue(a, NoteItem.NoteType.CONTRACEPTION));
    }

    @Test
    public void ringAndPatchThroughTheirDialogs() throws Exception {
        storeSetup(2, 10);
        StartActivity a = startMain();
        // The ring tile opens a dialog; click presses ring_add in the dialog that tap returned.
        click(tap(a, NoteItem.NoteType.CONTRACEPTION), R.id.ring_add);
        assertEquals(Days.ContraceptionType.RING_ADD, stored().contraception);
        assertEquals(0, SettingsDataHelper.getData("notify_contraception_repeat_count"));
        assertEquals(R.drawable.status_icon_contraceptive_ring_added, item(a, NoteItem.NoteType.CONTRACEPTION).img);

        // Deletes every setup row, so the patch setup stored next is the only one the new start
        // reads.
        HelperFactory.getHelper().getSetupDAO().deleteBuilder().delete();
        storeSetup(3, 10);
        a = startMain();
        click(tap(a, NoteItem.NoteType.CONTRACEPTION), R.id.patch_replace);
        assertEquals(Days.ContraceptionType.PATCH_REPLACE, stored().contraception);
        assertEquals(a.getString(R.string.patch_replace), tileValue(a, NoteItem.NoteType.CONTRACEPTION));
        // patch_clear sets the day back to NONE, and the tile falls back to the plain patch icon.
        click(tap(a, NoteItem.NoteType.CONTRACEPTION), R.id.patch_clear);
        assertEquals(Days.ContraceptionType.NONE, stored().contraception);
        assertEquals(R.drawable.btn_patch, item(a, NoteItem.NoteType.CONTRACEPTION).img);
    }

    @Test
    public void flowMucusAndSexFromTheirTiles() throws Exception {
        storeSetup(0, 10);
        StartActivity a = startMain();
        // Three dialogs in turn on the same day all write into one Days row, which is read once
        // below.
        click(tap(a, NoteItem.NoteType.FLOW), R.id.flow_moderate);
        click(tap(a, NoteItem.NoteType.MUCUS), R.id.mucus_watery);
        click(tap(a, NoteItem.NoteType.SEX), R.id.sex_protected);
        Days d = stored();
        assertEquals(Days.FlowType.MODERATE, d.flow);
        assertEquals(Days.MucusType.WATERY, d.mucus);
        assertEquals(Days.SexType.PROTECTED, d.sex);
        assertEquals("Moderate", tileValue(a, NoteItem.NoteType.FLOW));
        assertEquals(a.getString(R.string.mucus_watery), tileValue(a, NoteItem.NoteType.MUCUS));
        assertEquals(a.getString(R.string.sex_protected), tileValue(a, NoteItem.NoteType.SEX));
    }

    @Test
    public void moodAddAndClear() throws Exception {
        storeSetup(0, 10);
        StartActivity a = startMain();
        Dialog d = tap(a, NoteItem.NoteType.MOOD);
        // Mood buttons toggle while the dialog is open and are saved only by mood_add. Angry is
        // clicked twice to check that a second click unticks it.
        click(d, R.id.mood_happy);
        click(d, R.id.mood_sad);
        click(d, R.id.mood_angry);
        click(d, R.id.mood_angry); // unticked again
        click(d, R.id.mood_add);
        Days day = stored();
        assertTrue(day.mood.happy && day.mood.sad);
        assertFalse(day.mood.angry || day.mood.bored || day.mood.depressed || day.mood.emotional || day.mood.normal);
        // The tile joins the chosen moods with a comma and a space, here in the order happy, sad.
        assertEquals(a.getString(R.string.mood_happy) + ", " + a.getString(R.string.mood_sad), tileValue(a, NoteItem.NoteType.MOOD));
        click(tap(a, NoteItem.NoteType.MOOD), R.id.mood_clear);
        assertTrue(stored().mood.isEmpty());
        assertEquals("", tileValue(a, NoteItem.NoteType.MOOD));
    }

    @Test
    public void eightSymptomsWithTheirLevels() throws Exception {
        storeSetup(0, 10);
        StartActivity a = startMain();
        Dialog d = tap(a, NoteItem.NoteType.SYMPTOMS);
        // Each id names a symptom and a level. The assertion below shows _max stored as 3, _middle
        // as 2 and _min as 1.
        for (int id : new int[]{R.id.acne_max, R.id.cramps_middle, R.id.headaches_min, R.id.backaches_max,
                R.id.bloating_middle, R.id.bodyaches_min, R.id.nausea_max, R.id.neckaches_middle})
            click(d, id);
        click(d, R.id.symptoms_add);
        Symptoms s = stored().symptoms;
        assertArrayEquals(new int[]{3, 2, 1, 3, 2, 1, 3, 2},
                new int[]{s.acne, s.cramps, s.headaches, s.backaches, s.bloating, s.bodyaches, s.nausea, s.neckaches});
        // Only the start of the tile text is checked: acne, then cramps.
        assertTrue(tileValue(a, NoteItem.NoteType.SYMPTOMS).startsWith(a.getString(R.string.acne) + ", " + a.getString(R.string.cramps)));
        d = tap(a, NoteItem.NoteType.SYMPTOMS);
        click(d, R.id.symptoms_clear);
        assertTrue(stored().symptoms.isEmpty());
        assertEquals("", tileValue(a, NoteItem.NoteType.SYMPTOMS));
    }

    @Test
    public void noteAddDoneKeyAndClear() throws Exception {
        storeSetup(0, 10);
        StartActivity a = startMain();
        Dialog d = tap(a, NoteItem.NoteType.NOTES);
        ((EditText) d.findViewById(R.id.note_text)).setText("headache at noon");
        click(d, R.id.note_add);
        assertEquals("headache at noon", stored().note);
        assertEquals("headache at noon", tileValue(a, NoteItem.NoteType.NOTES));
        d = tap(a, NoteItem.NoteType.NOTES);
        EditText e = d.findViewById(R.id.note_text);
        e.setText("slept well");
        // The keyboard's done action saves the new text just as note_add does, once the looper has
        // idled.
        e.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("slept well", stored().note);
        click(tap(a, NoteItem.NoteType.NOTES), R.id.note_clear);
        assertEquals("", stored().note);
        assertEquals("", tileValue(a, NoteItem.NoteType.NOTES));
    }

    @Test
    public void temperatureInFahrenheitIsStoredInCelsius() throws Exception {
        storeSetup(0, 10);
        // units 1 switches the dialog and the tile to Fahrenheit, while the stored value stays in
        // Celsius.
        SettingsDataHelper.saveSettingsData("units", 1);
        StartActivity a = startMain();
        Dialog d = tap(a, NoteItem.NoteType.TEMPERATURE);
        ((NumberPicker) d.findViewById(R.id.numberPicker)).setValue(6);  // 104, 103, ..., 98 is the 7th
        ((NumberPicker) d.findViewById(R.id.numberPicker1)).setValue(3); // 9, 8, 7, 6
        click(d, R.id.temperature_add);
        assertEquals(37.0, stored().temperature, 1e-9); // (98.6 - 32) / 1.8
        assertEquals("98.6\u00b0", tileValue(a, NoteItem.NoteType.TEMPERATURE));
        click(tap(a, NoteItem.NoteType.TEMPERATURE), R.id.temperature_clear);
        assertEquals(0.0, stored().temperature, 0);
        assertEquals("", tileValue(a, NoteItem.NoteType.TEMPERATURE));
    }

    @Test
    public void temperatureRiseOnTodayShowsTheOvulationHint() throws Exception {
        storeSetup(0, 10);
        SettingsDataHelper.saveSettingsData("notify_ovulation", 1);
        // With 36.4 yesterday, today's 36.9 is a rise of 0.5, enough to bring up the hint once
        // ovulation reminders are on.
        Days yesterday = new Days();
        yesterday.dateNow = todayKey() - 1;
        yesterday.temperature = 36.4;
        HelperFactory.getHelper().getDaysDAO().createOrUpdate(yesterday);
        StartActivity a = startMain();
        Dialog d = tap(a, NoteItem.NoteType.TEMPERATURE);
        ((NumberPicker) d.findViewById(R.id.numberPicker)).setValue(4);  // 40, 39, 38, 37, 36
        ((NumberPicker) d.findViewById(R.id.numberPicker1)).setValue(0); // 9
        click(d, R.id.temperature_add);
        assertEquals(36.9, stored().temperature, 1e-9);
        // The newest dialog after saving is the hint, an InfoDialog whose text is checked.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof InfoDialog);
        assertEquals(a.getString(R.string.notify_ovulation_temperature),
                ((TextView) info.findViewById(R.id.info_text)).getText().toString());
    }

    @Test
    public void futureDayIsReadOnly() throws Exception {
        storeSetup(0, 10);
        StartActivity a = startMain();
        // Opens the month calendar from the bottom menu, so the day is picked as a user picks it.
        a.findViewById(R.id.base_menu_calendar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pickInMonthCalendar(a, todayKey() + 1));
        assertEquals(todayKey() + 1, PeriodHelper.getSelectedDay().dateNow);
        // Dialogs are counted before the tap, because getLatestDialog would still return an
        // earlier one.
        int dialogs = ShadowDialog.getShownDialogs().size();
        tap(a, NoteItem.NoteType.FLOW);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // Instead of a dialog, a future day gives the edit_future toast.
        assertEquals(a.getString(R.string.edit_future), ShadowToast.getTextOfLatestToast());
        assertNull(stored());
    }

    /** Taps the month calendar's cell of that day, as the user does. */
    static boolean pickInMonthCalendar(StartActivity a, int day) {
        // The calendar can hold several GridViews, and all of them are searched.
        List<View> grids = new ArrayList<>();
        collectGrids(a.findViewById(R.id.calendar), grids);
        for (View g : grids) {
            GridView grid = (GridView) g;
            for (int p = 0; p < grid.getAdapter().getCount(); p++) {
                // Each cell is built by the adapter, and its ViewHolder tag gives the day number
                // it shows. The first cell that matches is clicked.
                View cell = grid.getAdapter().getView(p, null, grid);
                if (((CalendarAdapter.ViewHolder) cell.getTag()).getDayCell().getDayNow() == day) {
                    grid.performItemClick(cell, p, p);
                    shadowOf(Looper.getMainLooper()).idle();
                    return true;
                }
            }
        }
        // Returns false when no grid shows that day.
        return false;
    }

    static void collectGrids(View v, List<View> out) {
        // Recursion stops at a GridView, so grids inside another grid's cells are never collected.
        if (v instanceof GridView) out.add(v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectGrids(((ViewGroup) v).getChildAt(i), out);
    }

    static int todayKey() {
        // Today's key comes from PeriodHelper's UTC today, the same kind of day number used as a
        // Days key.
        return PeriodHelper.millisToDays(PeriodHelper.getTodayUTC());
    }

    static NoteItem item(StartActivity a, NoteItem.NoteType type) {
        return (NoteItem) ((GridView) a.findViewById(R.id.notes_grid_view)).getAdapter().getItem(tile(a, type));
    }

    @Test
    public void notesWidgetTapOnColdStartOpensThatNote() throws Exception {
        storeSetup(0, 10);
        Application app = RuntimeEnvironment.getApplication();
        // Creates a notes widget through the shadow widget manager and gets its inflated view, so
        // the flow button can be clicked as on a home screen.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetNotesProvider.class, R.layout.widget_notes_layout);
        View w = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        w.findViewById(R.id.wg_flow).performClick();
        // The intent is captured rather than launched. Its action and extra carry the request to
        // open the flow note.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetNotesProvider.APPWIDGET_OPEN_NOTE, sent.getAction());
        assertEquals(WidgetNotesProvider.NOTE_FLOW, sent.getStringExtra(WidgetNotesProvider.NOTE_TYPE));
        // Clearing PeriodHelper's statics between the widget tap and the start makes this a cold
        // start. The activity must rebuild the map and still open the flow dialog for today.
        freshProcess();
        StartActivity a = start(sent);
        assertEquals(todayKey(), PeriodHelper.getSelectedDay().dateNow);
        // The flow dialog is already open after the start; no tile is tapped.
        click(ShadowDialog.getLatestDialog(), R.id.flow_slightly);
        assertEquals(Days.FlowType.SLIGHTLY, stored().flow);
        assertEquals(a.getString(R.string.flow_slightly), tileValue(a, NoteItem.NoteType.FLOW));
    }
}
