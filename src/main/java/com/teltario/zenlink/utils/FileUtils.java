/*
 * Static helpers that map file names to MIME types and empty out directories. getMimeType and
 * getExtension look up the text after the last dot in the platform MimeTypeMap. parseMimetype
 * checks a few extensions itself and otherwise asks the MediaStore files table for the type
 * recorded for an exact path. parseFileType maps extensions to broad types using fixed lists only.
 * The two removeFolderDescents overloads run the same depth-first deletion, one for File and one
 * for DocumentFile.
 */
package com.teltario.zenlink.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.teltario.zenlink.saf.DocumentFile;

import java.io.File;
import java.util.Locale;

public final class FileUtils {
    /**
     * Get the MIME type of the provided file.
     */
    public static String getMimeType(File file) {
        return getMimeType(file.getName());
    }

    /**
     * @return The MIME type for the given file.
     */
    public static String getMimeType(String fileName) {
        // Example: "Song.mp3" gives "mp3"; a name with no dot gives "", which MimeTypeMap does not
        // map, so the method returns null for missing or unknown extensions.
        final String extension = getExtension(fileName);
        final MimeTypeMap myMime = MimeTypeMap.getSingleton();
        final String mimetype = myMime.getMimeTypeFromExtension(extension);

        return mimetype;
    }

    /**
     * @return The extension of {@code uri}, if it has one. Otherwise return an
     * empty string.
     */
    public static String getExtension(String uri) {
        if (uri == null) {
            return "";
        }
        // Uses the last dot, so "archive.tar.gz" yields "gz" and "name." yields an empty string.
        final int dot = uri.lastIndexOf(".");
        return dot == -1 ? "" : uri.substring(dot + 1);
    }

    /**
     * remove folder descents
     */
    public static final void removeFolderDescents(DocumentFile parent) {
        if (parent == null || !parent.exists()) {
            return;
        }
        final DocumentFile[] files = parent.listFiles();
        // A null listing is treated as empty.
        if (files != null) {
            for (final DocumentFile item : files) {
                if (item.isDirectory()) {
                    removeFolderDescents(item);
                }

                item.delete();
            }
        }
    }

    /**
     * Same walk as the DocumentFile overload, using java.io.File.
     */
    public static final void removeFolderDescents(File parent) {
        if (parent == null || !parent.exists()) {
            return;
        }
        final File[] files = parent.listFiles();
        // File.listFiles returns null when parent is not a directory or cannot be read; nothing is
        // deleted then.
        if (files != null) {
            for (final File item : files) {
                if (item.isDirectory()) {
                    removeFolderDescents(item);
                }

                item.delete();
            }
        }
    }

    public static String parseMimetype(Context context, String path) {
        String mimeType;
        String extension;
        // Doubles each single quote so the path can sit inside the quoted SQL literal of the where
        // clause: "/sdcard/it's.jpg" becomes _data='/sdcard/it''s.jpg'.
        path = path.replace("'", "''");
        String strWhere = "_data='" + path + "'";
        // Taken from the escaped path after its last dot; with no dot, lastIndexOf gives -1 and
        // the whole path is compared. Example: "/x/App.APK" gives "APK", which the
        // case-insensitive checks below match as apk.
        extension = path.substring(path.lastIndexOf(".") + 1, path.length());
        if (extension.compareToIgnoreCase("apk") == 0) {
            mimeType = "application/vnd.android.package-archive";
        } else if (extension.compareToIgnoreCase("vcf") == 0) {
            mimeType = "text/x-vcard";
        } else if (extension.compareToIgnoreCase("sne") == 0) {
            mimeType = "*.sn*";
        } else if (extension.compareToIgnoreCase("vcs") == 0) {
            mimeType = "text/x-vcalendar";
        } else {
            String[] Cols = {MediaStore.Files.FileColumns.MIME_TYPE};
            // For other extensions, queries the external MediaStore files table for rows whose
            // _data equals the path exactly; a file not indexed there yields no rows.
            Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), Cols, strWhere, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null) cursor.close();
                // A null cursor or an empty result falls back to the wildcard type; the cursor is
                // closed on both branches.
                mimeType = "*/*";
            } else {
                // Only the first matching row is read.
                cursor.moveToFirst();
                int mimetypeIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);
                mimeType = cursor.getString(mimetypeIndex);
                if (cursor != null) cursor.close();
            }
        }
        return mimeType;
    }

    public static String parseFileType(String end) {

        String extension;
        String type = null;
        extension = end.substring(end.lastIndexOf(".") + 1, end.length());

        extension = extension.toLowerCase(Locale.US);
        if (extension.equals("mp3")) {
            type = "audio/mp3";
        } else if (extension.equals("m4a") || extension.equals("mid") ||
                extension.equals("xmf") || extension.equals("ogg") ||
                extension.equals("wav") || extension.equals("amr") ||
                extension.equals("aac")) {
            type = "audio/*";
        } else if (extension.equals("avi") || extension.equals("mp4") ||
                extension.equals("mpeg") || extension.equals("mpg") ||
                extension.equals("m4v") ||
                extension.equals("mov") || extension.equals("mkv") ||
                extension.equals("vob") || extension.equals("vcd") ||
                extension.equals("svcd") || extension.equals("rm") ||
                extension.equals("rmvb") || extension.equals("divx") ||
                extension.equals("wmv") || extension.equals("3gp") ||
                extension.equals("3gpp") || extension.equals("flv")
                ) {
            type = "video/*";
        } else if (extension.equals("jpg") || extension.equals("gif") || extension.equals("png") ||
                extension.equals("jpeg") || extension.equals("bmp") || extension.equals("wbmp")) {
            type = "image/*";
        } else if (extension.equals("pdf")) {
            type = "application/pdf";
        } else if (extension.equals("doc") || extension.equals("docx") || extension.equals("rtf")) {
            type = "application/msword";
        } else if (extension.equals("xls") || extension.equals("xlsx")) {
            type = "application/vnd.ms-excel";
        } else if (extension.equals("ppt") || extension.equals("pptx")) {
            type = "application/vnd.ms-powerpoint";
        } else if (extension.equals("txt") || extension.equals("odt") ||
                extension.equals("ods") || extension.equals("odp")) {
            type = "text/" + "*";
        } else if (extension.equals("zip") || extension.equals("rar")) {
            type = "application/zip";
        } else if (extension.equals("epub")) {
            type = "application/epub+zip";
        } else if (extension.equals("htm") || extension.equals("html") ||
                extension.equals("xml") || extension.equals("js") ||
                extension.equals("css") || extension.equals("java") ||
                extension.equals("aidl") || extension.equals("vb") ||
                extension.equals("c") || extension.equals("h")) {
            // Source and markup files get the plain marker "code" rather than a MIME type string.
            type = "code";
        } else if (extension.equals("apk")) {
            type = "application/vnd.android.package-archive";
        } else if (extension.equals("vcf")) {
            type = "text/x-vcard";
        } else {
            // Any extension not listed, including the empty one left by a trailing dot, falls
            // through to the wildcard.
            type = "*/*";
        }
        return type;
    }
}
