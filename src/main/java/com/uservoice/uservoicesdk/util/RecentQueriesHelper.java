/*
 * Stores up to ten recent search queries, newest first, as one "_,_"-joined string under "queries"
 * in the private "recent_queries" preferences file. saveRecentQuery reads the list through
 * getSavedRecentQueries, prepends the new query, removes repeats and writes the result back.
 */
package com.uservoice.uservoicesdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class RecentQueriesHelper {

    private static final String TAG = RecentQueriesHelper.class.getSimpleName();

    public static ArrayList<String> getSavedRecentQueries(Context context) {
        ArrayList<String> savedQuriesHistory;
        // A null context yields an empty list instead of reading preferences.
        if (context == null) {
            savedQuriesHistory = new ArrayList<>();
        } else {
            SharedPreferences prefs = context.getSharedPreferences("recent_queries", Context.MODE_PRIVATE);
            String queriesString = prefs.getString("queries", null);
            if (queriesString == null) {
                savedQuriesHistory = new ArrayList<>();
            } else {
                String[] queries = queriesString.split("_,_");
                savedQuriesHistory = new ArrayList<>(Arrays.asList(queries));
            }
        }

        return savedQuriesHistory;
    }

    public static void saveRecentQuery(Context context, String query) {
        LogUtils.v(TAG, "saveRecentQuery", query);
        ArrayList<String> newQueriesHistory = getSavedRecentQueries(context);
        newQueriesHistory.add(0, query);

        ArrayList<String> addedQueries = new ArrayList<>();

        // Counts scanned positions including duplicates, so at most the first ten entries of the
        // merged list are examined; a repeated query is kept only at its newest position.
        int i = 1; // maximum 10
        String newQueriesStr = "";
        for (String item: newQueriesHistory) {
            if (i <= 10) {
                if (!addedQueries.contains(item)) {
                    addedQueries.add(item);
                    if (!TextUtils.isEmpty(newQueriesStr)) {
                        newQueriesStr += "_,_";
                    }
                    newQueriesStr += item;
                }
            } else {
                break;
            }
            ++i;
        }

        // With a null context the list is still built but nothing is written.
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("recent_queries", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("queries", newQueriesStr);
            editor.apply();
        }
    }

}
