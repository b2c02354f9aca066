// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInResult.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {
    private final Status status;
    private final GoogleSignInAccount signInAccount;

    GoogleSignInResult(Status status, GoogleSignInAccount signInAccount) {
        this.status = status;
        this.signInAccount = signInAccount;
    }

    public Status getStatus() {
        return status;
    }

    public boolean isSuccess() {
        return status.isSuccess();
    }

    /** Null unless the sign-in succeeded. */
    public GoogleSignInAccount getSignInAccount() {
        return signInAccount;
    }
}
