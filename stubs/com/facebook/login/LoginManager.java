// Stand-in for the Facebook SDK's com.facebook.login.LoginManager. Facebook login is not rebuilt:
// the login screen's answer comes back to the calling activity's onActivityResult with the
// Facebook request code, as the real login does, and from there through the CallbackManager to
// the registered FacebookCallback. With no account handed in by a test the answer is a cancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

public class LoginManager {
    private static final int REQUEST_CODE = 64206;

    private static LoginManager instance;
    private static Profile testProfile;
    private static AccessToken testAccessToken;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Test-only: the account the login screen answers with from now on; a null id removes it, so
     * that logins are cancelled again.
     */
    public static void setTestAccount(String id, String name, String token) {
        if (id == null) {
            testProfile = null;
            testAccessToken = null;
        } else {
            testProfile = new Profile(id, name);
            testAccessToken = new AccessToken(token);
        }
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && testProfile != null) {
                    AccessToken.setCurrentAccessToken(testAccessToken);
                    Profile.setCurrentProfile(testProfile);
                    callback.onSuccess(new LoginResult());
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int resultCode = testProfile != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
                deliverResult(activity, REQUEST_CODE, resultCode);
            }
        });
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
