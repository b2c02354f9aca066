// Stand-in for Twitter Kit's session manager (what Twitter.getSessionManager() returns): holds
// the session of the authorized account.
package com.twitter.sdk.android.core;

public class SessionManager {
    private TwitterSession activeSession;

    public TwitterSession getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(TwitterSession session) {
        activeSession = session;
    }

    public void clearActiveSession() {
        activeSession = null;
    }
}
