/*
 * Drives the settings screen end to end under Robolectric. launchStart stores a setup in the
 * database and builds each started activity in turn until it reaches StartActivity. openSettings
 * then taps the settings button and builds the screen it starts. Every tap goes through click,
 * which calls settle so the app's AsyncTasks and main-looper work finish before the asserts read
 * the stored SetupCycle, the "settings" preferences or on-screen text. Each activity that build
 * creates is kept in two static collections, which tearDown uses to unregister it from the bus
 * before restoring the default locale; SettingsRulesTest reuses all of these static helpers.
 */
package com.ik.ovu;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.SparseArray;
import android.support.v4.app.ListFragment;
import android.util.TypedValue;
import android.widget.ListView;
import android.widget.TextView;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import com.ik.ovu.views.NumberPicker;
import java.util.Calendar;

import com.ik.ovu.activities.SettingsActivity;
import com.ik.ovu.activities.StartActivity;
import com.ik.ovu.database.HelperFactory;
import com.ik.ovu.objects.Days;
import com.ik.ovu.objects.SetupCycle;
import com.ik.ovu.settings.SettingsDataHelper;
import com.ik.ovu.utils.BusProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings jobs, from the main screen's settings button: language, colour scheme, units,
 * cycle, period, contraception, pregnancy, forecast and averages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPeriodTracker.class)
public class SettingsJobsTest {

    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    static final long DAY = 86400000L;
    /**
     * Every activity made by build, so tearDown can unregister it from the bus.
     */
    static final List<Object> registered = new ArrayList<>();
    /**
     * Controller of each built activity, so a test can later drive its lifecycle, as the language
     * test does with pause and resume.
     */
    static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
    /**
     * Default locale captured when the class loads. The language job switches it to Russian, and
     * tearDown puts it back.
     */
    private static final Locale LOCALE = Locale.getDefault();

    /** Start and Welcome stay on the process-wide bus (never unregistered); drop this test's ones. */
    @After
    public void tearDown() {
        // The catch lets the loop continue when unregister throws for one object, so the remaining
        // activities are still dropped.
        for (Object o : registered) {
            try {
                BusProvider.getInstance().unregister(o);
            } catch (IllegalArgumentException ignored) {
            }
        }
        registered.clear();
        controllers.clear();
        Locale.setDefault(LOCALE);
    }

    // ---- shared helpers (also used by PinJobsTest and SettingsRulesTest) ----

