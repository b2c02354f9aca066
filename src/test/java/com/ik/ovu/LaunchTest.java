/*
 * Asks the package manager for the app's launch intent, builds the activity it names and runs the
 * main looper's queued work so that screen can start its successor. The intent that screen started
 * is then built into a second activity and its class is printed. The checks require the launcher
 * to be Splash, finishing, and the screen it opened to be the welcome screen, as on a first run.
 */
package com.ik.ovu;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ik.ovu.activities.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone's launcher does: the manifest's launcher activity, with the app's own
 * PeriodTracker, and prints which screen opened. The README's start command runs this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPeriodTracker.class)
public class LaunchTest {

    @Test
    public void launcherOpensWelcomeOnFirstRun() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launch intent names its activity only by class name, so the class is loaded by
        // reflection before Robolectric can build it.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The shadow records the intent passed to startActivity; building from that intent keeps
        // any extras the splash put in it.
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity opened = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Launcher " + launcher.getName() + " opened " + opened.getClass().getName());

        assertEquals(Splash.class, launcher);
        assertTrue(splash.isFinishing());
        assertEquals(WelcomeActivity.class, opened.getClass());
    }
}
