/*
 * Keeps a per-catalog, per-language history of search keywords in the private "keywords"
 * preferences file, stored as one string joined by "_,_". syncKeywordsFromServer fetches keywords
 * through ArticleService and feeds each one into saveKeywords. saveKeywords reads the current
 * list, prepends the new entry, drops duplicates and caps the scan at fifty before writing back.
 * Both getSavedKeywords overloads read the same key, built by getCatalogKeywordsPrefKey, so
 * readers and writers agree on where the list lives.
 */
package com.uservoice.uservoicesdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.uservoice.uservoicesdk.ekm.EKMApiCallback;
import com.uservoice.uservoicesdk.service.ArticleService;

import java.util.ArrayList;
import java.util.Arrays;

public class KeywordsHelper {

    private static final String TAG = KeywordsHelper.class.getSimpleName();

    public interface KeywordsUpdateCallback {
        void onCallback(String[] keywords);
    }

    /**
     * Asynchronous: results arrive in the ArticleService callback, and a failed request or an
     * empty array leaves storage untouched and skips the callback.
     */
    public static void syncKeywordsFromServer(final Context context, final String catalogId, final String language, final KeywordsUpdateCallback callback) {
        ArticleService articleService = new ArticleService(context);
        articleService.getKeywords(catalogId, null, null, new EKMApiCallback<String[]>() {
            @Override
            public void onSuccess(String[] keywords) {
                LogUtils.d(TAG, "Get keywords", Arrays.toString(keywords));
                if (keywords.length != 0) {
                    // Walks backwards because saveKeywords prepends each entry, so after the loop
                    // keywords[0] sits at the head of the stored list; this relies on apply()
                    // updating the in-memory preferences before the next read.
                    for (int i = keywords.length - 1; i >= 0; i--) {
                        saveKeywords(context, catalogId, language, keywords[i]);
                    }
                    if (null != callback) {
                        callback.onCallback(keywords);
                    }
                }
            }

            @Override
            public void onFail(Response response) {
            }
        });
    }

    public static ArrayList<String> getSavedKeywords(Context context, String catalogId, String language) {
        String prefKey = getCatalogKeywordsPrefKey(catalogId, language);

        SharedPreferences prefs = context.getSharedPreferences("keywords", Context.MODE_PRIVATE);
        String keywordsString = prefs.getString(prefKey, null);
        ArrayList<String> savedKeywordsHistory;
        if (keywordsString == null) {
            savedKeywordsHistory = new ArrayList<>();
        } else {
            // A stored empty string splits into a one-element list holding "", which this overload
            // returns as is.
            String[] keywords = keywordsString.split("_,_");
            savedKeywordsHistory = new ArrayList<>(Arrays.asList(keywords));
        }

        return savedKeywordsHistory;
    }

    /**
     * Case-insensitive substring filter over the saved list; an empty or null subString returns
     * the whole list, and empty entries are skipped here.
     */
    public static ArrayList<String> getSavedKeywords(Context context, String catalogId, String language, String subString) {
        ArrayList<String> savedKeywordsHistory;
        if (TextUtils.isEmpty(subString)) {
            savedKeywordsHistory = getSavedKeywords(context, catalogId, language);
        } else {
            String lowerCaseSubString = subString.toLowerCase();
            String prefKey = getCatalogKeywordsPrefKey(catalogId, language);

            SharedPreferences prefs = context.getSharedPreferences("keywords", Context.MODE_PRIVATE);
            String keywordsString = prefs.getString(prefKey, null);
            if (keywordsString == null) {
                savedKeywordsHistory = new ArrayList<>();
            } else {
                String[] keywords = keywordsString.split("_,_");

                savedKeywordsHistory = new ArrayList<>();
                for (int i = 0; i < keywords.length; i++) {
                    if (!TextUtils.isEmpty(keywords[i])) {
                        String lowerCaseKeyword = keywords[i].toLowerCase();
                        if (lowerCaseKeyword.contains(lowerCaseSubString)) {
                            savedKeywordsHistory.add(keywords[i]);
                        }
                    }
                }
            }
        }
        return savedKeywordsHistory;
    }

    public static void saveKeywords(Context context, String catalogId, String language, String str) {
        // Don't lower case the search text
        ArrayList<String> newKeywordsHistory = getSavedKeywords(context, catalogId, language);
        newKeywordsHistory.add(0, str);

        ArrayList<String> addedKeywords = new ArrayList<>();

        // The counter advances for every scanned entry, duplicates included, so only the first
        // fifty positions of the merged list are considered and the result can hold fewer than
        // fifty distinct keywords.
        int i = 1; // maximum 50
        String newKeywordsStr = "";
        for (String keyword: newKeywordsHistory) {
            if (i <= 50) {
                // Keeps the first occurrence, so a keyword saved again moves to the front rather
                // than appearing twice.
                if (!addedKeywords.contains(keyword)) {
                    addedKeywords.add(keyword);
                    if (!TextUtils.isEmpty(newKeywordsStr)) {
                        newKeywordsStr += "_,_";
                    }
                    newKeywordsStr += keyword;
                }
            } else {
                break;
            }
            ++i;
        }

        SharedPreferences prefs = context.getSharedPreferences("keywords", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getCatalogKeywordsPrefKey(catalogId, language), newKeywordsStr);
        editor.apply();
    }

    /**
     * Empty inputs fall back to fixed placeholders and both parts are lower-cased, e.g. catalogId
     * "ABC" with a null language gives "keywords_abc_nolanguage".
     */
    private static String getCatalogKeywordsPrefKey(String catalogId, String language) {
        if (TextUtils.isEmpty(catalogId)) {
            catalogId = "global";
        }

        if (TextUtils.isEmpty(language)) {
            language = "nolanguage";
        }

        StringBuilder result = new StringBuilder("keywords");
        result.append("_").append(catalogId.toLowerCase());
        result.append("_").append(language.toLowerCase());
        return result.toString();
    }


}
