/*
 * Runs HistoryDB against Robolectric's in-memory database. The test inserts three rows, two of
 * which share unique id "a", then deletes by that id and clears the table. A second insert with an
 * existing id replaces the row instead of adding one. deleteData reports how many rows it removed,
 * and the columns that remain keep the name, direction and size that were inserted.
 */
package com.teltario.zenlink.history;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;


import com.teltario.zenlink.datastructure.ConstantValue;
import com.teltario.zenlink.records.ShareItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryDBTest {

    /**
     * Builds a completed plain-text file item of 42 bytes whose URI is derived from its name; only
     * the id and name vary between calls.
     */
    private static ShareItem item(String id, String name) {
        ShareItem item = new ShareItem();
        item.setUniqueId(id);
        item.setName(name);
        item.setUriString("file:///sdcard/" + name);
        item.setMIMEType("text/plain");
        item.setSLType(ConstantValue.ContentType.TYPE_FILE);
        item.setTotalLength(42);
        item.setState(ShareItem.ShareItemState.COMPLETED);
        return item;
    }

    @Test
    public void insertReplacesBySharedIdAndDeleteRemovesOneRow() {
        HistoryDB db = new HistoryDB(RuntimeEnvironment.getApplication());
        db.insertData(item("a", "one.txt"), "TX");
        db.insertData(item("b", "two.txt"), "RX");
        // A second "a" replaces the first, so three inserts leave two rows.
        db.insertData(item("a", "one-again.txt"), "TX");
        try (Cursor c = db.getAll()) {
            assertEquals(2, c.getCount());
        }
        // deleteData returns the count of removed rows, which is 1 here because only one row has
        // id "a".
        assertEquals(1, db.deleteData("a"));
        try (Cursor c = db.getAll()) {
            // After the delete, the only row left is "b", so moveToFirst points at it.
            c.moveToFirst();
            assertEquals("two.txt", c.getString(c.getColumnIndexOrThrow("FileName")));
            assertEquals("RX", c.getString(c.getColumnIndexOrThrow("TXRX")));
            assertEquals(42, c.getLong(c.getColumnIndexOrThrow("Size")));
        }
        db.clearAll();
        try (Cursor c = db.getAll()) {
            assertEquals(0, c.getCount());
        }
    }
}
