package com.teltario.zenlink.obex;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import com.teltario.zenlink.datastructure.ConstantValue.ContentType;
import com.teltario.zenlink.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Name, MIME type, length and an open stream of one object to send. A folder (or the ".." that
 * closes one) has the folder MIME type, length 0 and no stream. The caller closes mInputStream.
 */
public class BluetoothOppSendFileInfo {
    public String mFileName;
    public String mMimetype;
    public long mLength;
    public InputStream mInputStream;

    /**
     * A non-empty mimeType is taken as given; otherwise it comes from the content resolver or the
     * file name, and the any-type pattern when neither knows it. A stream that can't be opened stays null.
     */
    public static BluetoothOppSendFileInfo generateFileInfo(Context context, Uri uri, ContentType type,
                                                            String mimeType) {
        BluetoothOppSendFileInfo info = new BluetoothOppSendFileInfo();
        ContentResolver resolver = context.getContentResolver();
        String resolvedType = null;
        try {
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                File file = new File(uri.getPath());
                info.mFileName = file.getName();
                if (type == ContentType.TYPE_FOLDER || file.isDirectory()) {
                    info.mMimetype = "application/com.teltario.sharelink.folder";
                    return info;
                }
                info.mLength = file.length();
                info.mInputStream = new FileInputStream(file);
            } else {
                Cursor c = resolver.query(uri, null, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        int name = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        int size = c.getColumnIndex(OpenableColumns.SIZE);
                        info.mFileName = name < 0 ? null : c.getString(name);
                        info.mLength = size < 0 ? 0 : c.getLong(size);
                    }
                    c.close();
                }
                if (info.mFileName == null) {
                    info.mFileName = uri.getLastPathSegment();
                }
                resolvedType = resolver.getType(uri);
                info.mInputStream = resolver.openInputStream(uri);
            }
        } catch (IOException | RuntimeException e) {
            Log.w("BluetoothOppSendFileInfo", "can't open " + uri + ": " + e);
        }
        if (mimeType != null && mimeType.length() > 0) {
            info.mMimetype = mimeType;
        } else if (resolvedType != null) {
            info.mMimetype = resolvedType;
        } else {
            info.mMimetype = FileUtils.getMimeType(info.mFileName);
            if (info.mMimetype == null) {
                info.mMimetype = "*/*";
            }
        }
        return info;
    }
}
