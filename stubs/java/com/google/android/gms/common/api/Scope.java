// Stand-in for Google Play services' com.google.android.gms.common.api.Scope (not served).
package com.google.android.gms.common.api;

public final class Scope {
    private final String mScope;

    public Scope(String scope) {
        mScope = scope;
    }

    @Override
    public String toString() {
        return mScope;
    }
}
