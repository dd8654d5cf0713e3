/*
 * Keeps the transfer history in one SQLite table, historyV2, which callers address by a unique
 * ShareId. Rows are inserted or replaced by ShareId, and updated and deleted by it. They are read
 * back all at once, newest first, for the list adapters, and each data method synchronizes on the
 * helper so calls on one instance run one at a time.
 */
package com.teltario.zenlink.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.teltario.zenlink.datastructure.ConstantValue;
import com.teltario.zenlink.records.ShareItem;

public class HistoryDB extends SQLiteOpenHelper {

    /**
     * The version that added PreferSDCard; onUpgrade adds that column to databases created before
     * it.
     */
    private static final int DATABASE_VERSION = ConstantValue.DB_VERSION_ADD_PREFER_SDCARD;
    /**
     * Time defaults to the current UTC time as fixed-width text with fractional seconds, so string
     * order matches time order, which the ordering in getAll depends on.
     */
    private static final String TABLE_CREATE =
            "CREATE TABLE historyV2 (_id INTEGER PRIMARY KEY AUTOINCREMENT, FileName TEXT, URI TEXT, SLType INTEGER DEFAULT 1, MimeType TEXT, ShareId TEXT UNIQUE, RemoteName TEXT, Time DATETIME DEFAULT (STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')), Size LONG, TXRX TEXT, Status INTEGER DEFAULT " + ShareItem.ShareItemState.CANCELED + ", PreferSDCard INTEGER DEFAULT 0);";

    public HistoryDB(Context context) {
        super(context, "historyV2", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the target version is matched, so upgrading from any older version to
        // DB_VERSION_ADD_PREFER_SDCARD runs the single ALTER TABLE, and other targets change
        // nothing.
        if(newVersion > oldVersion){
            switch(newVersion){
                case ConstantValue.DB_VERSION_ADD_PREFER_SDCARD:
                    db.execSQL("ALTER TABLE historyV2 ADD COLUMN PreferSDCard INTEGER DEFAULT 0");
            }
        }
    }

    public long insertData(ShareItem sr, String TXRX) {
        synchronized (this) {

            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues args = new ContentValues();
            args.put("FileName", sr.getName());
            args.put("URI", sr.getUriString());
            args.put("SLType", sr.getSLType().getValue());
            args.put("MimeType", sr.getMIMEType());
            args.put("ShareId", sr.getUniqueId());
            args.put("Size", sr.getTotalLength());
            args.put("TXRX", TXRX);
            args.put("Status", sr.getState().getValue());
            args.put("PreferSDCard", sr.getPreferSDCard() ? 1 : 0);

            // Because ShareId is UNIQUE, CONFLICT_REPLACE drops any row with the same ShareId and
            // inserts a new one, which gets a fresh _id and a fresh default Time.
            db.insertWithOnConflict("historyV2", null, args,
                    SQLiteDatabase.CONFLICT_REPLACE);

        }
        return 0;
    }

    /**
     * Same insert-or-replace built from plain values; PreferSDCard is not set, so new rows take
     * its default 0.
     */
    public long insertData(String name, String uri, int shareLinkType,
            String mimeType, String shareId, long size, String TXRX, int state) {
        synchronized (this) {

            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues args = new ContentValues();
            args.put("FileName", name);
            args.put("URI", uri);
            args.put("SLType", shareLinkType);
            args.put("MimeType", mimeType);
            args.put("ShareId", shareId);
            args.put("Size", size);
            args.put("TXRX", TXRX);
            args.put("Status", state);

            db.insertWithOnConflict("historyV2", null, args,
                    SQLiteDatabase.CONFLICT_REPLACE);

        }
        return 0;
    }

    /**
     * Returns every row, newest Time first; the cursor is left open for the caller.
     */
    public Cursor getAll() {
        synchronized (this) {

            Cursor c = this.getWritableDatabase()
                    .query(false, "historyV2", null, null,
                            null, null, null, "Time DESC", null);

            return c;
        }
    }

    public void clearAll() {
        synchronized (this) {
            this.getWritableDatabase().delete("historyV2", null, null);
        }
    }

    public void updateHistory(ShareItem sr) {

        synchronized (this) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues args = new ContentValues();
            args.put("FileName", sr.getName());
            args.put("URI", sr.getUriString());
            args.put("SLType", sr.getSLType().getValue());
            args.put("MimeType", sr.getMIMEType());
            args.put("ShareId", sr.getUniqueId());

            // Folder items store their sub-folder length as Size, and every other item stores its
            // total length.
            if (sr.getMIMEType().compareTo("application/com.teltario.sharelink.folder") == 0) {
                args.put("Size", sr.getSubFolderLength());
            } else {
                args.put("Size", sr.getTotalLength());
            }

            args.put("Status", sr.getState().getValue());
            args.put("PreferSDCard", sr.getPreferSDCard() ? 1 : 0);

            // Matches by ShareId, so nothing is written if no row has it; TXRX and Time keep their
            // stored values.
            db.update("historyV2", args,
                    "ShareId = ?", new String[]{sr.getUniqueId()});
        }
    }

    /**
     * Returns the number of rows removed, which is 0 or 1 since ShareId is unique.
     */
    public int deleteData(String shareId) {
        synchronized (this) {
            SQLiteDatabase db = this.getWritableDatabase();
            return db.delete("historyV2", "ShareId = ?", new String[]{shareId});
        }
    }
}
