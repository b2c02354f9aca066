/*
 * Starts the app the way the launcher does, going from Splash through WelcomeActivity to
 * StartActivity. setUp saves a cycle beforehand and resets the app's static counters. open and
 * next take the intent that an activity has just started, check its class, build that activity and
 * drain the main looper, so each test can walk from screen to screen by clicking views. Along the
 * way the tests check backup requests, how many banners are visible, the remove-ads purchase once
 * StoreBillingService.recordPurchase has been called, and the review panel's answers as read back
 * from SharedPreferences. startController keeps the main screen's controller so tests can later
 * destroy it or pause and resume it.
 */
package com.ik.ovu;

import android.app.Activity;
import android.app.backup.BackupHelper;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.ik.ovu.activities.DaysListActivity;
import com.ik.ovu.activities.SettingsActivity;
import com.ik.ovu.activities.StartActivity;
import com.ik.ovu.activities.StatisticActivity;
import com.ik.ovu.activities.WelcomeActivity;
import com.ik.ovu.database.HelperFactory;
import com.ik.ovu.objects.SetupCycle;
import com.ik.ovu.settings.SettingsDataHelper;
import com.ik.ovu.utils.PeriodTrackerBackup;
import com.ik.ovu.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import storebilling.StoreBillingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The extras: backup requests, banners, the remove-ads purchase and the review prompt, each
 * started from the launcher with a cycle already set up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPeriodTracker.class)
public class ExtrasJobsTest {

