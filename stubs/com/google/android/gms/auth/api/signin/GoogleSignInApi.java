// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInApi. Google
// sign-in is not rebuilt: a sign-in answer succeeds only with the account a test handed in to
// GooglePlayServicesUtil.setTestAccount; otherwise, or without answer data, it is cancelled.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final int SIGN_IN_CANCELLED = 12501;

    /** The screen that lets the user pick an account; its answer goes to getSignInResultFromIntent. */
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        GoogleSignInAccount account = GooglePlayServicesUtil.getTestSignInAccount();
        if (data == null || account == null) {
            return new GoogleSignInResult(new Status(SIGN_IN_CANCELLED), null);
        }
        return new GoogleSignInResult(new Status(Status.SUCCESS), account);
    }
}
