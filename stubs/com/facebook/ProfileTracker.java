// Stand-in for the Facebook SDK's com.facebook.ProfileTracker: reports changes of the current
// profile while tracking.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class ProfileTracker {
    private static final List<ProfileTracker> TRACKERS = new ArrayList<>();

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        if (!TRACKERS.contains(this)) {
            TRACKERS.add(this);
        }
    }

    public void stopTracking() {
        TRACKERS.remove(this);
    }

    static void notifyChanged(Profile oldProfile, Profile currentProfile) {
        // A copy, since a tracker may stop tracking from inside its callback.
        for (ProfileTracker tracker : new ArrayList<>(TRACKERS)) {
            tracker.onCurrentProfileChanged(oldProfile, currentProfile);
        }
    }
}
