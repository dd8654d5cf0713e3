// Stand-in for Google Play services' com.google.android.gms.auth.UserRecoverableAuthException
// (not served): the account asked for is not the app's chosen account.
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {
    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
