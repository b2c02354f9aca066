/*
 * Tests, under Robolectric, when Utils.canShowReview reports the review prompt as due and how
 * Utils.setReviewShown and Utils.setDateReview change the stored review state. The answer depends
 * on the review time, the opening count and the needed openings held in the app's default
 * SharedPreferences, and also on the static fields Utils.countReviewDialog and Utils.reviewTime.
 * Each test writes those preferences, either directly through store or through the Utils setters,
 * and then checks canShowReview or reads the preferences back. setUp resets both static fields,
 * because static state stays alive from one test to the next in the same process.
 */
package com.ik.ovu;

import android.content.Context;
import android.content.SharedPreferences;

import com.ik.ovu.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * When the review prompt is due (Utils.canShowReview) and how the review date moves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPeriodTracker.class)
public class ReviewRulesTest {

    /**
     * Preferences file named after the package, which is the same file store writes and the
     * assertions read back.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        // A null reviewTime means no earlier showing is counted. A count of 10 is the action count
        // at which the first test expects the prompt to be due.
        Utils.reviewTime = null;
        Utils.countReviewDialog = 10;
    }

    /**
     * The current time moved by amount units of a Calendar field. A negative amount gives a past
     * moment, so HOUR with -1 is one hour ago.
     */
    private static long fromNow(int field, int amount) {
        Calendar cal = Calendar.getInstance();
        cal.add(field, amount);
        return cal.getTimeInMillis();
    }

    private void store(long timeReview, int openApp, int maxOpenApp) {
        // commit writes synchronously, so a canShowReview call made right after this one sees the
        // new values.
        prefs.edit().putLong(Utils.TIME_REVIEW, timeReview).putInt(Utils.OPEN_APP, openApp)
                .putInt(Utils.MAX_OPEN_APP, maxOpenApp).commit();
    }

    @Test
    public void dueOnlyAfterItsTimeEnoughOpeningsAndTenActions() {
        // Baseline for the due case: time reached an hour ago, 3 of 3 openings, and 10 actions.
        store(fromNow(Calendar.HOUR, -1), 3, 3);
        assertTrue(Utils.canShowReview());

        Utils.countReviewDialog = 9;                 // nine actions in this run
        assertFalse(Utils.canShowReview());
        Utils.countReviewDialog = 10;

        store(fromNow(Calendar.HOUR, 1), 3, 3);       // time not yet reached
        assertFalse(Utils.canShowReview());

        // The time has passed, but 4 openings out of the 5 needed keeps the prompt from being due.
        store(fromNow(Calendar.HOUR, -1), 4, 5);      // after a postponement five openings are needed
        assertFalse(Utils.canShowReview());
        store(fromNow(Calendar.HOUR, -1), 5, 5);
        assertTrue(Utils.canShowReview());
    }

    @Test
    public void shownPromptStaysDueForHalfAnHour() {
        store(fromNow(Calendar.HOUR, -1), 3, 3);
        // Marks the prompt as shown, which sets REVIEW_IGNORED and starts Utils.reviewTime. The
        // lines below then move that moment back in time.
        Utils.setReviewShown();
        assertTrue(prefs.getBoolean(Utils.REVIEW_IGNORED, false));
        assertTrue(Utils.canShowReview());

        // 29 minutes back is still inside the half-hour window, while 31 minutes back (the next
        // step) is outside it.
        Utils.reviewTime.setTimeInMillis(fromNow(Calendar.MINUTE, -29));
        assertTrue(Utils.canShowReview());
        Utils.reviewTime.setTimeInMillis(fromNow(Calendar.MINUTE, -31));
        assertFalse(Utils.canShowReview());

        // a second showing does not move the first one's moment
        Utils.setReviewShown();
        // reviewTime stays at the 31-minute-old moment, so the prompt is still not due.
        assertFalse(Utils.canShowReview());
    }

    @Test
    public void firstReviewDateIsKeptUntilAPostponement() {
        long first = fromNow(Calendar.HOUR, 72);
        // This test's preferences hold no review time yet, so this call stores the date and sets
        // the needed openings to 3.
        Utils.setDateReview(cal(first), false);       // first launch: stored, three openings needed
        assertEquals(first, prefs.getLong(Utils.TIME_REVIEW, 0));
        assertEquals(3, prefs.getInt(Utils.MAX_OPEN_APP, 0));

        // A later date passed without the postpone flag leaves the stored time at first.
        Utils.setDateReview(cal(fromNow(Calendar.HOUR, 96)), false);    // later launches keep it
        assertEquals(first, prefs.getLong(Utils.TIME_REVIEW, 0));

        long later = fromNow(Calendar.MONTH, 2);
        // With the postpone flag the stored time is overwritten. Right after the call, the needed
        // openings still read 3.
        Utils.setDateReview(cal(later), true);        // a postponement moves it
        assertEquals(later, prefs.getLong(Utils.TIME_REVIEW, 0));
        assertEquals(3, prefs.getInt(Utils.MAX_OPEN_APP, 0));
    }

    /**
     * Wraps a millisecond value in a Calendar for setDateReview, so the stored long can be
     * compared with the exact input millis.
     */
    private static Calendar cal(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal;
    }
}
