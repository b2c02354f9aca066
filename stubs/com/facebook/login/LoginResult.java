// Stand-in for the Facebook SDK's com.facebook.login.LoginResult: handed to onSuccess of a login
// (callers read the outcome from Profile and AccessToken).
package com.facebook.login;

public class LoginResult {
    LoginResult() {
    }
}
