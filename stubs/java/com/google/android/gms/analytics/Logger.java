// Stand-in for Google Play services' com.google.android.gms.analytics.Logger (not served).
package com.google.android.gms.analytics;

public class Logger {
    public void setLogLevel(int level) {
    }
}
