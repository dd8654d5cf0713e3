package com.teltario.zenlink.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * Compares this app's version name with the one last confirmed in the prefs, to tell a first run
 * ever and the first run of a new version apart.
 */
public class ChangeLog {

    private static final String VERSION_KEY = "changelog_version";

    private final SharedPreferences mPrefs;
    private final String mLastVersion;
    private final String mThisVersion;

    public ChangeLog(Context context) {
        mPrefs = context.getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
        mLastVersion = mPrefs.getString(VERSION_KEY, "");
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        mThisVersion = (version == null) ? "" : version;
    }

    /** No version was ever confirmed. */
    public boolean firstRunEver() {
        return mLastVersion.isEmpty();
    }

    /** The confirmed version differs from this one. */
    public boolean firstRunNewVersion() {
        return !mLastVersion.equals(mThisVersion);
    }

    public void updateVersionInPreferences() {
        mPrefs.edit().putString(VERSION_KEY, mThisVersion).commit();
    }
}
