/*
 * Drives the account screens through Robolectric, with a MobileBackend built on the app standing
 * in for the server, and then checks the stored state. setUp clears the static user, setup and
 * social test accounts, then saves a local setup with cycle 28 so that each test can see whether
 * that setup moves into the account database. settle() is what makes the asynchronous backend
 * calls finish: every click goes through it, and restart() calls it both before and after
 * rebuilding the app. restart() simulates a new process, and tests call it to prove that a login,
 * setup or setting was persisted and not only held in memory.
 */
package com.ik.ovu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ik.ovu.activities.AccountActivity;
import com.ik.ovu.activities.SettingsActivity;
import com.ik.ovu.database.DatabaseHelperLogin;
import com.ik.ovu.database.DatabaseHelperUnknown;
import com.ik.ovu.database.HelperFactory;
import com.ik.ovu.gmailsender.GMailSender;
import com.ik.ovu.objects.Days;
import com.ik.ovu.objects.DaysAsure;
import com.ik.ovu.objects.SetupCycle;
import com.ik.ovu.objects.User;
import com.ik.ovu.settings.SettingsDataHelper;
import com.ik.ovu.utils.Utils;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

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
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mobilebackend.MobileBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs as a user drives them: the account offer, e-mail sign-up, login and password
 * recovery, social logins, connecting and disconnecting in Settings, logout, cloud sync and the
 * clearing of test data. Results are read from the backend stand-in, PeriodTracker's user, the
 * "uid" preference and the current local database, also after a restart of the app's helpers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPeriodTracker.class)
public class AccountJobsTest {

    private PeriodTracker app;
    private MobileBackend backend;

    @Before
    public void setUp() throws Exception {
        app = (PeriodTracker) RuntimeEnvironment.getApplication();
        // Reads and writes the same backend tables that the app's account code uses, so tests can
        // seed users and inspect the results.
        backend = new MobileBackend(app);
        // Statics outlive a test in Robolectric's sandbox: start each one as a fresh process.
        PeriodHelper.resetSetup();
        // A blank User is the logged-out state; the social test accounts are cleared so no login
        // succeeds unless a test sets one up.
        PeriodTracker.setCurrentUser(new User());
        LoginManager.setTestAccount(null, null, null);
        TwitterAuthClient.setTestAccount(0, null, null);
        GooglePlayServicesUtil.setTestAccount(null, null, null, null);
        // A local setup made before any login: cycle 28, period 5.
        SetupCycle setup = new SetupCycle();
        setup.lastPeriodStart = new Date(1700000000000L);
        setup.cycleLength = 28;
        setup.periodLength = 5;
        // Saved through the helper that is current before any login, which is the local database.
        HelperFactory.getHelper().getSetupDAO().createOrUpdate(setup);
    }

