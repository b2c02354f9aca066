/*
 * Places widgets on Robolectric's shadow AppWidgetManager and checks what the providers put into
 * their views. setup rewrites the stored setup and day records. host then creates a
 * WidgetCycleProvider or WidgetNotesProvider widget, and the assertions read texts, a colour,
 * visibility and the intents started by taps. The expected numbers follow from NotesJobsTest's
 * storeSetup with the last period ten days ago in a 28-day cycle. buttons encodes the visibility
 * of three notes buttons as "+" or "-" per widget.
 */
package com.ik.ovu;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ik.ovu.activities.StartActivity;
import com.ik.ovu.database.HelperFactory;
import com.ik.ovu.objects.Days;
import com.ik.ovu.objects.SetupCycle;
import com.ik.ovu.widget.WidgetCycleProvider;
import com.ik.ovu.widget.WidgetNotesProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static com.ik.ovu.NotesJobsTest.pickInMonthCalendar;
import static com.ik.ovu.NotesJobsTest.storeSetup;
import static com.ik.ovu.NotesJobsTest.todayKey;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two home-screen widgets: what the host shows after the providers' update, and their taps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPeriodTracker.class)
public class WidgetsTest {

    /**
     * The shadow of the app's widget manager: createWidget places a widget of a provider, and
     * getViewFor returns the view built for that widget id.
     */
    static ShadowAppWidgetManager host() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    static String text(View w, int id) {
        return ((TextView) w.findViewById(id)).getText().toString();
    }

    /** A setup stored anew (the one before deleted) with today recorded as a period day or not. */
    static void setup(int contraception, boolean pregnant, boolean periodToday) throws Exception {
        // Deletes all setups and days first, so the new setup is the only one and no day record
        // from an earlier call remains; several tests call setup more than once.
        HelperFactory.getHelper().getSetupDAO().deleteBuilder().delete();
        HelperFactory.getHelper().getDaysDAO().deleteBuilder().delete();
        SetupCycle s = storeSetup(contraception, 10);
        if (pregnant) {
            s.pregnancyMode = true;
            // Pregnancy began 20 × 86,400,000 ms ago, and childbirth is 100 days ahead.
            s.pregnancyDate = new Date(System.currentTimeMillis() - 20 * 86400000L);
            s.childbirthDate = new Date(System.currentTimeMillis() + 100 * 86400000L);
            HelperFactory.getHelper().getSetupDAO().update(s);
        }
        if (periodToday) {
            Days d = new Days();
            // Today's day key recorded as a period day.
            d.dateNow = todayKey();
            d.dayType = Days.DayType.PERIOD;
            HelperFactory.getHelper().getDaysDAO().createOrUpdate(d);
        }
    }

    @Test
    public void cycleWidgetShowsTodayAndOpensTheApp() throws Exception {
        setup(0, false, false);
        Application app = RuntimeEnvironment.getApplication();
        View w = host().getViewFor(host().createWidget(WidgetCycleProvider.class, R.layout.widget_cycle_layout));
        // last period 10 days ago: cycle day 11 of 28, 28 - 11 + 1 = 18 left; zero-based day 10
        // lies in the fertile days 28 - 2 - 18 - 1 = 7 .. 28 + 2 - 11 - 1 = 18
        assertEquals("11", text(w, R.id.period_num));
        // 28 − 11 + 1 = 18 days left in the cycle.
        assertEquals("18 days left", text(w, R.id.days_left));
        assertEquals("Fertile", text(w, R.id.day_type));
        // The day type is drawn in the fertile_day colour.
        assertEquals(app.getResources().getColor(R.color.fertile_day), ((TextView) w.findViewById(R.id.day_type)).getCurrentTextColor());
        // The weeks label is hidden outside pregnancy.
        assertEquals(View.GONE, w.findViewById(R.id.weeks).getVisibility());
        w.findViewById(R.id.widget_main).performClick();
        // Tapping the main area starts StartActivity.
        assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cycleWidgetInPregnancy() throws Exception {
        setup(0, true, false);
        View w = host().getViewFor(host().createWidget(WidgetCycleProvider.class, R.layout.widget_cycle_layout));
        assertEquals("3", text(w, R.id.period_num)); // 20 days / 7 = 2 whole weeks, week 3
        assertEquals("Pregnancy", text(w, R.id.day_type));
        // Childbirth was set 100 days ahead, so 100 days remain.
        assertEquals("100 days until the due date", text(w, R.id.days_left));
        // In pregnancy the weeks label is shown with "w".
        assertEquals(View.VISIBLE, w.findViewById(R.id.weeks).getVisibility());
        assertEquals("w", text(w, R.id.weeks));
    }

    @Test
    public void cycleWidgetKeepsTodayWhileAnotherCycleIsSelected() throws Exception {
        setup(0, false, false);
        ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        // NotesJobsTest.start brings StartActivity up through this controller, which is kept here
        // so the test can pause it below.
        StartActivity a = NotesJobsTest.start(c);
        int id = host().createWidget(WidgetCycleProvider.class, R.layout.widget_cycle_layout);
        a.findViewById(R.id.base_menu_calendar).performClick();
        // Lets the calendar screen finish its work before a day is picked.
        shadowOf(Looper.getMainLooper()).idle();
        // 20 days ahead is cycle day 31: day 3 of the next cycle
        pickInMonthCalendar(a, todayKey() + 20);
        assertEquals(todayKey() + 20, PeriodHelper.getSelectedDay().dateNow);
        c.pause(); // StartActivity refreshes the widgets here
        View w = host().getViewFor(id);
        // The widget still shows today's cycle day 11 and 18 days left, not the selected day's
        // position.
        assertEquals("11", text(w, R.id.period_num));
        assertEquals("18 days left", text(w, R.id.days_left));
    }

    @Test
    public void widgetsTakeTheAppsTodayInAZoneWhoseDateDiffersFromUtc() throws Exception {
        // The default zone is process-wide, so it is saved here and restored in finally.
        TimeZone machine = TimeZone.getDefault();
        // now is on another date in UTC-12 before 12:00 UTC, and in UTC+14 from 10:00 UTC
        boolean morning = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) < 12;
        TimeZone.setDefault(TimeZone.getTimeZone(morning ? "Etc/GMT+12" : "Etc/GMT-14"));
        try {
            // Today's period day is recorded under the date of the shifted zone.
            setup(1, false, true);
            // today recorded as a period day: no mucus button, symptoms instead
            assertEquals("+-+", buttons(1));
            setup(0, false, false);
            View w = host().getViewFor(host().createWidget(WidgetCycleProvider.class, R.layout.widget_cycle_layout));
            // The same 11 and 18 as in UTC, so the widget counts from the zone's today.
            assertEquals("11", text(w, R.id.period_num));
            assertEquals("18 days left", text(w, R.id.days_left));
        } finally {
            TimeZone.setDefault(machine);
        }
    }

