// Stand-in for Google Play services' com.google.android.gms.analytics.GoogleAnalytics (not
// served): analytics go nowhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics sInstance = new GoogleAnalytics();
    private final Logger mLogger = new Logger();

    public static GoogleAnalytics getInstance(Context context) {
        return sInstance;
    }

    public Logger getLogger() {
        return mLogger;
    }

    public void setLocalDispatchPeriod(int seconds) {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    /**
     * The flag is dropped, unlike the library, which keeps it and then sends no hits.
     */
    public void setAppOptOut(boolean optOut) {
    }
}
