/*
 * Checks three rules behind the notes grid, using the activity helpers from NotesJobsTest. The
 * first is when saving today's temperature adds an ovulation hint. The second is how a stored
 * Celsius reading is shown and preset in Fahrenheit. The third is which tiles a period day leaves
 * out. storeDay writes Days rows through the DAO before the activity starts, so the screen reads
 * them on its first load.
 */
package com.ik.ovu;

import android.app.Dialog;
import android.widget.NumberPicker;

import com.ik.ovu.activities.StartActivity;
import com.ik.ovu.database.HelperFactory;
import com.ik.ovu.dialogs.ChooseDialogSymptoms;
import com.ik.ovu.dialogs.InfoDialog;
import com.ik.ovu.objects.Days;
import com.ik.ovu.objects.NoteItem;
import com.ik.ovu.settings.SettingsDataHelper;

import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static com.ik.ovu.NotesJobsTest.click;
import static com.ik.ovu.NotesJobsTest.startMain;
import static com.ik.ovu.NotesJobsTest.storeSetup;
import static com.ik.ovu.NotesJobsTest.tap;
import static com.ik.ovu.NotesJobsTest.tile;
import static com.ik.ovu.NotesJobsTest.tileValue;
import static com.ik.ovu.NotesJobsTest.todayKey;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules the notes jobs rest on: the ovulation hint's threshold, the Fahrenheit display of a
 * stored reading, and which tiles the grid holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPeriodTracker.class)
public class NotesRulesTest {

    /**
     * Writes a row with only the key, temperature and day type set; other fields keep the defaults
     * of a new Days.
     */
    static void storeDay(int key, double temperature, Days.DayType type) throws Exception {
        Days d = new Days();
        d.dateNow = key;
        d.temperature = temperature;
        d.dayType = type;
        HelperFactory.getHelper().getDaysDAO().createOrUpdate(d);
    }

    /** Enters today's temperature (whole degrees index, tenths index) and counts the hints shown. */
    static int enter(StartActivity a, int degrees, int tenths) {
        Dialog d = tap(a, NoteItem.NoteType.TEMPERATURE);
        ((NumberPicker) d.findViewById(R.id.numberPicker)).setValue(degrees);
        ((NumberPicker) d.findViewById(R.id.numberPicker1)).setValue(tenths);
        click(d, R.id.temperature_add);
        // The count covers every InfoDialog shown since the test began, not just this entry's, so
        // each assertion reads whether this entry added one.
        int hints = 0;
        for (Dialog shown : ShadowDialog.getShownDialogs()) if (shown instanceof InfoDialog) hints++;
        return hints;
    }

    @Test
    public void ovulationHintOnlyForARiseOverYesterdayOfMoreThan035AndLessThan065() throws Exception {
        storeSetup(0, 10);
        SettingsDataHelper.saveSettingsData("notify_ovulation", 1);
        storeDay(todayKey() - 1, 36.4, Days.DayType.NORMAL);
        StartActivity a = startMain();
        // whole degrees 40, 39, 38, 37, 36 at 0..4; tenths 9 .. 0 at 0..9
        assertEquals("36.7: a rise of 0.3", 0, enter(a, 4, 2));
        // With 36.4 stored for yesterday, 36.8 is a rise of 0.4 and adds the first hint. 37.1
        // leaves the total at 1, so a rise of 0.7 adds none.
        assertEquals("36.8: a rise of 0.4", 1, enter(a, 4, 1));
        assertEquals("37.1: a rise of 0.7", 1, enter(a, 3, 8));
        // With reminders off, the same 0.4 rise adds no hint and the total stays at 1.
        SettingsDataHelper.saveSettingsData("notify_ovulation", 0);
        assertEquals("36.8 with ovulation reminders off", 1, enter(a, 4, 1));
    }

    @Test
    public void ovulationHintOnTheAppsTodayInAZoneWhoseDateDiffersFromUtc() throws Exception {
        TimeZone machine = TimeZone.getDefault();
        // now is on another date in UTC-12 before 12:00 UTC, and in UTC+14 from 10:00 UTC
        boolean morning = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) < 12;
        // Moving the JVM's default zone makes the local date differ from the UTC date. The
        // selected day must still equal the UTC key for the hint to show.
        TimeZone.setDefault(TimeZone.getTimeZone(morning ? "Etc/GMT+12" : "Etc/GMT-14"));
        try {
            storeSetup(0, 10);
            SettingsDataHelper.saveSettingsData("notify_ovulation", 1);
            storeDay(todayKey() - 1, 36.4, Days.DayType.NORMAL);
            StartActivity a = startMain();
            assertEquals(todayKey(), PeriodHelper.getSelectedDay().dateNow);
            assertEquals("36.8: a rise of 0.4", 1, enter(a, 4, 1));
        } finally {
            // Restores the machine's zone even when an assertion fails, because the default zone
            // is shared by the whole JVM.
            TimeZone.setDefault(machine);
        }
    }

    @Test
    public void fahrenheitShowsTheStoredCelsiusReading() throws Exception {
        storeSetup(0, 10);
        SettingsDataHelper.saveSettingsData("units", 1);
        // Today's reading is stored as 37.0 °C before the start, so both the tile and the dialog's
        // preset are derived from it.
        storeDay(todayKey(), 37.0, Days.DayType.NORMAL);
        StartActivity a = startMain();
        assertEquals("98.6\u00b0", tileValue(a, NoteItem.NoteType.TEMPERATURE)); // 37 * 9 / 5 + 32
        Dialog d = tap(a, NoteItem.NoteType.TEMPERATURE);
        // 104 .. 95: 98 at 6; tenths 9 .. 0: 6 at 3
        assertEquals(6, ((NumberPicker) d.findViewById(R.id.numberPicker)).getValue());
        assertEquals(3, ((NumberPicker) d.findViewById(R.id.numberPicker1)).getValue());
    }

    @Test
    public void periodDayHasNoMucusTileAndTheTilesAfterItStillOpenTheirOwnDialogs() throws Exception {
        storeSetup(0, 10);
        storeDay(todayKey(), 0, Days.DayType.PERIOD);
        StartActivity a = startMain();
        // A PERIOD day drops the mucus tile, so every tile after it moves up one position.
        assertEquals(-1, tile(a, NoteItem.NoteType.MUCUS));
        assertEquals(-1, tile(a, NoteItem.NoteType.CONTRACEPTION)); // no method in the setup
        assertEquals(4, tile(a, NoteItem.NoteType.SYMPTOMS)); // sex, flow, mood, temperature, symptoms
        // The tap at the moved position must still open the symptoms dialog, not the dialog of the
        // tile that used to sit there.
        assertTrue(tap(a, NoteItem.NoteType.SYMPTOMS) instanceof ChooseDialogSymptoms);
    }
}
