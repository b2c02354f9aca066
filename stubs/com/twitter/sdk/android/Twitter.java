// Stand-in for Twitter Kit's com.twitter.sdk.android.Twitter: entry point to the session manager.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.SessionManager;

public class Twitter {
    private static final SessionManager SESSION_MANAGER = new SessionManager();

    public static SessionManager getSessionManager() {
        return SESSION_MANAGER;
    }

    public static void logOut() {
        SESSION_MANAGER.clearActiveSession();
    }
}
