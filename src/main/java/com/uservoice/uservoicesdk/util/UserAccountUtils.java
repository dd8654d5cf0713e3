/*
 * Caches the user's email, name and OAuth token pair in the app's default shared preferences.
 * getCacheToken with email and name returns the stored token only when both match what was saved
 * alongside it, so a change of identity makes the cached token unusable without deleting it.
 */
package com.uservoice.uservoicesdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.uservoice.uservoicesdk.bean.Token;

public class UserAccountUtils {

    private static SharedPreferences getSharedPreferences(final Context context) {
        final Context ctx = context.getApplicationContext();
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static void saveEmailAndName(Context context, String Email, String Name) {
        SharedPreferences prefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("email", Email);
        editor.putString("name", Name);
        editor.apply();
    }

    public static String getName(final Context context) {
        final SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getString("name", "");
    }

    public static String getEMail(final Context context) {
        final SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getString("email", "");
    }

    private static Token getCacheToken(Context context) {
        final SharedPreferences prefs = getSharedPreferences(context);
        String oauthToken = prefs.getString("token", "");
        String oauthTokenSecret = prefs.getString("secret", "");
        // Returns null unless both token and secret are non-empty; missing keys read as empty
        // strings.
        return (TextUtils.isEmpty(oauthToken) || TextUtils.isEmpty(oauthTokenSecret)) ? null : new Token(oauthToken, oauthTokenSecret);
    }

    public static Token getCacheToken(Context context, String email, String name) {
        // Missing stored values read as "", so a null email or name never matches, while an empty
        // one matches on a fresh install and then still yields null because no token is stored.
        return TextUtils.equals(email, getEMail(context)) && TextUtils.equals(name, getName(context)) ? getCacheToken(context) : null;
    }

    private static void saveToken(Context context, Token token) {
        final SharedPreferences prefs = getSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("token", token.getOauthToken());
        editor.putString("secret", token.getOauthTokenSecret());
        editor.apply();
    }

    /**
     * Writes identity first and then the token, in two separate apply() calls; token must be
     * non-null because its getters are called.
     */
    public static void saveToken(Context context, String email, String name, Token token) {
        saveEmailAndName(context, email, name);
        saveToken(context, token);
    }

}
