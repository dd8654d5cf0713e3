/*
 * SQLite helper for the local history of text transfers, held in a single table. insertData adds
 * rows. updateHistory and deleteData find rows by four columns: text, create_time, owner and tags.
 * getAll returns a cursor ordered by create_time, and clearAll empties the table. Every public
 * method synchronizes on the helper instance, so calls on one instance do not interleave.
 */
package com.teltario.zenlink;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.teltario.zenlink.azure.TextTransferItem;

public class TextTransferDB extends SQLiteOpenHelper {
    /**
     * Raising this number runs onUpgrade on existing installs, which drops all stored history.
     */
    protected static final int DB_VERSION = 2;

    public static final String DB_TABLE = "texttransfer";
    public static final String DB_CONTENT = "text";
    public static final String DB_TITLE = "title";
    public static final String DB_TIME = "time";
    public static final String DB_CREATED_TIME = "create_time";
    public static final String DB_FINISHED_TIME = "done_time";
    public static final String DB_STATUS = "status";
    public static final String DB_DEV_TYPE = "device_type";
    public static final String DB_DEV_TAG = "tags";
    public static final String DB_DEV_OWNER = "owner";

    private static final String DB_NAME = "texttransfer";

    public TextTransferDB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String SPACE = " ";
        String COMMA = ", ";
        String CREATE_TABLE = "CREATE TABLE ";
        String PRIMARY_KEY = "INTEGER PRIMARY KEY";
        String AUTOINCREMENT = "AUTOINCREMENT";
        String TEXT = "TEXT";
        String INTEGER = "INTEGER";
        // Default for the time column: the current UTC time as month/day hour:minute:second text,
        // with no year.
        String TIMESTAMP = "DATETIME DEFAULT (STRFTIME('%m/%d %H:%M:%S', 'NOW'))";

        db.execSQL(CREATE_TABLE + TextTransferDB.DB_TABLE + " ("
                + "_id" + SPACE + PRIMARY_KEY + SPACE + AUTOINCREMENT + COMMA
                + TextTransferDB.DB_TITLE + SPACE + "TITLE" + COMMA
                + TextTransferDB.DB_CONTENT + SPACE + TEXT + COMMA
                + TextTransferDB.DB_CREATED_TIME + SPACE + TEXT + COMMA
                + TextTransferDB.DB_FINISHED_TIME + SPACE + TEXT + COMMA
                + TextTransferDB.DB_TIME + SPACE + TIMESTAMP + COMMA
                + TextTransferDB.DB_DEV_OWNER + SPACE + INTEGER + COMMA
                + TextTransferDB.DB_DEV_TYPE + SPACE + TEXT + COMMA
                + TextTransferDB.DB_DEV_TAG + SPACE + TEXT + COMMA
                + TextTransferDB.DB_STATUS + SPACE + INTEGER + SPACE + "DEFAULT" + SPACE
                + "0" + SPACE + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change simply recreates the table, so no rows are carried across.
        String DROP_TABLE = "DROP TABLE IF EXISTS ";
        db.execSQL(DROP_TABLE + TextTransferDB.DB_TABLE);
        onCreate(db);
    }

    public long insertData(TextTransferItem ttItem) {
        synchronized (this)
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues v = new ContentValues();
            v.put(TextTransferDB.DB_TITLE, ttItem.title);
            v.put(TextTransferDB.DB_CONTENT, ttItem.text);
            v.put(TextTransferDB.DB_CREATED_TIME, ttItem.timestamp);
            v.put(TextTransferDB.DB_STATUS, ttItem.state);
            v.put(TextTransferDB.DB_DEV_OWNER, ttItem.owner);
            v.put(TextTransferDB.DB_DEV_TYPE, ttItem.deviceType);
            v.put(TextTransferDB.DB_DEV_TAG, ttItem.tags);

            // _id is not supplied and no other column is unique, so the replace never applies and
            // every call adds a row. The method returns 0L whatever happens, and the new row id is
            // discarded.
            db.insertWithOnConflict(TextTransferDB.DB_TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
            return 0L;
        }
    }

    public int deleteData(TextTransferItem ttItem) {
        synchronized (this)
        {
            SQLiteDatabase db = this.getWritableDatabase();
            // This query only logs when the table is empty. The cursor is closed before the delete
            // runs.
            Cursor dbCursor = db.rawQuery("SELECT * FROM " + DB_TABLE, null);
            if (!dbCursor.moveToFirst()) {
                Log.d("TextTransferDB", "query no history");
            }
            dbCursor.close();
            // Returns the number of rows removed, which covers every identical match. A null field
            // binds as NULL, and "= NULL" matches nothing in SQL, so such an item is never
            // deleted.
            return db.delete(TextTransferDB.DB_TABLE, DB_CONTENT + " = ? AND " + DB_CREATED_TIME
                    + " = ? AND " + DB_DEV_OWNER + " = ? AND " + DB_DEV_TAG + " = ?", new String[] {
                            ttItem.text, ttItem.timestamp, String.valueOf(ttItem.owner), ttItem.tags
                    });
        }
    }

    /**
     * The caller owns the returned cursor and must close it. Sorting compares the create_time
     * values as text, newest-looking first.
     */
    public Cursor getAll() {
        synchronized (this)
        {
            SQLiteDatabase db = this.getWritableDatabase();
            return db.query(false, TextTransferDB.DB_TABLE, null, null, null, null, null,
                    TextTransferDB.DB_CREATED_TIME + " DESC", null);
        }
    }

    /**
     * AUTOINCREMENT keeps its counter, so ids of new rows keep rising after the table is cleared.
     */
    public void clearAll() {
        synchronized (this)
        {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(TextTransferDB.DB_TABLE, null, null);
        }
    }

    /**
     * This is the only writer of done_time. It matches rows the same way as deleteData and returns
     * the count changed, which is 0 when nothing matches.
     */
    public int updateHistory(TextTransferItem ttItem) {
        synchronized (this) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues v = new ContentValues();
            v.put(TextTransferDB.DB_TITLE, ttItem.title);
            v.put(TextTransferDB.DB_CONTENT, ttItem.text);
            v.put(TextTransferDB.DB_CREATED_TIME, ttItem.timestamp);
            v.put(TextTransferDB.DB_FINISHED_TIME, ttItem.doneTime);
            v.put(TextTransferDB.DB_STATUS, ttItem.state);
            v.put(TextTransferDB.DB_DEV_OWNER, ttItem.owner);
            v.put(TextTransferDB.DB_DEV_TYPE, ttItem.deviceType);
            v.put(TextTransferDB.DB_DEV_TAG, ttItem.tags);

            return db.update(TextTransferDB.DB_TABLE, v, DB_CONTENT + " = ? AND "
                    + DB_CREATED_TIME + " = ? AND " + DB_DEV_OWNER + " = ? AND " + DB_DEV_TAG
                    + " = ?", new String[] {
                            ttItem.text, ttItem.timestamp, String.valueOf(ttItem.owner), ttItem.tags
                    });
        }
    }
}
