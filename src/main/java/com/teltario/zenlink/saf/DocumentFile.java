/*
 * Wraps one document URI and answers each question about it by querying its content provider at
 * call time. Nothing is cached, so every getter costs a fresh query. The metadata getters all go
 * through queryString, which reads one column of the first row, and the permission checks go
 * through hasPermission. Failed queries, deletes and creates are logged and come back as null,
 * false or an empty array.
 */
package com.teltario.zenlink.saf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

/**
 * A document reached through the Storage Access Framework, read and changed with DocumentsContract.
 * A tree document can list, find and create children; so can a single document whose URI lies in
 * a granted tree.
 */
public class DocumentFile {
    private static final String TAG = "DocumentFile";

    private final Context mContext;
    private final Uri mUri;

    private DocumentFile(Context context, Uri uri) {
        mContext = context;
        mUri = uri;
    }

    /**
     * The URI is kept exactly as given, with no tree part added.
     */
    public static DocumentFile fromSingleUri(Context context, Uri singleUri) {
        return new DocumentFile(context, singleUri);
    }

    /**
     * Example: the path tree/A/document/A%2Fb has four segments, so the document id A/b is used. A
     * bare tree/A has two segments, so the tree's root id A is used.
     */
    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        // A document URI inside the tree (tree/<id>/document/<id>) names that document itself.
        String documentId = treeUri.getPathSegments().size() >= 4
                ? DocumentsContract.getDocumentId(treeUri)
                : DocumentsContract.getTreeDocumentId(treeUri);
        // The result always has a tree part, and listFiles builds its child URIs from that tree
        // part.
        return new DocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId));
    }

    public Uri getUri() {
        return mUri;
    }

    public String getName() {
        return queryString(Document.COLUMN_DISPLAY_NAME);
    }

    public boolean isDirectory() {
        return Document.MIME_TYPE_DIR.equals(queryString(Document.COLUMN_MIME_TYPE));
    }

    /**
     * Any document id in the first row means the provider knows the document. No row or a failed
     * query reads as absent.
     */
    public boolean exists() {
        return queryString(Document.COLUMN_DOCUMENT_ID) != null;
    }

    /**
     * This needs both a URI grant and a non-empty MIME type, so a provider that returns no row
     * makes the document unreadable.
     */
    public boolean canRead() {
        return hasPermission(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                && !TextUtils.isEmpty(queryString(Document.COLUMN_MIME_TYPE));
    }

    public boolean canWrite() {
        if (!hasPermission(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) {
            return false;
        }
        String type = queryString(Document.COLUMN_MIME_TYPE);
        String flagsText = queryString(Document.COLUMN_FLAGS);
        // A missing flags column reads as 0. Example: a directory whose flags hold only
        // FLAG_DIR_SUPPORTS_CREATE is writable, but a file with the same flags is not, because it
        // lacks FLAG_SUPPORTS_WRITE.
        int flags = flagsText == null ? 0 : Integer.parseInt(flagsText);
        if (TextUtils.isEmpty(type)) {
            return false;
        }
        // A deletable document counts as writable whatever its type.
        if ((flags & Document.FLAG_SUPPORTS_DELETE) != 0) {
            return true;
        }
        if (Document.MIME_TYPE_DIR.equals(type)) {
            return (flags & Document.FLAG_DIR_SUPPORTS_CREATE) != 0;
        }
        return (flags & Document.FLAG_SUPPORTS_WRITE) != 0;
    }

    public boolean delete() {
        try {
            return DocumentsContract.deleteDocument(mContext.getContentResolver(), mUri);
        } catch (Exception e) {
            Log.w(TAG, "delete failed: " + e);
            return false;
        }
    }

    public DocumentFile createFile(String mimeType, String displayName) {
        try {
            // The new document becomes a child of mUri, so mUri has to name a directory that
            // accepts creation.
            Uri result = DocumentsContract.createDocument(mContext.getContentResolver(), mUri,
                    mimeType, displayName);
            return result == null ? null : new DocumentFile(mContext, result);
        } catch (Exception e) {
            Log.w(TAG, "create failed: " + e);
            return null;
        }
    }

    public DocumentFile createDirectory(String displayName) {
        return createFile(Document.MIME_TYPE_DIR, displayName);
    }

    public DocumentFile[] listFiles() {
        ContentResolver resolver = mContext.getContentResolver();
        // Children are listed through the tree part of mUri, with this document's own id as the
        // parent. Each child URI built below therefore keeps the same tree.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(mUri,
                DocumentsContract.getDocumentId(mUri));
        ArrayList<DocumentFile> results = new ArrayList<>();
        Cursor c = null;
        try {
            // Only the id column is fetched here. Names and types are queried later, once per
            // child, so findFile costs one extra query for each child it checks.
            c = resolver.query(childrenUri, new String[]{Document.COLUMN_DOCUMENT_ID}, null, null, null, null);
            while (c != null && c.moveToNext()) {
                results.add(new DocumentFile(mContext,
                        DocumentsContract.buildDocumentUriUsingTree(mUri, c.getString(0))));
            }
        } catch (Exception e) {
            // A failure part way through ends the loop, and the children collected so far are
            // still returned.
            Log.w(TAG, "list failed: " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return results.toArray(new DocumentFile[results.size()]);
    }

    /** The first child with this display name, or null. */
    public DocumentFile findFile(String displayName) {
        // Children are checked in the order the provider lists them, and display names must match
        // exactly. When names repeat, the first one listed wins.
        for (DocumentFile doc : listFiles()) {
            if (displayName.equals(doc.getName())) {
                return doc;
            }
        }
        return null;
    }

    /**
     * checkCallingOrSelfUriPermission counts a grant held either by this app or by the caller of
     * the current IPC.
     */
    private boolean hasPermission(int modeFlags) {
        return mContext.checkCallingOrSelfUriPermission(mUri, modeFlags)
                == PackageManager.PERMISSION_GRANTED;
    }

    private String queryString(String column) {
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(mUri, new String[]{column}, null, null, null, null);
            // No cursor, no row or a null cell all give null.
            return (c != null && c.moveToFirst() && !c.isNull(0)) ? c.getString(0) : null;
        } catch (Exception e) {
            Log.w(TAG, "query failed: " + e);
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
