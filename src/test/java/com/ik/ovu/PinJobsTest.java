/*
 * Runs the PIN lock flows against an SMTP server started for each test on localhost. GMailSender
 * is pointed at it through system properties, set in startMailServer and cleared in
 * stopMailServer. Screens are launched and settled with SettingsJobsTest's helpers, and
 * launchStart's two arguments give the stored PIN and recovery address. PIN fields are filled with
 * setText, which the dialogs act on with no confirm key. Each test checks the stored setup,
 * settings and toasts, and the single message received wherever mail is sent.
 */
package com.ik.ovu;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.ik.ovu.activities.SettingsActivity;
import com.ik.ovu.activities.StartActivity;
import com.ik.ovu.dialogs.EmailDialog;
import com.ik.ovu.dialogs.PinDialog;
import com.ik.ovu.dialogs.WarningEmailDialog;
import com.ik.ovu.gmailsender.GMailSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import static com.ik.ovu.SettingsJobsTest.click;
import static com.ik.ovu.SettingsJobsTest.controllers;
import static com.ik.ovu.SettingsJobsTest.dialog;
import static com.ik.ovu.SettingsJobsTest.launchStart;
import static com.ik.ovu.SettingsJobsTest.openSettings;
import static com.ik.ovu.SettingsJobsTest.setting;
import static com.ik.ovu.SettingsJobsTest.settle;
import static com.ik.ovu.SettingsJobsTest.storedSetup;
import static com.ik.ovu.SettingsJobsTest.str;
import static com.ik.ovu.SettingsJobsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The PIN lock jobs: set a PIN, the lock on start and on return, turn it off, the recovery e-mail
 * and the forgotten PIN. GMailSender is pointed at a GreenMail SMTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPeriodTracker.class)
public class PinJobsTest {

    private static final String ADDRESS = "owner@example.com";
    private GreenMail mail;

    @Before
    public void startMailServer() throws Exception {
        int port;
        // Port 0 lets the system pick a free port. The socket is closed at once so the mail server
        // can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // With authentication disabled, the server accepts the sender's login without checking it.
        mail = new GreenMail(new ServerSetup(port, "localhost", ServerSetup.PROTOCOL_SMTP))
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        mail.start();
        System.setProperty(GMailSender.HOST_PROPERTY, "localhost");
        System.setProperty(GMailSender.PORT_PROPERTY, String.valueOf(port));
        // SSL is off because this server speaks plain SMTP.
        System.setProperty(GMailSender.SSL_PROPERTY, "false");
    }

    @After
    public void stopMailServer() {
        mail.stop();
        System.clearProperty(GMailSender.HOST_PROPERTY);
        System.clearProperty(GMailSender.PORT_PROPERTY);
        System.clearProperty(GMailSender.SSL_PROPERTY);
        // Runs SettingsJobsTest's cleanup on a new instance, because this class launches
        // activities through that class's helpers and shared controllers.
        new SettingsJobsTest().tearDown();
    }

    /** The PIN dialog shown last (progress dialogs are shown around it). */
    private static PinDialog lock() {
        // Searches newest first, because progress dialogs shown after the PIN dialog would
        // otherwise come first.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i) instanceof PinDialog) return (PinDialog) shown.get(i);
        throw new AssertionError("no PIN dialog");
    }

    /** Types into a PIN field as a paste would. */
    private static void type(Dialog d, String text) throws Exception {
        ((EditText) d.findViewById(R.id.edit_text_pin)).setText(text);
        // settle lets the dialog react to the text change.
        settle();
    }

    private static void type(View v, int id, String text) throws Exception {
        ((EditText) v.findViewById(id)).setText(text);
        settle();
    }

