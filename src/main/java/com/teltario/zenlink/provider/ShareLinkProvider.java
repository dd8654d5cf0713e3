/*
 * Stores settings in an SQLite database behind a content provider. The URI path picks the table
 * through sMatcher, and every write notifies observers of that URI. The database file is created
 * on first access, with defaults of 0 for both settings flags and 1 for an app's enabled flag.
 * Inserts replace on conflict, which keeps one settings row and one row per package.
 */
package com.teltario.zenlink.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.HashMap;

/**
 * Notification mirroring settings, read by NotificationListener: SETTINGS_URI holds one row
 * (notification_sync, wifi_only as 1/0), APPS_URI a row per app (package_name, enabled 1/0). It
 * runs in the app's process, so callers may use it directly.
 */
public class ShareLinkProvider extends ContentProvider {
    public static final String AUTHORITY = "com.teltario.zenlink.provider";
    public static final Uri SETTINGS_URI = Uri.parse("content://" + AUTHORITY + "/settings");
    public static final Uri APPS_URI = Uri.parse("content://" + AUTHORITY + "/apps");

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(AUTHORITY, "settings", 1);
        sMatcher.addURI(AUTHORITY, "apps", 2);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "sharelink_provider.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY, notification_sync INTEGER"
                        + " DEFAULT 0, wifi_only INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE apps (package_name TEXT PRIMARY KEY, enabled INTEGER DEFAULT 1)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Unmatched URIs throw, so every entry point rejects paths other than settings and apps.
     */
    private static String table(Uri uri) {
        switch (sMatcher.match(uri)) {
            case 1:
                return "settings";
            case 2:
                return "apps";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return mHelper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    /** The settings table keeps one row: a second insert replaces the first. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        if (table.equals("settings")) {
            // The caller's values are copied before _id is forced to 1, so the caller's object
            // stays unchanged.
            values = new ContentValues(values);
            values.put("_id", 1);
        }
        // REPLACE deletes the old row and inserts the new one, so columns not given fall back to
        // their defaults: inserting only wifi_only=1 resets notification_sync to 0. For apps the
        // package name is the key, so a second insert for a package replaces its flag.
        long id = mHelper.getWritableDatabase().insertWithOnConflict(table, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(uri, null);
        // The id is the row id, which is 1 for settings and -1 if the insert failed.
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    /** An update of the settings before any insert creates the row. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count = db.update(table, values, selection, selectionArgs);
        // Apps get no such fallback: updating an unknown package changes 0 rows.
        if (count == 0 && table.equals("settings")) {
            // insert notifies observers itself, so the notify below is skipped.
            insert(uri, values);
            return 1;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + table(uri);
    }

    public void setAppEnabled(String packageName, boolean enabled) {
        ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        values.put("enabled", enabled ? 1 : 0);
        // Goes through insert, so the row is created or replaced and observers are notified.
        insert(APPS_URI, values);
    }

    /** Every app with a stored switch: package name to enabled. */
    public HashMap<String, Boolean> getAppList() {
        HashMap<String, Boolean> apps = new HashMap<>();
        Cursor c = query(APPS_URI, new String[]{"package_name", "enabled"}, null, null, null);
        try {
            while (c.moveToNext()) {
                // Any value other than 1 reads as disabled.
                apps.put(c.getString(0), c.getInt(1) == 1);
            }
        } finally {
            c.close();
        }
        return apps;
    }
}