    private Context app;
    /**
     * It is set by openStart; later steps drive the main screen's lifecycle through it, for
     * example destroying it to trigger a backup request.
     */
    private ActivityController<StartActivity> startController;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PeriodHelper.resetSetup();
        // a new process: the app's static counters start again
        Utils.countReviewDialog = 0;
        StartActivity.admobIter = 0;
        // The field is private, so it is cleared through reflection, like the public counters
        // above.
        ReflectionHelpers.setStaticField(Utils.class, "showReviewDialog", null);
        SetupCycle setup = new SetupCycle();
        // The last period began ten days ago in UTC and the cycle is 28 days, so today falls on
        // day 11 of the current cycle.
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        start.add(Calendar.DAY_OF_MONTH, -10);
        setup.lastPeriodStart = start.getTime();
        setup.cycleLength = 28;
        setup.cycleFault = 5;
        setup.periodLength = 5;
        // The setup has to be saved before openStart; without it the launch flow would not end on
        // StartActivity.
        HelperFactory.getHelper().getSetupDAO().createIfNotExists(setup);
        prefs().edit().putBoolean("no_longer_offer", true).putBoolean("no_offer_account", true).commit();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    /** Builds the activity the last one started, after checking it is the expected one. */
    private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> expected) {
        // Draining the looper first lets any posted startActivity call run before the next started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume with the same intent, so its extras reach the new
        // activity.
        ActivityController<T> opened = Robolectric.buildActivity(expected, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return opened;
    }

    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        return open(from, expected).get();
    }

    /** Splash -> WelcomeActivity -> StartActivity, as the launcher starts the app. */
    private StartActivity openStart() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
        startController = open(next(splash, WelcomeActivity.class), StartActivity.class);
        return startController.get();
    }

    private static int banners(Activity activity) {
        // Only AdView children that are VISIBLE are counted; hidden banners and other children of
        // base_advertising are not.
        ViewGroup holder = (ViewGroup) activity.findViewById(R.id.base_advertising);
        int shown = 0;
        for (int i = 0; i < holder.getChildCount(); i++) {
            View child = holder.getChildAt(i);
            if (child instanceof AdView && child.getVisibility() == View.VISIBLE) shown++;
        }
        return shown;
    }

    @Test
    public void settingsSaveAndMainScreenEndRequestBackup() throws Exception {
        StartActivity start = openStart();
        start.findViewById(R.id.base_menu_settings).performClick();
        SettingsActivity settings = next(start, SettingsActivity.class);
        BackupManager backup = new BackupManager(app);
        // Reading the count before the click makes the check independent of any backup requests
        // made while the screens opened.
        int before = shadowOf(backup).getDataChangedCount();
        settings.findViewById(R.id.sw_forecast).performClick();    // forecast 1 -> 0
        assertEquals(0, app.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("forecast", -1));
        assertTrue(shadowOf(backup).getDataChangedCount() > before);
        before = shadowOf(backup).getDataChangedCount();
        startController.destroy();
        // Destroying the main screen must add exactly one backup request, no more.
        assertEquals(before + 1, shadowOf(backup).getDataChangedCount());

        // the agent the manifest names backs up files the app has written
        PeriodTrackerBackup agent = Robolectric.buildBackupAgent(PeriodTrackerBackup.class).create().get();
        // The agent's dispatcher maps each helper key to its BackupHelper; the shared-preferences
        // helper keeps its group names in mPrefGroups and the file helper keeps its file names in
        // mFiles.
        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        String[] prefs = ReflectionHelpers.getField(helpers.get("periodtracker_prefs"), "mPrefGroups");
        String[] files = ReflectionHelpers.getField(helpers.get("periodtracker_files"), "mFiles");
        List<String> named = new ArrayList<>();
        for (String group : prefs) {
            // A group counts as written only if its XML file exists under shared_prefs in the data
            // directory.
            assertTrue(group, new File(app.getDataDir(), "shared_prefs/" + group + ".xml").exists());
            named.add(group);
        }
        for (String file : files) assertTrue(file, new File(app.getFilesDir(), file).exists());
        // where the app keeps no_longer_offer and the review counters
        assertTrue(named.contains(app.getPackageName()));
        assertTrue(named.contains("settings"));
    }

    @Test
    public void removeAdsPaidByTheTestsOwnCall() throws Exception {
        StartActivity start = openStart();
        assertEquals(1, banners(start));
        start.findViewById(R.id.base_menu_settings).performClick();
        SettingsActivity settings = next(start, SettingsActivity.class);

        // unpaid: nothing changes
        settings.findViewById(R.id.remove_ads).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SettingsDataHelper.isAdsDisabled());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.remove_ads).getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());

        // This records the ads SKU as bought for the app's package, so the next click succeeds.
        StoreBillingService.recordPurchase(app.getPackageName(), app.getString(R.string.sku_ads_disable));
        settings.findViewById(R.id.remove_ads).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Purchase for disabling ads done.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, app.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("disabled_ads", 0));
        assertEquals(View.GONE, settings.findViewById(R.id.remove_ads).getVisibility());
        // After the purchase the main screen finishes and starts a new StartActivity, and that new
        // screen shows no banners.
        assertTrue(start.isFinishing());
        StartActivity restarted = next(start, StartActivity.class);
        assertEquals(0, banners(restarted));
    }

    @Test
    public void bannersOnMainListAndStatistics() throws Exception {
        StartActivity start = openStart();
        assertEquals(1, banners(start));
        start.findViewById(R.id.base_menu_list).performClick();
        // The menu clicks are made on the main screen, so each new screen is read from the intents
        // that start started.
        assertEquals(1, banners(next(start, DaysListActivity.class)));
        start.findViewById(R.id.base_menu_statistic).performClick();
        assertEquals(1, banners(next(start, StatisticActivity.class)));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void threeBannersOnATablet() throws Exception {
        assertEquals(3, banners(openStart()));
    }

    /**
     * Earlier launches left the review due (time passed, third opening with this one); ten
     * navigations in this run, then the month calendar opens with the panel.
     */
    private StartActivity openReview() throws Exception {
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, -1);
        // The review time is already a day past, and the app has been opened 2 times with a limit
        // of 3, so this launch raises the count to 3 and reaches the limit.
        prefs().edit().putBoolean(Utils.IS_FIRST_START, false).putLong(Utils.TIME_REVIEW, due.getTimeInMillis())
                .putInt(Utils.OPEN_APP, 2).putInt(Utils.MAX_OPEN_APP, 3).commit();
        StartActivity start = openStart();
        assertEquals(3, prefs().getInt(Utils.OPEN_APP, 0));
        for (int i = 0; i < 10; i++) start.findViewById(R.id.base_menu_statistic).performClick();
        // the tenth navigation finds no interstitial loaded: only the ten statistic screens open
        for (int i = 0; i < 10; i++) assertEquals(StatisticActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        // null here shows that no activity besides the ten statistic screens, such as an
        // interstitial, was started.
        assertNull(shadowOf(start).getNextStartedActivity());
        start.findViewById(R.id.base_menu_calendar).performClick();
        assertEquals(View.VISIBLE, start.findViewById(R.id.review).getVisibility());
        return start;
    }

    /** Checks that time_review lies the given months from a moment between from and now. */
    private void assertReviewIn(long from, int field, int amount) {
        // low is the start of the window plus the amount and high is now plus the amount; a value
        // the app stored between the two moments must lie between these bounds, for example from
        // plus 3 months.
        Calendar low = Calendar.getInstance();
        low.setTimeInMillis(from);
        low.add(field, amount);
        Calendar high = Calendar.getInstance();
        high.add(field, amount);
        long stored = prefs().getLong(Utils.TIME_REVIEW, 0);
        assertTrue(stored >= low.getTimeInMillis() && stored <= high.getTimeInMillis());
    }

    @Test
    public void reviewRateOpensTheStoreAndStopsThePrompt() throws Exception {
        StartActivity start = openReview();
        // The first answer on the panel chooses the branch and the second answers it: ok then ok
        // rates, cancel then ok gives feedback, cancel then cancel declines.
        start.findViewById(R.id.ok_review).performClick();
        start.findViewById(R.id.ok_review).performClick();
        Intent store = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.ik.ovu", store.getDataString());
        // Setting SHOW_REVIEW_DIALOG to false keeps the prompt from coming back.
        assertFalse(prefs().getBoolean(Utils.SHOW_REVIEW_DIALOG, true));
        assertEquals(View.GONE, start.findViewById(R.id.review).getVisibility());
    }

    @Test
    public void reviewFeedbackMailsAndWaitsThreeMonths() throws Exception {
        StartActivity start = openReview();
        start.findViewById(R.id.cancel_review).performClick();
        // from is taken after the first answer and before the one that stores the next review
        // time, so it is a lower bound for that time.
        long from = System.currentTimeMillis();
        start.findViewById(R.id.ok_review).performClick();
        Intent chooser = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent as its EXTRA_INTENT extra.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertReviewIn(from, Calendar.MONTH, 3);
        assertEquals(View.GONE, start.findViewById(R.id.review).getVisibility());
    }

    @Test
    public void reviewNoThanksWaitsTwoMonths() throws Exception {
        StartActivity start = openReview();
        start.findViewById(R.id.cancel_review).performClick();
        long from = System.currentTimeMillis();
        start.findViewById(R.id.cancel_review).performClick();
        assertReviewIn(from, Calendar.MONTH, 2);
        assertNull(shadowOf(start).getNextStartedActivity());
        // The flag stays true, so the prompt comes back once the two months have passed.
        assertTrue(prefs().getBoolean(Utils.SHOW_REVIEW_DIALOG, true));
    }

    @Test
    public void backAfterIgnoringTheReviewWaitsAWeek() throws Exception {
        StartActivity start = openReview();
        // The first back press only closes the month calendar and leaves the activity running.
        start.onBackPressed();    // closes the calendar
        assertFalse(start.isFinishing());
        long from = System.currentTimeMillis();
        start.onBackPressed();
        assertTrue(start.isFinishing());
        assertReviewIn(from, Calendar.DAY_OF_MONTH, 7);
        // Ignoring the panel resets the open count to 0, raises the limit from 3 to 5 and clears
        // REVIEW_IGNORED.
        assertEquals(0, prefs().getInt(Utils.OPEN_APP, -1));
        assertEquals(5, prefs().getInt(Utils.MAX_OPEN_APP, -1));
        assertFalse(prefs().getBoolean(Utils.REVIEW_IGNORED, true));
    }

    @Test
    public void purchaseAfterAThemeChangeRestartsOneMainScreen() throws Exception {
        StartActivity first = openStart();
        ActivityController<StartActivity> firstController = startController;
        first.findViewById(R.id.base_menu_settings).performClick();
        SettingsActivity settings = next(first, SettingsActivity.class);
        settings.findViewById(R.id.foreground_color_scheme).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rb_blue).performClick();
        // back on the main screen: it restarts in the new theme, and the system ends the old one
        firstController.pause().resume();
        assertTrue(first.isFinishing());
        StartActivity second = next(first, StartActivity.class);
        firstController.pause().stop().destroy();

        second.findViewById(R.id.base_menu_settings).performClick();
        settings = next(second, SettingsActivity.class);
        StoreBillingService.recordPurchase(app.getPackageName(), app.getString(R.string.sku_ads_disable));
        settings.findViewById(R.id.remove_ads).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());
        int restarts = 0;
        // The loop drains every intent the second screen started and counts the StartActivity
        // ones, so a duplicate restart would make the count 2.
        for (Intent i; (i = shadowOf(second).getNextStartedActivity()) != null; ) {
            if (StartActivity.class.getName().equals(i.getComponent().getClassName())) restarts++;
        }
        assertEquals(1, restarts);
    }
}
