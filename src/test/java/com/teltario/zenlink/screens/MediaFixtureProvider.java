/*
 * Registers an in-memory SQLite provider under the MediaStore authority, with images, video and
 * audio tables that share one column layout. add() inserts a row for a real file through the
 * resolver, so insert reads the table from the uri and returns the table uri with the new row id
 * appended. query reads the same table, wrapping a caller's selection in parentheses, or, for an
 * item uri, replacing it with an id match. getType, delete and update do nothing.
 */
package com.teltario.zenlink.screens;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/**
 * Test fixture standing in for the system's media provider: images, video and audio tables in
 * memory. Like the platform's provider it puts the selection in parentheses, which the picker's
 * bucket query relies on.
 */
public class MediaFixtureProvider extends ContentProvider {
    /**
     * Created in onCreate and held for the provider's life; nothing is written to disk.
     */
    private SQLiteDatabase mDb;

    static void register() {
        // Claims MediaStore.AUTHORITY, so the standard media content uris resolve to this
        // provider.
        Robolectric.setupContentProvider(MediaFixtureProvider.class, MediaStore.AUTHORITY);
    }

    /** Adds one media row for a file; returns its content uri. */
    static Uri add(android.content.Context context, Uri table, java.io.File file, String mime, String bucket) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        v.put(MediaStore.MediaColumns.TITLE, file.getName());
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        v.put(MediaStore.MediaColumns.SIZE, file.length());
        // Stored in seconds: lastModified is in milliseconds, so 1 700 000 000 123 becomes 1 700
        // 000 000.
        v.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        v.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, bucket);
        // The parent path's hashCode as text, so files in the same folder share one bucket id.
        v.put(MediaStore.MediaColumns.BUCKET_ID, String.valueOf(file.getParent().hashCode()));
        return context.getContentResolver().insert(table, v);
    }

    @Override
    public boolean onCreate() {
        // A null path makes SQLiteDatabase.create give an in-memory database.
        mDb = SQLiteDatabase.create(null);
        for (String t : new String[]{"images", "video", "audio"}) {
            mDb.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY, title TEXT, _display_name TEXT,"
                    + " _data TEXT, album TEXT, artist TEXT, duration INTEGER, mime_type TEXT,"
                    + " date_modified INTEGER, _size INTEGER, bucket_display_name TEXT, bucket_id TEXT)");
        }
        return true;
    }

    // content://media/external/<table>/media[/<id>]
    private static String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, which is
        // appended as it is.
        return ContentUris.withAppendedId(uri, mDb.insert(table(uri), null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null selection stays null, so the query is unfiltered.
        String where = selection == null ? null : "(" + selection + ")";
        // Four or more segments means an item uri such as .../images/media/7: the caller's
        // selection is replaced by _id=7, while selectionArgs are still passed through.
        if (uri.getPathSegments().size() > 3) {
            where = "_id=" + ContentUris.parseId(uri);
        }
        return mDb.query(table(uri), projection, where, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