    private static View passcodeScreen(SettingsActivity settings) throws Exception {
        click(settings, R.id.foreground_Password);
        // Returns the view of the fragment that the click placed in fragmentLayout.
        return settings.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout).getView();
    }

    private MimeMessage onlyMail() {
        // Waits up to five seconds for one message, then requires exactly one, so a second send
        // fails the test.
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        MimeMessage[] messages = mail.getReceivedMessages();
        assertEquals(1, messages.length);
        return messages[0];
    }

    @Test
    public void setPinThenRecoveryAddress() throws Exception {
        SettingsActivity settings = openSettings(launchStart("", ""));
        View passcode = passcodeScreen(settings);
        // performClick returns true only when a click listener ran.
        assertTrue(passcode.findViewById(R.id.sw_pin).performClick());
        settle();
        View pinScreen = settings.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        type(pinScreen, R.id.edit_pin, "2580");
        assertTrue(pinScreen.findViewById(R.id.bt_continue).performClick());
        // After the first entry the hint asks for confirmation; entering the same PIN again saves
        // it.
        assertEquals(str(R.string.pin_confirm), ((TextView) pinScreen.findViewById(R.id.hint)).getText().toString());
        type(pinScreen, R.id.edit_pin, "2580");
        assertTrue(pinScreen.findViewById(R.id.bt_continue).performClick());
        settle();
        assertEquals("2580", storedSetup().pin);
        // The pin setting becomes 1 next to the PIN stored in the setup row.
        assertEquals(1, setting("pin"));
        assertEquals(str(R.string.pin_saved), toast());

        // Saving a PIN leads straight to the recovery address dialog.
        Dialog email = dialog();
        assertTrue(email instanceof EmailDialog);
        type(email.getWindow().getDecorView(), R.id.email_et, ADDRESS);
        click(email, R.id.email_add);
        assertEquals(ADDRESS, storedSetup().email);
        MimeMessage sent = onlyMail();
        assertEquals(ADDRESS, sent.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("Ovu - Period Tracker", sent.getSubject());
        // The first mail's body is the stored text alone, with no PIN in it.
        assertEquals(str(R.string.email_text_first), GreenMailUtil.getBody(sent).trim());
        assertEquals(str(R.string.email_text_toast), toast());
    }

    @Test
    public void lockOnStartAndOnReturn() throws Exception {
        StartActivity start = launchStart("1234", "");
        Dialog lock = lock();
        assertTrue(lock.isShowing());
        // A wrong four-digit PIN gives a toast and leaves the lock up.
        type(lock, "5678");
        assertEquals(str(R.string.pin_incorrect), toast());
        assertTrue(lock.isShowing());
        type(lock, "1234");
        assertFalse(lock.isShowing());

        // The app comes back to the same screen: locked again. A pasted fifth digit is cut off.
        controllers.get(start).pause().stop().restart().start().resume();
        settle();
        assertTrue(lock.isShowing());
        ShadowToast.reset();
        type(lock, "12345");
        assertFalse(lock.isShowing());
        assertEquals(0, ShadowToast.shownToastCount());

        // Back on the lock leaves for the home screen.
        controllers.get(start).pause().stop().restart().start().resume();
        settle();
        // Back on the lock starts the home screen rather than closing the lock.
        lock.onBackPressed();
        Intent home = shadowOf(start.getApplication()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void turnPinOff() throws Exception {
        StartActivity start = launchStart("1234", "");
        type(lock(), "1234");
        View passcode = passcodeScreen(openSettings(start));
        // Turning the switch off first asks for the current PIN through the same lock dialog.
        assertTrue(passcode.findViewById(R.id.sw_pin).performClick());
        settle();
        type(lock(), "1234");
        assertEquals(0, setting("pin"));
        assertEquals(str(R.string.pin_reset), toast());
    }

    @Test
    public void recoveryAddressAfterPin() throws Exception {
        StartActivity start = launchStart("1234", "");
        type(lock(), "1234");
        View passcode = passcodeScreen(openSettings(start));

        // Closed with no address: the warning.
        assertTrue(passcode.findViewById(R.id.foreground_recovery).performClick());
        type(lock(), "1234");
        // Cancelling with no address stored brings up the warning dialog.
        click(dialog(), R.id.email_cancel);
        assertTrue(dialog() instanceof WarningEmailDialog);
        click(dialog(), R.id.warning_email_ok);

        assertTrue(passcode.findViewById(R.id.foreground_recovery).performClick());
        type(lock(), "1234");
        Dialog email = dialog();
        type(email.getWindow().getDecorView(), R.id.email_et, ADDRESS);
        click(email, R.id.email_add);
        assertEquals(ADDRESS, storedSetup().email);
        // The passcode screen shows the new address straight away.
        assertEquals(ADDRESS, ((TextView) passcode.findViewById(R.id.email)).getText().toString());
        assertEquals(ADDRESS, onlyMail().getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals(str(R.string.email_text_toast), toast());
    }

    @Test
    public void forgottenPinMailedThenServerDown() throws Exception {
        launchStart("1234", ADDRESS);
        Dialog lock = lock();
        // With an address stored, the lock's link mails a new four-digit PIN and saves it as the
        // setup's PIN.
        click(lock, R.id.recovery_hint);
        MimeMessage sent = onlyMail();
        assertEquals(ADDRESS, sent.getRecipients(Message.RecipientType.TO)[0].toString());
        String body = GreenMailUtil.getBody(sent).trim();
        assertTrue(body, body.matches(str(R.string.email_text) + " \\d{4}"));
        // The last four characters of the body are the new PIN.
        String newPin = body.substring(body.length() - 4);
        assertEquals(newPin, storedSetup().pin);
        assertEquals(str(R.string.recovery_start) + " " + ADDRESS, toast());

        // The link is back after two minutes, as "send again".
        TextView link = (TextView) lock.findViewById(R.id.recovery_hint);
        assertEquals(View.GONE, link.getVisibility());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.timer_pin).getVisibility());
        // 121 seconds of looper time runs just past the two-minute timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals(View.VISIBLE, link.getVisibility());
        assertEquals(str(R.string.send_again), link.getText().toString());

        // With the server down the send fails and the mailed PIN stays.
        mail.stop();
        // With the server stopped the send fails: the toast reports it and the PIN mailed earlier
        // stays.
        click(lock, R.id.recovery_hint);
        assertEquals(str(R.string.email_sending_faild), toast());
        assertEquals(newPin, storedSetup().pin);
        type(lock, newPin);
        assertFalse(lock.isShowing());
    }
}
