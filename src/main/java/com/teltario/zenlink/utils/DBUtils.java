/*
 * Runs MediaStore queries on the external audio, image and video tables and turns the row a cursor
 * is on into DataItem objects. queryBucketInfo and queryCategoryContent pick a content URI and
 * projection from a numeric type code, sort newest first by DATE_MODIFIED, and return the cursor
 * moved to its first row, or null for an unknown code. The query*Data methods read only the
 * cursor's current row, so callers move the cursor and call them once per row. queryBucketData
 * also runs its own count query for each bucket. Cursors returned here are left open for the
 * caller.
 */
package com.teltario.zenlink.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.teltario.zenlink.datastructure.DataItem;

import java.io.File;

public class DBUtils {

    // audios
    private static final String[] mMusicCols = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.SIZE
    };
    /**
     * Must hold every column queryImageData reads, since getColumnIndexOrThrow throws
     * IllegalArgumentException for a column missing from the projection.
     */
    private static final String[] mImageCols = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.SIZE};
    /**
     * Must hold every column queryVideoData reads, for the same getColumnIndexOrThrow reason.
     */
    private static String[] mVideoCols = new String[]{
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.ALBUM,
            MediaStore.Video.Media.ARTIST,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.DATE_MODIFIED,
            MediaStore.Video.Media.SIZE
    };

    /**
     * Shared by the bucket listing and the per-bucket count query; BUCKET_ID is included so
     * queryBucketData can read it from each grouped row.
     */
    private static final String[] mQueryBucketCols = new String[]{
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.DATA};

    /**
     * Code 21 selects images and 31 selects videos; any other code logs and returns null without
     * querying.
     */
    public static Cursor queryBucketInfo(Context context, int type) {
        Cursor c = null;
        Uri uri;
        String[] cols = mQueryBucketCols;
        switch (type) {
            case 21:
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                cols = mQueryBucketCols;
                break;
            case 31:
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                cols = mQueryBucketCols;
                break;
            default:
                Log.e("DBUtils", "switch pickerType ERROR !!!");
                return c;
        }
        // the selection closes the WHERE clause early to group the rows by bucket
        c = context.getContentResolver().query(uri, cols, "0=0) GROUP BY (bucket_display_name),(" + MediaStore.Images.Media.BUCKET_ID, null, MediaStore.Audio.Media.DATE_MODIFIED + " DESC");
        if (c != null) {
            // Leaves the cursor on its first row so callers can read it at once; on an empty
            // result moveToFirst returns false and the cursor is not on a row.
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Code 10 is audio, 20 images and 30 video; where is passed as the selection with no
     * arguments, so a null where lists every row.
     */
    public static Cursor queryCategoryContent(Context context, int type, String where) {
        Cursor c = null;
        Uri uri;
        String[] cols;
        switch (type) {
            case 10:
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                cols = mMusicCols;
                break;
            case 20:
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                cols = mImageCols;
                break;
            case 30:
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                cols = mVideoCols;
                break;
            default:
                Log.e("DBUtils", "switch pickerType ERROR !!!");
                return c;
        }
        c = context.getContentResolver().query(uri, cols, where, null, MediaStore.Audio.Media.DATE_MODIFIED + " DESC");
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Builds a DataItem from the cursor's current row, or returns null for a null cursor.
     */
    public static DataItem queryAudioData(Cursor cr) {
        if (cr == null) {
            return null;
        }
        int IDIdx = cr.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
        int TitleIdx = cr.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
        int DisplayNameIdx = cr.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
        int DataIdx = cr.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        int AlbumIndex = cr.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
        int ArtistIndex = cr.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
        int DurationIndex = cr.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
        int MimeTypeIdx = cr.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE);
        int DateModifiedIdx = cr.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED);
        int SizeIdx = cr.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);

        DataItem item = new DataItem();

        item.setorgid(cr.getLong(IDIdx));
        item.settype(1);
        String audioFileName = cr.getString(DisplayNameIdx);
        if (audioFileName != null) {
            // Keeps the text before the first dot: "song.live.mp3" gives "song"; a name made only
            // of dots, such as "...", splits to an empty array, so the full name is kept.
            String[] splitFileName = audioFileName.split("\\.");
            if (splitFileName.length != 0) {
                item.setfilename(splitFileName[0]);
            } else {
                item.setfilename(audioFileName);
            }
        } else {
            Log.e("DBUtils", "Audio file display name null");
            // A null display name becomes an empty file name rather than a null one.
            item.setfilename("");
        }
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                cr.getInt(IDIdx));
        item.seturi(uri);
        item.setalbum(cr.getString(AlbumIndex));
        item.setartist(cr.getString(ArtistIndex));
        // MediaStore durations are milliseconds; dividing by 1000 truncates to whole seconds, so
        // 215999 becomes 215.
        item.setduration((int) (cr.getLong(DurationIndex) / 1000));
        item.setpath(cr.getString(DataIdx));
        item.setminetype(cr.getString(MimeTypeIdx));
        item.setmodifydate(cr.getLong(DateModifiedIdx));
        item.setsize(cr.getLong(SizeIdx));
        return item;
    }

    /**
     * Images use TITLE as the file name and get an empty album and artist and a zero duration.
     */
    public static DataItem queryImageData(Cursor cr) {
        if (cr == null) {
            return null;
        }
        int IDIdx = cr.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
        int TitleIdx = cr.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
        int DataIdx = cr.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        int MimeTypeIdx = cr.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE);
        int DateModifiedIdx = cr.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED);
        int SizeIdx = cr.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);

        DataItem item = new DataItem();
        item.setorgid(cr.getLong(IDIdx));
        item.settype(1);
        item.setfilename(cr.getString(TitleIdx));
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cr.getInt(IDIdx));
        item.seturi(uri);
        item.setalbum("");
        item.setartist("");
        item.setduration(0);
        item.setpath(cr.getString(DataIdx));
        item.setminetype(cr.getString(MimeTypeIdx));
        item.setmodifydate(cr.getLong(DateModifiedIdx));
        item.setsize(cr.getLong(SizeIdx));
        return item;
    }

    /**
     * Videos use TITLE as the file name, keep album and artist, and store the duration in whole
     * seconds, as for audio.
     */
    public static DataItem queryVideoData(Cursor cr) {
        if (cr == null) {
            return null;
        }
        int IDIdx = cr.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
        int TitleIdx = cr.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE);
        int AlbumIndex = cr.getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM);
        int ArtistIndex = cr.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST);
        int DurationIndex = cr.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
        int DataIdx = cr.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
        int MimeTypeIdx = cr.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE);
        int DateModified = cr.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED);
        int SizeIdx = cr.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
        DataItem item = new DataItem();
        item.setorgid(cr.getLong(IDIdx));
        item.settype(1);
        item.setfilename(cr.getString(TitleIdx));
        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cr.getInt(IDIdx));
        item.seturi(uri);
        item.setalbum(cr.getString(AlbumIndex));
        item.setartist(cr.getString(ArtistIndex));
        item.setduration((int) (cr.getLong(DurationIndex) / 1000));
        item.setpath(cr.getString(DataIdx));
        item.setminetype(cr.getString(MimeTypeIdx));
        item.setmodifydate(cr.getLong(DateModified));
        item.setsize(cr.getLong(SizeIdx));
        return item;
    }

    /**
     * Builds a bucket entry from a row of queryBucketInfo's grouped cursor, using that row's file
     * path as a file URI.
     */
    public static DataItem queryBucketData(Cursor cr, Context context, int type) {
        if (cr == null) {
            return null;
        }
        int IDIdx = cr.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
        int BucketDisplayNameIdx = cr.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        int BucketIdIdx = cr.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
        int DataIdx = cr.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        DataItem item = new DataItem();
        item.setorgid(cr.getLong(IDIdx));
        item.setbucketname(cr.getString(BucketDisplayNameIdx));
        item.setpath(cr.getString(DataIdx));
        item.seturi(Uri.fromFile(new File(item.getpath())));

        Uri uri;
        String[] cols = mQueryBucketCols;
        // For codes 21 and 31 a second query counts the rows sharing this row's BUCKET_ID; any
        // other code returns the item with no count set.
        switch (type) {
            case 21:
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                cols = mQueryBucketCols;
                break;
            case 31:
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                cols = mQueryBucketCols;
                break;
            default:
                return item;
        }
        Cursor c = context.getContentResolver().query(uri, cols, MediaStore.Images.Media.BUCKET_ID + "=? ",
                new String[]{cr.getString(BucketIdIdx)}, MediaStore.Audio.Media.DATE_MODIFIED + " DESC");
        // A null cursor leaves the count unset; otherwise the count cursor is closed here, since
        // only its size is needed.
        if (c != null) {
            item.setbucketitemcount(c.getCount());
            c.close();
        }

        return item;
    }

}
