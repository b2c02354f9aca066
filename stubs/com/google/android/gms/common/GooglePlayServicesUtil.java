// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil. Google
// sign-in is not rebuilt: Play services count as missing unless a test has handed in an account,
// which then answers the sign-in and the Plus connection.
package com.google.android.gms.common;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.plus.model.people.Person;

public class GooglePlayServicesUtil {
    private static GoogleSignInAccount testSignInAccount;
    private static Person testPerson;

    /**
     * Test-only: makes Play services available with this account; a null id removes it, so that
     * Play services are missing again.
     */
    public static void setTestAccount(String id, String displayName, String idToken, String profileUrl) {
        if (id == null) {
            testSignInAccount = null;
            testPerson = null;
        } else {
            testSignInAccount = new GoogleSignInAccount(id, displayName, idToken);
            testPerson = new Person(id, displayName, profileUrl);
        }
    }

    /** The account Google sign-in answers with, null when none is available. */
    public static GoogleSignInAccount getTestSignInAccount() {
        return testSignInAccount;
    }

    /** The person the Plus API answers with, null when none is available. */
    public static Person getTestPerson() {
        return testPerson;
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return testSignInAccount != null ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
