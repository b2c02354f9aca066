// Stand-in for Google Play services' com.google.android.gms.plus.Plus: the Google+ API, whose
// current person is the account a test handed in to GooglePlayServicesUtil.setTestAccount.
package com.google.android.gms.plus;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public class Plus {
    public static final Api<Void> API = new Api<>("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");
    public static final People PeopleApi = new People();

    public static final class People {
        private People() {
        }

        /** The signed-in person, or null while the client is not connected. */
        public Person getCurrentPerson(GoogleApiClient client) {
            return client.isConnected() ? GooglePlayServicesUtil.getTestPerson() : null;
        }
    }
}
