// Stand-in for Twitter Kit's com.twitter.sdk.android.core.identity.TwitterAuthClient. Twitter
// authorization is not rebuilt: the authorization screen's answer comes back to the calling
// activity's onActivityResult with the Twitter request code, which the activity forwards here.
// With no account handed in by a test the answer is a cancel and the callback gets failure().
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TwitterAuthClient {
    private static final int REQUEST_CODE = 140;

    private static TwitterSession testSession;

    private Callback<TwitterSession> pendingCallback;

    /**
     * Test-only: the account the authorization screen answers with from now on; a null userName
     * removes it, so that authorizations fail again.
     */
    public static void setTestAccount(long userId, String userName, String token) {
        testSession = userName == null ? null
                : new TwitterSession(new TwitterAuthToken(token), userId, userName);
    }

    public void authorize(final Activity activity, Callback<TwitterSession> callback) {
        pendingCallback = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int resultCode = testSession != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
                deliverResult(activity, REQUEST_CODE, resultCode);
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || pendingCallback == null) {
            return;
        }
        Callback<TwitterSession> callback = pendingCallback;
        pendingCallback = null;
        if (resultCode == Activity.RESULT_OK && testSession != null) {
            Twitter.getSessionManager().setActiveSession(testSession);
            callback.success(new Result<>(testSession));
        } else {
            callback.failure(new TwitterException("Authorization failed, request was canceled."));
        }
    }

    /** Hands a result to the activity's own onActivityResult, as the system does. */
    private static void deliverResult(Activity activity, int requestCode, int resultCode) {
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
                    int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, requestCode, resultCode, null);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
