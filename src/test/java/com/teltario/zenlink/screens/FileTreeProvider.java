/*
 * Serves a document tree over the real file system, each document id being an absolute path, so
 * queries list real files and create, open and delete act on them directly. register() attaches it
 * under the platform's external storage authority, guarded by MANAGE_DOCUMENTS, so tree and
 * document uris the app builds for that authority reach it. Robolectric's resolver calls the
 * six-argument query, which is passed on to the Bundle form of the DocumentsProvider base class,
 * which routes by uri to queryDocument or queryChildDocuments. No roots are reported.
 */
package com.teltario.zenlink.screens;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Test fixture standing in for the system's storage documents provider: a document tree over a
 * folder, document ids being absolute paths.
 */
public class FileTreeProvider extends DocumentsProvider {
    /**
     * The same authority as the system storage provider, so code that builds uris for that
     * authority resolves here.
     */
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    /** A null projection asks for every column a row has, as ContentResolver.getType does. */
    private static final String[] DEFAULT_PROJECTION = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS};

    /**
     * Has to run before the app resolves any document uri of this authority; it creates the
     * provider from the ProviderInfo built here.
     */
    public static void register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FileTreeProvider.class).create(info);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Robolectric's resolver calls this form; the platform's passes a Bundle. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder, CancellationSignal signal) {
        return query(uri, projection, (Bundle) null, signal);
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // An empty cursor carrying only the root id column.
        return new MatrixCursor(new String[]{Root.COLUMN_ROOT_ID});
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        // A null projection falls back to DEFAULT_PROJECTION, so every row has the four columns
        // addRow fills.
        MatrixCursor c = new MatrixCursor(projection != null ? projection : DEFAULT_PROJECTION);
        File f = new File(documentId);
        // A path that does not exist yields an empty cursor rather than an exception.
        if (f.exists()) {
            addRow(c, f);
        }
        return c;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : DEFAULT_PROJECTION);
        File[] files = new File(parentDocumentId).listFiles();
        // listFiles returns null for a non-directory or unreadable path; that is treated as no
        // children.
        for (File f : files == null ? new File[0] : files) {
            addRow(c, f);
        }
        return c;
    }

    private static void addRow(MatrixCursor c, File f) {
        MatrixCursor.RowBuilder row = c.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, f.getAbsolutePath());
        row.add(Document.COLUMN_DISPLAY_NAME, f.getName());
        // Every file reports application/octet-stream whatever its extension; only folders get the
        // directory type.
        row.add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        // Every row is writable and deletable; folders also accept new children.
        row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                | (f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0));
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        // parseMode turns strings such as "r" or "rw" into the open flags.
        return ParcelFileDescriptor.open(new File(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File f = new File(parentDocumentId, displayName);
        try {
            // mkdir and createNewFile return false when the name is already taken, which is
            // reported as FileNotFoundException, the only checked exception this method may throw.
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !f.mkdir() : !f.createNewFile()) {
                throw new FileNotFoundException("exists: " + f);
            }
        } catch (IOException e) {
            // IOException is rewrapped for the same reason.
            throw new FileNotFoundException(e.toString());
        }
        // The new absolute path is the new document's id.
        return f.getAbsolutePath();
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!new File(documentId).delete()) {
            throw new FileNotFoundException(documentId);
        }
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        // Parenthood is a plain string prefix test: "/a" counts as parent of "/a/b/c", and an id
        // counts as its own child.
        return documentId.startsWith(parentDocumentId);
    }
}
