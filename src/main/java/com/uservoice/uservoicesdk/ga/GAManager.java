/*
 * Builds analytics events for article reads and searches. Each event goes through send, which
 * drops it unless isGAEnable passes. sendGeneralGA has no such check and sends to whatever tracker
 * id it is given.
 */
package com.uservoice.uservoicesdk.ga;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.util.LogUtils;

/**
 * Google Analytics events of the help SDK, sent only while the user allows analytics (the system
 * setting "asus_analytics" is 1, as the host app reads it).
 */
public class GAManager {

    private static final String TAG = GAManager.class.getSimpleName();
    private static final String TRACKER_ID = "UA-00000000-0";

    /**
     * False when UserVoice has no context yet, so nothing is sent before one is set. A missing
     * setting reads as 0, which means disabled.
     */
    public static boolean isGAEnable() {
        Context context = UserVoice.getContext();
        return context != null
                && Settings.System.getInt(context.getContentResolver(), "asus_analytics", 0) == 1;
    }

    public static void sendGeneralGA(Context context, String trackerId, String category, String action, String label) {
        LogUtils.v(TAG, "send", category, action, label);
        // Each call asks GoogleAnalytics for a new tracker for the id instead of keeping one.
        GoogleAnalytics.getInstance(context).newTracker(trackerId).send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    private static void send(Context context, String category, String action, String label) {
        if (isGAEnable()) {
            sendGeneralGA(context, TRACKER_ID, category, action, label);
        }
    }

    public static class FAQ {
        /**
         * An article was opened; the label is "catalog:articleId".
         */
        public static void Read(Context context, String catalog, String articleId) {
            // For example, catalog "phone" and article "123" give the label "phone:123".
            send(context, "faq", "read", catalog + ":" + articleId);
        }
    }

    public static class SEARCH {
        public static void crossSearch(Context context, String query) {
            // The raw query is the label.
            send(context, "search", "cross_search", query);
        }

        public static void catalogSearch(Context context, String catalog, String query) {
            // The label joins catalog and query with a colon, as in FAQ.Read.
            send(context, "search", "catalog_search", catalog + ":" + query);
        }
    }
}
