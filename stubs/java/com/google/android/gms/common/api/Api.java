// Stand-in for Google Play services' com.google.android.gms.common.api.Api (not served): names an
// API added to a GoogleApiClient; only a sign-in API needs the user's account.
package com.google.android.gms.common.api;

public final class Api {
    final boolean needsAccount;

    public Api(boolean needsAccount) {
        this.needsAccount = needsAccount;
    }
}