    /** Runs the main looper until the app's AsyncTasks (serial executor) have finished. */
    static void settle() throws Exception {
        // Each round queues a latch task on the serial executor, which runs only after the tasks
        // queued before it. Meanwhile the main looper is idled, so results that those tasks post
        // are handled. Three rounds also cover tasks started by those results, up to that depth.
        for (int round = 0; round < 3; round++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            // A 20-second limit ends the wait if a task never finishes, instead of hanging the
            // test.
            long end = System.currentTimeMillis() + 20000;
            while (!done.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end)
                shadowOf(Looper.getMainLooper()).idle();
            // Runs whatever the last finished task posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Resolves the activity class from the intent's component name, so it works both for the
     * launcher intent and for intents read from getNextStartedActivity. The intent must name a
     * component, otherwise getComponent returns null and this line throws. setup drives the
     * activity through create, start and resume.
     */
    @SuppressWarnings("unchecked")
    static <A extends Activity> A build(Intent intent) throws Exception {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        // Unchecked cast: the caller's target type must match the activity actually started,
        // otherwise a ClassCastException is thrown at the assignment.
        A a = (A) c.get();
        registered.add(a);
        controllers.put(a, c);
        settle();
        return a;
    }

    /**
     * A setup stored by the first-run setup (last period 10 days ago, cycle 28 ± 3, period 5) with
     * the given PIN and address, the PIN lock on when a PIN is given; then the launcher, which
     * leads through Welcome to Start.
     */
    static StartActivity launchStart(String pin, String email) throws Exception {
        PeriodHelper.resetSetup();
        // Clears PeriodHelper's static day state by reflection. Fields typed SparseArray get a new
        // empty array, and any other field in the list is cast to Vector and cleared, so each
        // non-SparseArray name must hold a Vector.
        for (String name : new String[]{"sparseArray", "period", "LISTENERS", "LISTENERS_PERIOD"}) {
            Field f = PeriodHelper.class.getDeclaredField(name);
            f.setAccessible(true);
            if (f.getType() == SparseArray.class) f.set(null, new SparseArray<Days>());
            else ((Vector<?>) f.get(null)).clear();
        }
        // Resets counters and the social flag on the app singleton, so values from an earlier test
        // do not carry over.
        PeriodTracker.getInstance().resetCounters();
        PeriodTracker.setIsSocialChange(false);
        Application app = RuntimeEnvironment.getApplication();
        SetupCycle setup = new SetupCycle();
        // 10 × 86,400,000 ms before now, which places the last period start ten days ago.
        setup.lastPeriodStart = new Date(System.currentTimeMillis() - 10 * DAY);
        setup.cycleLength = 28;
        setup.cycleFault = 3;
        setup.periodLength = 5;
        setup.pin = pin;
        setup.email = email;
        HelperFactory.getHelper().getSetupDAO().createIfNotExists(setup);
        // With an empty PIN the lock setting stays unset.
        if (!pin.isEmpty()) SettingsDataHelper.saveSettingsData("pin", 1);
        // Both offer flags go into the default preferences before the launch, so the launch
        // already reads them.
        app.getSharedPreferences(app.getPackageName(), 0).edit()
                .putBoolean("no_longer_offer", true).putBoolean("no_offer_account", true).commit();
        // Launcher first, then the activity it starts, then the one that activity starts; each
        // next intent is taken from the application's shadow.
        build(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        build(shadowOf(app).getNextStartedActivity());
        return build(shadowOf(app).getNextStartedActivity());
    }

    /** The settings button of the main screen. */
    static SettingsActivity openSettings(StartActivity start) throws Exception {
        // The settings screen is the next activity started from start after the tap.
        click(start, R.id.base_menu_settings);
        return build(shadowOf(start).getNextStartedActivity());
    }

    static SetupCycle storedSetup() throws Exception {
        // Reads the stored setup back from the database, so assertions check what was saved rather
        // than what is shown.
        return HelperFactory.getHelper().getSetupDAO().getFirstPeriod();
    }

    static int setting(String key) {
        // Reads the "settings" preferences file; -1 means the key was never written, which keeps
        // it apart from a stored 0.
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).getInt(key, -1);
    }

    static void click(Activity a, int id) throws Exception {
        // performClick returns true only when a click listener ran, so a view without a listener
        // fails the test right here.
        assertTrue(a.findViewById(id).performClick());
        settle();
    }

    static void click(Dialog d, int id) throws Exception {
        assertTrue(d.findViewById(id).performClick());
        settle();
    }

    static Dialog dialog() {
        // The dialog shown most recently anywhere in the app, so it must be called right after the
        // tap that opens it.
        return ShadowDialog.getLatestDialog();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    // ---- jobs ----

    @Test
    public void languageRestartsScreensInIt() throws Exception {
        StartActivity start = launchStart("", "");
        SettingsActivity settings = openSettings(start);
        click(settings, R.id.foreground_Language);
        ListView list = ((ListFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentLayout)).getListView();
        // Row 1 of the language list; the test expects setting 1 and the default locale language
        // "ru".
        list.performItemClick(null, 1, 1); // Русский
        settle();
        assertEquals(1, setting("Language"));
        assertEquals("ru", Locale.getDefault().getLanguage());

        // Going back finishes this screen and starts a new settings screen, which shows texts in
        // the new language.
        settings.onBackPressed();
        settle();
        assertTrue(settings.isFinishing());
        SettingsActivity again = build(shadowOf(settings).getNextStartedActivity());
        assertEquals("Русский", text(again, R.id.settingsLanguage_value));
        assertEquals("5 дней", text(again, R.id.settingsPeriod_length_value)); // Russian plural of 5

        // Pausing and resuming the main screen makes it notice the language change: it finishes
        // and starts a new StartActivity.
        controllers.get(start).pause().resume();
        settle();
        assertTrue(start.isFinishing());
        assertEquals(StartActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void colourSchemeRestartsInTheme() throws Exception {
        SettingsActivity settings = openSettings(launchStart("", ""));
        click(settings, R.id.foreground_color_scheme);
        // The blue option stores colour scheme 1 and finishes the screen, so the new instance
        // picks up the theme.
        click(dialog(), R.id.rb_blue);
        assertEquals(1, setting("color_scheme"));
        assertTrue(settings.isFinishing());
        SettingsActivity again = build(shadowOf(settings).getNextStartedActivity());
        TypedValue value = new TypedValue();
        // With resolveRefs true, resourceId is the colour resource the theme assigns to
        // primaryColor.
        again.getTheme().resolveAttribute(R.attr.primaryColor, value, true);
        assertEquals(R.color.primary_color_blue, value.resourceId);
    }

    @Test
    public void unitsImperial() throws Exception {
        SettingsActivity settings = openSettings(launchStart("", ""));
        click(settings, R.id.foreground_Units);
        // The imperial option stores units as 1 and updates the row's value text.
        click(dialog(), R.id.foreground_imperial);
        assertEquals(1, setting("units"));
        assertEquals(str(R.string.imperial), text(settings, R.id.settingsUnits_value));
    }

    @Test
    public void cycleLengthAndVariation() throws Exception {
        SettingsActivity settings = openSettings(launchStart("", ""));
        click(settings, R.id.foreground_Cycle);
        Dialog cycle = dialog();
        ((NumberPicker) cycle.findViewById(R.id.numberPicker_cycle)).setValue(30);
        ((NumberPicker) cycle.findViewById(R.id.numberPicker1_cyleFall)).setValue(4);
        // Add closes the dialog after saving, and the variation is saved both in the SetupCycle
        // and in the cycle_fault preference.
        click(cycle, R.id.cycle_add);
        assertFalse(cycle.isShowing());
        assertEquals(30, storedSetup().cycleLength);
        assertEquals(4, storedSetup().cycleFault);
        assertEquals(4, setting("cycle_fault"));
        // The row shows "<length> <fault text> <variation> <days text>", here "30 … 4 …".
        assertEquals("30 " + str(R.string.fault) + " 4 " + str(R.string.days),
                text(settings, R.id.settingsCycle_length_value));
    }

    @Test
    public void periodLength() throws Exception {
        SettingsActivity settings = openSettings(launchStart("", ""));
        click(settings, R.id.foreground_Periodl);
        Dialog period = dialog();
        ((NumberPicker) period.findViewById(R.id.numberPickerPeriod)).setValue(7);
        // The picked length is stored and shown as "7 <days text>".
        click(period, R.id.picker_add);
        assertEquals(7, storedSetup().periodLength);
        assertEquals("7 " + str(R.string.days), text(settings, R.id.settingsPeriod_length_value));
    }

    @Test
    public void contraceptionOnMethodOff() throws Exception {
        SettingsActivity settings = openSettings(launchStart("", ""));
        // The switch stores 1, choosing the ring stores 2, and tapping the row afterwards stores
        // 0, which turns contraception off.
        click(settings, R.id.sw_hormonal_contraception);
        assertEquals(1, storedSetup().hormonalContraception);
        click(settings, R.id.foreground_contaception_method);
        click(dialog(), R.id.foreground_ring);
        assertEquals(2, storedSetup().hormonalContraception);
        assertEquals(str(R.string.ring), text(settings, R.id.settingsContaception_method_value));
        click(settings, R.id.foreground_Hormonal_conraception);
        assertEquals(0, storedSetup().hormonalContraception);
    }

    @Test
    public void pregnancyModeAndStartDate() throws Exception {
        StartActivity start = launchStart("", "");
        SettingsActivity settings = openSettings(start);
        // Turning pregnancy on sets the start to today and childbirth nine months later. Both are
        // compared in whole days through millisToDays, so the time of day does not matter.
        click(settings, R.id.sw_pregancy);
        SetupCycle setup = storedSetup();
        assertTrue(setup.pregnancyMode);
        assertEquals(PeriodHelper.millisToDays(Calendar.getInstance()), PeriodHelper.millisToDays(setup.pregnancyDate.getTime()));
        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.MONTH, 9);
        assertEquals(PeriodHelper.millisToDays(birth), PeriodHelper.millisToDays(setup.childbirthDate.getTime()));

        Calendar began = Calendar.getInstance();
        began.add(Calendar.DAY_OF_MONTH, -30);
        // A start picked 30 days back replaces the default of today.
        pickDate(settings, R.id.foreground_start_pregnancy, began);
        assertEquals(PeriodHelper.millisToDays(began), PeriodHelper.millisToDays(storedSetup().pregnancyDate.getTime()));

        // Tapping the row turns pregnancy mode off and clears both dates.
        click(settings, R.id.foreground_Pregancy);
        assertFalse(storedSetup().pregnancyMode);
        assertNull(storedSetup().pregnancyDate);
        assertNull(storedSetup().childbirthDate);
    }

    /** Taps a date row and answers its date picker with the given day. */
    static void pickDate(SettingsActivity settings, int row, Calendar day) throws Exception {
        click(settings, row);
        // The picker belongs to a DialogFragment tagged "datePicker". updateDate takes a
        // zero-based month, like Calendar.MONTH, so the values pass straight through. The positive
        // button delivers the date to the app.
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("datePicker")).getDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        assertTrue(picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        settle();
    }

    @Test
    public void forecastAndAverages() throws Exception {
        SettingsActivity settings = openSettings(launchStart("", ""));
        // The average switch stores 1. Tapping the forecast row then turns forecast off and sets
        // average back to 0, and the forecast switch turns forecast on again.
        click(settings, R.id.sw_average);
        assertEquals(1, setting("average"));
        click(settings, R.id.foreground_Forecast);
        assertEquals(0, setting("forecast"));
        assertEquals(0, setting("average"));
        click(settings, R.id.sw_forecast);
        assertEquals(1, setting("forecast"));
    }
}
