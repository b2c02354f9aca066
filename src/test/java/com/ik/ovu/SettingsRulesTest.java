/*
 * Checks the validity rules behind the settings jobs, using SettingsJobsTest's static helpers to
 * launch the app, open settings, tap and read the stored values back. Each case first tries an
 * invalid value and expects a toast, with the stored data left unchanged; it then tries a valid
 * value and expects it to be kept. tearDown works through a throwaway SettingsJobsTest instance,
 * because the built activities and controllers are held in that class's static collections.
 */
package com.ik.ovu;

import android.app.Dialog;
import android.widget.Switch;

import com.ik.ovu.activities.SettingsActivity;
import com.ik.ovu.views.NumberPicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static com.ik.ovu.SettingsJobsTest.click;
import static com.ik.ovu.SettingsJobsTest.dialog;
import static com.ik.ovu.SettingsJobsTest.launchStart;
import static com.ik.ovu.SettingsJobsTest.openSettings;
import static com.ik.ovu.SettingsJobsTest.pickDate;
import static com.ik.ovu.SettingsJobsTest.setting;
import static com.ik.ovu.SettingsJobsTest.storedSetup;
import static com.ik.ovu.SettingsJobsTest.str;
import static com.ik.ovu.SettingsJobsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the settings jobs rest on: a valid cycle, valid pregnancy dates, averages only with
 * the forecast on. The stored setup starts as cycle 28 ± 3.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPeriodTracker.class)
public class SettingsRulesTest {

    @After
    public void tearDown() {
        // Unregisters this test's activities and restores the locale, using the lists that
        // SettingsJobsTest's build filled.
        new SettingsJobsTest().tearDown();
    }

    /** Sets the cycle dialog to days ± fault and taps add. */
    private static void tryCycle(Dialog cycle, int days, int fault) throws Exception {
        // Clearing earlier toasts means that a later toast check or zero-count check sees only
        // this attempt.
        ShadowToast.reset();
        ((NumberPicker) cycle.findViewById(R.id.numberPicker_cycle)).setValue(days);
        ((NumberPicker) cycle.findViewById(R.id.numberPicker1_cyleFall)).setValue(fault);
        click(cycle, R.id.cycle_add);
    }

    @Test
    public void cycleNeedsAFertileWindow() throws Exception {
        SettingsActivity settings = openSettings(launchStart("", ""));
        click(settings, R.id.foreground_Cycle);
        Dialog cycle = dialog();
        // valid when days - fault - 18 > 0 and days + fault - 11 > 0
        tryCycle(cycle, 21, 3); // 21 - 3 - 18 = 0: refused
        // 21 − 3 − 18 = 0, which is not above 0, so the value is refused with the avg_cycle_failed
        // toast.
        assertEquals(str(R.string.avg_cycle_failed), toast());
        tryCycle(cycle, 27, 9); // 27 - 9 - 18 = 0: refused
        assertEquals(str(R.string.avg_cycle_failed), toast());
        // A refused value keeps the dialog open and leaves the stored 28 ± 3 untouched.
        assertTrue(cycle.isShowing());
        assertEquals(28, storedSetup().cycleLength);
        assertEquals(3, storedSetup().cycleFault);

        tryCycle(cycle, 28, 9); // 28 - 9 - 18 = 1, 28 + 9 - 11 = 26: kept
        // An accepted value shows no toast at all, closes the dialog and stores 9 in both places.
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(cycle.isShowing());
        assertEquals(28, storedSetup().cycleLength);
        assertEquals(9, storedSetup().cycleFault);
        assertEquals(9, setting("cycle_fault"));
    }

    @Test
    public void pregnancyDatesInOrder() throws Exception {
        SettingsActivity settings = openSettings(launchStart("", ""));
        click(settings, R.id.sw_pregancy);
        Calendar today = Calendar.getInstance();
        // Today's start date set by the switch, kept to check that a refused pick leaves it
        // unchanged.
        long start = storedSetup().pregnancyDate.getTime();

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // A start date later than today is refused with date_not_valid, and the stored start stays
        // the same.
        pickDate(settings, R.id.foreground_start_pregnancy, tomorrow); // start in the future
        assertEquals(str(R.string.date_not_valid), toast());
        assertEquals(start, storedSetup().pregnancyDate.getTime());

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        long end = storedSetup().childbirthDate.getTime();
        ShadowToast.reset();
        // Yesterday lies before the start (today), so the birth date is refused and the stored one
        // stays.
        pickDate(settings, R.id.foreground_end_pregnancy, yesterday); // birth before the start
        assertEquals(str(R.string.date_not_valid), toast());
        assertEquals(end, storedSetup().childbirthDate.getTime());

        ShadowToast.reset();
        // A birth date equal to the start day passes, so the rule allows equal days and refuses
        // only earlier ones.
        pickDate(settings, R.id.foreground_end_pregnancy, today); // birth on the start day: allowed
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(PeriodHelper.millisToDays(today),
                PeriodHelper.millisToDays(storedSetup().childbirthDate.getTime()));
    }

    @Test
    public void averagesOnlyWithForecast() throws Exception {
        SettingsActivity settings = openSettings(launchStart("", ""));
        // Forecast starts on; one tap turns it off, as the stored 0 shows.
        click(settings, R.id.sw_forecast); // forecast off
        assertEquals(0, setting("forecast"));
        // While forecast is off the average switch does not take effect: the setting stays 0 and
        // the switch is shown unchecked.
        click(settings, R.id.sw_average);
        assertEquals(0, setting("average"));
        assertFalse(((Switch) settings.findViewById(R.id.sw_average)).isChecked());

        click(settings, R.id.sw_forecast); // forecast on again
        // Once forecast is back on, a tap on the average row stores 1.
        click(settings, R.id.foreground_Average);
        assertEquals(1, setting("average"));
    }
}