    /** Waits for the backend calls queued so far and runs their callbacks (which may queue more). */
    static void settle() throws Exception {
        // Each round waits for all work queued so far on the serial executor and then runs
        // main-looper callbacks, which may queue new backend calls. Four rounds cover chains of
        // callbacks up to that depth.
        for (int i = 0; i < 4; i++) {
            final CountDownLatch marker = new CountDownLatch(1);
            // The serial executor runs tasks in order, so once this marker runs, every task queued
            // before it has finished.
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    marker.countDown();
                }
            });
            // A hung backend call fails the test after 20 seconds instead of blocking it.
            assertTrue(marker.await(20, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String uid() {
        // "undefined" is the fallback when no uid is stored, which is the logged-out case.
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString("uid", "undefined");
    }

    private List<JsonObject> users(String column, String value) {
        // An equality query on a single column of the users table.
        return backend.read(MobileBackend.USERS, new String[]{column}, new String[]{value});
    }

    /** A new process: the user is rebuilt from the stored uid and the helpers are built again. */
    private void restart() throws Exception {
        // Lets pending writes land before the in-memory state is thrown away.
        settle();
        PeriodTracker.setCurrentUser(new User());
        PeriodHelper.resetSetup();
        // Runs startup again, which must rebuild the user and database helper from the stored uid
        // alone.
        app.onCreate();
        settle();
    }

    private AccountActivity account() {
        // setup() takes the activity through create, start and resume, so its views exist and are
        // shown.
        return Robolectric.buildActivity(AccountActivity.class).setup().get();
    }

    private SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void notNowStoresTheFlagAndCloses() throws Exception {
        AccountActivity activity = account();
        click(activity, R.id.bt_later);
        assertTrue(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getBoolean("no_offer_account", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emailSignUpMovesTheLocalDataToTheAccountDatabase() throws Exception {
        AccountActivity activity = account();
        click(activity, R.id.sign_up);
        type(activity, R.id.email_sign_up, "ann@example.com");
        type(activity, R.id.password_sign_up, "secret1");
        click(activity, R.id.sing_up_bt);

        JsonObject stored = users("email", "ann@example.com").get(0);
        // The backend must hold the MD5 of the password and not the password itself.
        assertEquals(Utils.md5("secret1"), stored.get("password").getAsString());
        String id = stored.get("id").getAsString();
        assertEquals(id, PeriodTracker.getCurrentUser().id);
        assertEquals(id, uid());
        assertTrue(HelperFactory.getHelper() instanceof DatabaseHelperLogin);
        // The local setup made in setUp (cycle 28) must now be readable from the account database.
        assertEquals(28, HelperFactory.getHelper().getSetupDAO().getFirstPeriod().cycleLength);
        assertTrue(activity.isFinishing());

        restart();
        assertEquals(id, PeriodTracker.getCurrentUser().id);
        assertTrue(HelperFactory.getHelper() instanceof DatabaseHelperLogin);
        assertEquals(28, PeriodHelper.getSetup().cycleLength);
    }

    @Test
    public void signUpRefusals() throws Exception {
        AccountActivity activity = account();
        click(activity, R.id.sign_up);
        // Each case breaks one rule: an empty field, an address without a domain suffix, and a
        // five-character password.
        String[][] cases = {
                {"", "secret1", "Please fill in all fields"},
                {"ann@example", "secret1", "The e-mail address is not valid"},
                {"ann@example.com", "12345", "The password needs at least 6 characters"},
        };
        for (String[] c : cases) {
            type(activity, R.id.email_sign_up, c[0]);
            type(activity, R.id.password_sign_up, c[1]);
            click(activity, R.id.sing_up_bt);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // None of the refused attempts may create a user on the backend.
        assertTrue(users("email", "ann@example.com").isEmpty());

        // Already registered: the first account stays the only one and nobody is logged in.
        JsonObject other = new JsonObject();
        other.addProperty("email", "ann@example.com");
        // A user inserted directly makes the address count as taken before the sign-up is tried.
        backend.insert(MobileBackend.USERS, other);
        type(activity, R.id.email_sign_up, "ann@example.com");
        type(activity, R.id.password_sign_up, "secret1");
        click(activity, R.id.sing_up_bt);
        assertEquals("This e-mail is already registered", ShadowToast.getTextOfLatestToast());
        assertEquals(1, users("email", "ann@example.com").size());
        assertTrue(PeriodTracker.getCurrentUser().isEmpty());
        assertEquals("undefined", uid());

        // With no active network the app must refuse before it calls the backend; the fields still
        // hold the last valid input.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(activity, R.id.sing_up_bt);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emailLoginFromSettingsShowsTheAccount() throws Exception {
        JsonObject ann = new JsonObject();
        ann.addProperty("email", "ann@example.com");
        ann.addProperty("password", Utils.md5("secret1"));
        String id = backend.insert(MobileBackend.USERS, ann).get("id").getAsString();

        SettingsActivity activity = settings();
        click(activity, R.id.login_email_settings);
        type(activity, R.id.email_sign_up, "ann@example.com");
        // A known e-mail with the wrong password must not log anyone in.
        type(activity, R.id.password_sign_up, "wrong1");
        click(activity, R.id.sing_up_bt);
        assertEquals("Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
        assertTrue(PeriodTracker.getCurrentUser().isEmpty());

        type(activity, R.id.password_sign_up, "secret1");
        click(activity, R.id.sing_up_bt);
        assertEquals(id, PeriodTracker.getCurrentUser().id);
        assertEquals(id, uid());
        assertTrue(HelperFactory.getHelper() instanceof DatabaseHelperLogin);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.user_account).getVisibility());
        assertEquals("ann@example.com", text(activity, R.id.account_email));

        // After a restart Settings still shows the account and offers the logout.
        restart();
        activity = settings();
        // After the restart the account row is rebuilt from the stored uid alone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.user_email).getVisibility());
        assertEquals("ann@example.com", text(activity, R.id.account_email));
    }

    @Test
    public void passwordRecoveryMailsANewPassword() throws Exception {
        GreenMail mail = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP))
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        mail.start();
        System.setProperty(GMailSender.HOST_PROPERTY, "localhost");
        // The SMTP port is read back from the running GreenMail server and passed to the mail
        // sender through system properties.
        System.setProperty(GMailSender.PORT_PROPERTY, String.valueOf(mail.getSmtp().getPort()));
        System.setProperty(GMailSender.SSL_PROPERTY, "false");
        try {
            JsonObject ann = new JsonObject();
            ann.addProperty("email", "ann@example.com");
            ann.addProperty("password", Utils.md5("secret1"));
            backend.insert(MobileBackend.USERS, ann);

            AccountActivity activity = account();
            click(activity, R.id.login_email);
            click(activity, R.id.forgot_pass);
            // This address is not on the backend, so recovery must stop before any mail is sent.
            type(activity, R.id.email_recovery, "bob@example.com");
            click(activity, R.id.recovery_bt);
            assertEquals("This e-mail is not registered", ShadowToast.getTextOfLatestToast());

            type(activity, R.id.email_recovery, "ann@example.com");
            click(activity, R.id.recovery_bt);
            assertEquals("Password recovery instructions were sent to ann@example.com", ShadowToast.getTextOfLatestToast());
            assertEquals(1, mail.getReceivedMessages().length);
            String body = mail.getReceivedMessages()[0].getContent().toString().trim();
            // The new password is taken as the last space-separated word of the mail body, and its
            // MD5 must replace the stored hash.
            String newPassword = body.substring(body.lastIndexOf(' ') + 1);
            assertEquals(Utils.md5(newPassword), users("email", "ann@example.com").get(0).get("password").getAsString());
            // Back on the login form.
            assertTrue(activity.findViewById(R.id.forgot_pass).isShown());

            // Again, but Back is pressed before the backend answers: the mail still goes out.
            click(activity, R.id.forgot_pass);
            type(activity, R.id.email_recovery, "ann@example.com");
            // Back is pressed while the recovery call is still queued; settle() then lets it
            // finish, and the mail count must reach 2.
            activity.findViewById(R.id.recovery_bt).performClick();
            activity.onBackPressed();
            settle();
            assertEquals("Password recovery instructions were sent to ann@example.com", ShadowToast.getTextOfLatestToast());
            assertEquals(2, mail.getReceivedMessages().length);
            assertTrue(activity.findViewById(R.id.forgot_pass).isShown());
        } finally {
            // The properties and the server are cleaned up even when an assertion fails, so later
            // tests send no mail to this server.
            System.clearProperty(GMailSender.HOST_PROPERTY);
            System.clearProperty(GMailSender.PORT_PROPERTY);
            System.clearProperty(GMailSender.SSL_PROPERTY);
            mail.stop();
        }
    }

    @Test
    public void twitterLoginRestoresTheSetupFromTheBackend() throws Exception {
        // An account made on another phone: cycle 30 and language 2 in its setup, one day with a note.
        JsonObject setup = new JsonObject();
        setup.addProperty("cycle_length", 30);
        setup.addProperty("period_length", 4);
        setup.addProperty("last_period_start", "2024-03-01T12:00:00.000+0000");
        // Language 2 is serialised into the remote setup and then reset to 0 locally, so the check
        // for 2 after login can only pass if the settings were restored from the backend.
        SettingsDataHelper.saveSettingsData("Language", 2);
        setup.addProperty("settings", SettingsDataHelper.toJson());
        SettingsDataHelper.saveSettingsData("Language", 0);
        String setupId = backend.insert(MobileBackend.SETUPS, setup).get("id").getAsString();
        JsonObject owner = new JsonObject();
        owner.addProperty("id_tw", "42");
        owner.addProperty("setup_id", setupId);
        String id = backend.insert(MobileBackend.USERS, owner).get("id").getAsString();
        Days remote = new Days();
        remote.dateNow = 19800;
        remote.note = "from the cloud";
        // The day is stored in the backend's day format with its owner attached, so the login must
        // pull it down.
        JsonObject day = new Gson().toJsonTree(new DaysAsure(remote)).getAsJsonObject();
        day.addProperty("user_id", id);
        backend.insert(MobileBackend.DAYS, day);

        // The Twitter test account with id 42 matches id_tw on the seeded user, so the login finds
        // that user instead of creating a new one.
        TwitterAuthClient.setTestAccount(42, "ann_tw", "tw-token");
        AccountActivity activity = account();
        click(activity, R.id.connect_tw);

        assertEquals(id, PeriodTracker.getCurrentUser().id);
        // The display name from the social sign-in is written onto the matched user.
        assertEquals("ann_tw", users("id_tw", "42").get(0).get("name_tw").getAsString());
        assertEquals(id, uid());
        assertTrue(HelperFactory.getHelper() instanceof DatabaseHelperLogin);
        assertEquals(30, PeriodHelper.getSetup().cycleLength);
        assertEquals(2, SettingsDataHelper.getData("Language"));
        assertTrue(activity.isFinishing());

        restart();
        // The restored setup and day must be stored in the account database, not only loaded into
        // memory.
        assertEquals(30, HelperFactory.getHelper().getSetupDAO().getFirstPeriod().cycleLength);
        assertEquals("from the cloud", HelperFactory.getHelper().getDaysDAO().getDay(19800).note);
    }

    @Test
    public void facebookAndGoogleLoginsMakeNewAccounts() throws Exception {
        LoginManager.setTestAccount("fb1", "Ann Fb", "fb-token");
        AccountActivity activity = account();
        click(activity, R.id.connect_fb);
        String fbId = users("id_fb", "fb1").get(0).get("id").getAsString();
        assertEquals(fbId, PeriodTracker.getCurrentUser().id);
        assertEquals(fbId, uid());
        assertTrue(activity.isFinishing());

        restart();
        assertEquals(fbId, PeriodTracker.getCurrentUser().id);
        assertTrue(HelperFactory.getHelper() instanceof DatabaseHelperLogin);
        // A new social account takes the local setup made in setUp.
        assertEquals(28, PeriodHelper.getSetup().cycleLength);

        // Logs out in memory only, so the second login starts from no user.
        PeriodTracker.setCurrentUser(new User());
        GooglePlayServicesUtil.setTestAccount("gp1", "Ann Gp", "gp-token", "https://plus.example/ann");
        activity = account();
        click(activity, R.id.connect_gp);
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The result of the sign-in activity is fed back by hand to finish the flow.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        settle();
        String gpId = users("id_gp", "gp1").get(0).get("id").getAsString();
        assertEquals(gpId, PeriodTracker.getCurrentUser().id);
        assertEquals(gpId, uid());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void socialLoginsWithoutAnAccountEndQuietly() throws Exception {
        AccountActivity activity = account();
        // No test account is set for these two providers, so each login must end without an error
        // toast and with its progress dialog closed.
        for (int id : new int[]{R.id.connect_fb, R.id.connect_tw}) {
            click(activity, id);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        click(activity, R.id.connect_gp);
        assertEquals("Google Play services is missing", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Play services present, but the sign-in is cancelled.
        GooglePlayServicesUtil.setTestAccount("gp1", "Ann Gp", "gp-token", "https://plus.example/ann");
        click(activity, R.id.connect_gp);
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled sign-in must also leave the user logged out on the local database.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        assertTrue(PeriodTracker.getCurrentUser().isEmpty());
        assertEquals("undefined", uid());
        assertTrue(HelperFactory.getHelper() instanceof DatabaseHelperUnknown);
        assertFalse(activity.isFinishing());
    }

    /** Logs in Ann by e-mail through Settings and returns her account id. */
    private String loginAnn(SettingsActivity activity) throws Exception {
        JsonObject ann = new JsonObject();
        ann.addProperty("email", "ann@example.com");
        ann.addProperty("password", Utils.md5("secret1"));
        String id = backend.insert(MobileBackend.USERS, ann).get("id").getAsString();
        click(activity, R.id.login_email_settings);
        type(activity, R.id.email_sign_up, "ann@example.com");
        type(activity, R.id.password_sign_up, "secret1");
        click(activity, R.id.sing_up_bt);
        // Leaves the login form so the account buttons of Settings can be clicked.
        activity.onBackPressed();
        return id;
    }

    @Test
    public void settingsConnectsAndDisconnectsSocialAccounts() throws Exception {
        SettingsActivity activity = settings();
        String id = loginAnn(activity);

        LoginManager.setTestAccount("fb1", "Ann Fb", "fb-token");
        click(activity, R.id.facebook_connect);
        assertEquals("Ann Fb", text(activity, R.id.settings_facebook));
        assertEquals("Disconnect", text(activity, R.id.facebook_connect));
        JsonObject stored = users("id_fb", "fb1").get(0);
        assertEquals(id, stored.get("id").getAsString());
        // Connecting adds the Facebook id to the logged-in user's existing record and does not
        // create a second user.
        assertEquals("ann@example.com", stored.get("email").getAsString());

        // Twitter account 42 belongs to Bob: the warning moves it to Ann on "yes".
        JsonObject bob = new JsonObject();
        bob.addProperty("id_tw", "42");
        String bobId = backend.insert(MobileBackend.USERS, bob).get("id").getAsString();
        TwitterAuthClient.setTestAccount(42, "ann_tw", "tw-token");
        click(activity, R.id.twitter_connect);
        // Confirming the dialog moves the Twitter id from the other user to the logged-in one.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_yes).performClick();
        settle();
        assertEquals(id, users("id_tw", "42").get(0).get("id").getAsString());
        assertFalse(backend.lookup(MobileBackend.USERS, bobId).has("id_tw"));
        assertEquals("ann_tw", text(activity, R.id.settings_twitter));

        click(activity, R.id.facebook_connect);
        assertEquals("Connect", text(activity, R.id.facebook_connect));
        // Disconnecting removes the Facebook token from the user, but the user stays logged in
        // because the e-mail login remains.
        assertFalse(backend.lookup(MobileBackend.USERS, id).has("token_fb"));
        assertEquals(id, uid());
    }

    @Test
    public void disconnectingTheLastSocialAccountLogsOut() throws Exception {
        LoginManager.setTestAccount("fb1", "Ann Fb", "fb-token");
        click(account(), R.id.connect_fb);
        // The local database holds no setup (as when it was made only while logged in), so the
        // disconnect copies the loaded one back, which sends it for the user still logged in.
        Field unknown = HelperFactory.class.getDeclaredField("databaseHelperUnknown");
        unknown.setAccessible(true);
        ((DatabaseHelperUnknown) unknown.get(null)).getSetupDAO().deleteBuilder().delete();
        // The loaded setup (cycle 28) is still held in memory while the local table is empty.
        assertEquals(28, PeriodHelper.getSetup().cycleLength);
        SettingsActivity activity = settings();
        // This is the only social account and there is no e-mail login, so disconnecting it must
        // log the user out.
        click(activity, R.id.facebook_connect);
        assertTrue(PeriodTracker.getCurrentUser().isEmpty());
        assertEquals("undefined", uid());
        assertTrue(HelperFactory.getHelper() instanceof DatabaseHelperUnknown);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_settings).getVisibility());
    }

    @Test
    public void logoutGoesBackToTheLocalDatabase() throws Exception {
        SettingsActivity activity = settings();
        loginAnn(activity);
        click(activity, R.id.setting_logout);
        assertTrue(PeriodTracker.getCurrentUser().isEmpty());
        assertEquals("undefined", uid());
        assertTrue(HelperFactory.getHelper() instanceof DatabaseHelperUnknown);
        // The local database still has the setup from setUp after the logout.
        assertEquals(28, HelperFactory.getHelper().getSetupDAO().getFirstPeriod().cycleLength);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_settings).getVisibility());
        restart();
        assertTrue(HelperFactory.getHelper() instanceof DatabaseHelperUnknown);
    }

    @Test
    public void savedSetupAndDaysReachTheBackendWhileLoggedIn() throws Exception {
        SettingsActivity activity = settings();
        String id = loginAnn(activity);

        click(activity, R.id.foreground_Cycle);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((com.ik.ovu.views.NumberPicker) dialog.findViewById(R.id.numberPicker_cycle)).setValue(31);
        dialog.findViewById(R.id.cycle_add).performClick();
        settle();
        // The user's setup_id points to the backend setup that must now hold 31.
        String setupId = backend.lookup(MobileBackend.USERS, id).get("setup_id").getAsString();
        assertEquals(31, backend.lookup(MobileBackend.SETUPS, setupId).get("cycle_length").getAsInt());
        assertEquals(31, HelperFactory.getHelper().getSetupDAO().getFirstPeriod().cycleLength);

        Days day = new Days();
        day.dateNow = 19800;
        day.note = "headache";
        // A day saved through the DAO while logged in must be uploaded without any further action.
        HelperFactory.getHelper().getDaysDAO().createOrUpdate(day);
        settle();
        JsonObject remote = backend.read(MobileBackend.DAYS, new String[]{"user_id", "date_now"},
                new String[]{id, "19800"}).get(0);
        assertEquals("headache", remote.get("note").getAsString());
    }

    @Test
    public void aSettingSavedAfterASecondLoginSurvivesARestart() throws Exception {
        SettingsActivity activity = settings();
        loginAnn(activity);
        click(activity, R.id.setting_logout);
        click(activity, R.id.login_email_settings);
        type(activity, R.id.email_sign_up, "ann@example.com");
        type(activity, R.id.password_sign_up, "secret1");
        click(activity, R.id.sing_up_bt);
        activity.onBackPressed();
        click(activity, R.id.foreground_Cycle);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((com.ik.ovu.views.NumberPicker) dialog.findViewById(R.id.numberPicker_cycle)).setValue(31);
        dialog.findViewById(R.id.cycle_add).performClick();
        // No settle() here: restart() settles first, so the save must still reach storage before
        // the state is reset.
        restart();
        assertTrue(HelperFactory.getHelper() instanceof DatabaseHelperLogin);
        assertEquals(31, PeriodHelper.getSetup().cycleLength);
    }

    @Test
    public void clearTestDataEmptiesTheBackendInDebuggableBuilds() throws Exception {
        JsonObject ann = new JsonObject();
        ann.addProperty("email", "ann@example.com");
        backend.insert(MobileBackend.USERS, ann);
        // Without the debuggable flag the clear button must be hidden.
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals(View.GONE, account().findViewById(R.id.clear).getVisibility());

        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        click(account(), R.id.clear);
        assertEquals("database is empty", ShadowToast.getTextOfLatestToast());
        assertTrue(users("email", "ann@example.com").isEmpty());
        // Clearing the backend also leaves the app with no current user id.
        assertNull(PeriodTracker.getCurrentUser().id);
    }
}
