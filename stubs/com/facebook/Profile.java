// Stand-in for the Facebook SDK's com.facebook.Profile: the logged-in account's public profile.
package com.facebook;

public class Profile {
    private static Profile currentProfile;

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Null while no account is logged in. */
    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    /** Replaces the current profile and tells the tracking ProfileTrackers when it changed. */
    public static void setCurrentProfile(Profile profile) {
        Profile oldProfile = currentProfile;
        currentProfile = profile;
        if (oldProfile != profile) {
            ProfileTracker.notifyChanged(oldProfile, profile);
        }
    }
}
