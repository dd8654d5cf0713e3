// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil (not served). The
// token names the account ("account:<name>"); the cloud replacement (stubs/cloud-server.js) signs
// in whoever the token names, so two devices of one account meet there.
package com.google.android.gms.auth;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope, Bundle extras)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || !accountName.equals(GoogleApiClient.getDefaultAccount(context))) {
            throw new UserRecoverableAuthException("account not chosen: " + accountName);
        }
        return "account:" + accountName;
    }
}