    @Test
    public void eachNotesButtonOpensTheAppWithItsNote() throws Exception {
        setup(1, false, false);
        Application app = RuntimeEnvironment.getApplication();
        View w = host().getViewFor(host().createWidget(WidgetNotesProvider.class, R.layout.widget_notes_layout));
        // Parallel arrays: the i-th button must send the i-th note type.
        int[] buttons = {R.id.wg_pills, R.id.wg_sex, R.id.wg_flow, R.id.wg_mood, R.id.wg_temperature, R.id.wg_mucus, R.id.wg_symptoms};
        String[] notes = {"note_pills", "note_sex", "note_flow", "note_mood", "note_temperature", "note_mucus", "note_symptoms"};
        for (int i = 0; i < buttons.length; i++) {
            w.findViewById(buttons[i]).performClick();
            // Each tap's intent is taken off the queue in turn, so each iteration checks only the
            // intent its own tap started.
            Intent sent = shadowOf(app).getNextStartedActivity();
            assertEquals(StartActivity.class.getName(), sent.getComponent().getClassName());
            assertEquals("appwidget_open_note", sent.getAction());
            assertEquals(notes[i], sent.getStringExtra("note_type"));
        }
    }

    /** Visibility of wg_pills, wg_mucus, wg_symptoms on each of the widgets placed, after an update of all. */
    static String buttons(int widgets) {
        StringBuilder b = new StringBuilder();
        // Places new widgets on each call. Only the ids from this call are read, although the
        // update refreshes every widget placed.
        int[] ids = host().createWidgets(WidgetNotesProvider.class, R.layout.widget_notes_layout, widgets);
        WidgetNotesProvider.updateAllWidgets(RuntimeEnvironment.getApplication()); // as StartActivity.onPause
        for (int id : ids) {
            View w = host().getViewFor(id);
            for (int v : new int[]{R.id.wg_pills, R.id.wg_mucus, R.id.wg_symptoms})
                b.append(w.findViewById(v).getVisibility() == View.VISIBLE ? "+" : "-");
            b.append(' ');
        }
        // trim drops the final space, so two widgets read "++- ++-".
        return b.toString().trim();
    }

    @Test
    public void notesWidgetButtons() throws Exception {
        setup(1, false, false);
        // With method 1: pills and mucus are shown, symptoms hidden, on both widgets.
        assertEquals("pills and mucus, no symptoms, on every widget", "++- ++-", buttons(2));
        setup(0, false, false);
        // Without a method, or in pregnancy, the pills button is hidden.
        assertEquals("no method: no pills, symptoms instead", "-++", buttons(1));
        setup(1, true, false);
        assertEquals("pregnancy: no pills", "-++", buttons(1));
        setup(1, false, true);
        // On a recorded period day the mucus button is hidden and symptoms are shown.
        assertEquals("period day: no mucus", "+-+", buttons(1));
    }
}
