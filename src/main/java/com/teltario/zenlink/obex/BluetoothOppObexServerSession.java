/*
 * Handles the receiving side of one OBEX exchange: ServerSession calls onPut once per PUT, and the
 * first PUT must be the manifest, whose entries become the plan for the session. Each later PUT is
 * matched by position to the next entry and either creates a folder, skips a "..", or streams a
 * file into a new file or document. Created folders are kept in mFolders under their entry id, so
 * that children, which name that id as parent, are placed inside them. cancelReceiving only adds
 * an id to mCanceled; receive and copy check that set before, during and after the body.
 */
package com.teltario.zenlink.obex;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.teltario.zenlink.ccf.FileTransferService;
import com.teltario.zenlink.datastructure.ConstantValue.ContentType;
import com.teltario.zenlink.receive.RemoteFileStore;
import com.teltario.zenlink.records.ShareItem;
import com.teltario.zenlink.records.ShareItem.ShareItemState;
import com.teltario.zenlink.saf.DocumentFile;
import com.teltario.zenlink.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.obex.HeaderSet;
import javax.obex.ObexTransport;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.ServerSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives one session: the manifest first, then one object per manifest entry in order, saved
 * under the save location (RemoteFileStore's folder, or its document tree when preferSDCard). It
 * reports to the handler: 200/201 transport up/down; after the manifest 202 (obj: time stamp),
 * 204 (obj: sender's name), 218 for a backup session and a 205 STATE_INIT per entry; then 205 per
 * object (PROCESSING, COMPLETED with the saved uri, CANCELED, ERRORS with 107 for no space); 203
 * when the transport is closed.
 */
public class BluetoothOppObexServerSession extends ServerRequestHandler {
    private static final String TAG = "ObexServerSession";
    private static final String FOLDER = "application/com.teltario.sharelink.folder";

    private final FileTransferService mService;
    private final ObexTransport mTransport;
    private Handler mCallback;
    private int mIndexOffset;
    private ServerSession mSession;
    private ArrayList<ShareItem> mEntries;
    /**
     * Position of the next entry to fill; it only grows, so each entry gets at most one PUT.
     */
    private int mNext = 0;
    /** Created folders by entry id: a File, or a DocumentFile in the document tree. */
    private final HashMap<String, Object> mFolders = new HashMap<String, Object>();
    /**
     * Synchronized because cancelReceiving can run on another thread while onPut and copy read the
     * set.
     */
    private final Set<String> mCanceled = Collections.synchronizedSet(new HashSet<String>());

    public BluetoothOppObexServerSession(FileTransferService service, ObexTransport transport) {
        mService = service;
        mTransport = transport;
    }

    /**
     * itemCount is how many items this receiver already lists; new entries are indexed after them.
     */
    public void start(Handler handler, int itemCount) {
        mCallback = handler;
        mIndexOffset = itemCount;
        post(200, null);
        try {
            mSession = new ServerSession(mTransport, this, null);
        } catch (IOException e) {
            Log.w(TAG, "can't start: " + e);
            // A session that can't start is still reported as closed, pairing the 200 above with
            // 201 and 203.
            onClose();
        }
    }

    public void stop() {
        if (mSession != null) {
            mSession.close();
        }
    }

    /** The entry is refused when its object comes, or dropped if it is arriving now. */
    public void cancelReceiving(String uid) {
        mCanceled.add(uid);
    }

    /** The number of manifest entries (files, folders and ".." marks). */
    public long getObjectCount() {
        return mEntries == null ? 0 : mEntries.size();
    }

    @Override
    public int onPut(Operation op) {
        try {
            HeaderSet h = op.getReceivedHeader();
            String type = (String) h.getHeader(HeaderSet.TYPE);
            if (mEntries == null) {
                // Until a manifest has been parsed, any other object is refused; a manifest that
                // fails to parse leaves mEntries null, so the next PUT must again be a manifest.
                if (!"application/com.teltario.sharelink.sendinglist".equals(type)) {
                    return ResponseCodes.OBEX_HTTP_BAD_REQUEST;
                }
                ByteArrayOutputStream json = new ByteArrayOutputStream();
                copy(op.openInputStream(), json, null);
                JSONObject manifest = new JSONObject(json.toString("UTF-8"));
                mEntries = parseManifest(manifest);
                post(202, Long.valueOf(System.currentTimeMillis()));
                post(204, manifest.optString("senderName", null));
                if ("backup".equals(h.getHeader(HeaderSet.DESCRIPTION))) {
                    post(218, null);
                }
                for (int k = 0; k < mEntries.size(); k++) {
                    // Indices follow the receiver's existing items: with itemCount 3 and four
                    // entries, they run from 3 to 6.
                    mEntries.get(k).setIndex(mIndexOffset + k);
                    post(mEntries.get(k), ShareItemState.STATE_INIT);
                }
                return ResponseCodes.OBEX_HTTP_OK;
            }
            // PUTs beyond the manifest's entries are refused.
            if (mNext >= mEntries.size()) {
                return ResponseCodes.OBEX_HTTP_BAD_REQUEST;
            }
            ShareItem item = mEntries.get(mNext++);
            // The sender's TYPE header replaces the type guessed from the name, except for
            // folders, whose folder type decides the branch taken in receive.
            if (type != null && !FOLDER.equals(item.getMIMEType())) {
                item.setMIMEType(type);
            }
            try {
                return receive(op, item);
            } catch (IOException e) {
                // A failure partway through is reported for this entry before onPut turns it into
                // INTERNAL_ERROR.
                post(item, ShareItemState.ERRORS);
                throw e;
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "put failed: " + e);
            return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
        }
    }

    private int receive(Operation op, ShareItem item) throws IOException {
        String uid = item.getUniqueId();
        // An entry canceled before its object arrives is refused at once; the sender reports
        // FORBIDDEN as CANCELED.
        if (mCanceled.contains(uid)) {
            post(item, ShareItemState.CANCELED);
            return ResponseCodes.OBEX_HTTP_FORBIDDEN;
        }
        // The preference is read for every object, so the save location can change between objects
        // of one session.
        boolean preferSDCard = mService.getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE)
                .getBoolean("preferSDCard", false);
        item.setPreferSDCard(preferSDCard);
        // Top-level entries have an empty parent id, which never matches a key because every key
        // contains "_", so they get null and are saved at the root of the save location.
        Object parent = mFolders.get(item.getParentId());
        // Only the last path part of the sender's name is used, so "a/b/c.jpg" is saved as
        // "c.jpg".
        String name = new File(item.getName()).getName();

        if (FOLDER.equals(item.getMIMEType())) {
            // A ".." creates nothing here; it is only marked completed.
            if (!"..".equals(name)) {
                Object folder;
                if (preferSDCard) {
                    DocumentFile parentDoc = parent != null ? (DocumentFile) parent
                            : DocumentFile.fromTreeUri(mService, RemoteFileStore.getRemoteItemUri());
                    folder = parentDoc.createDirectory(name);
                    item.setUriString(((DocumentFile) folder).getUri().toString());
                } else {
                    // Only top-level folders get a free name; a nested folder is made inside its
                    // parent under the name as given.
                    File dir = parent != null ? new File((File) parent, name)
                            : unique(new File(RemoteFileStore.getRemoteItemPath(item.getSLType(), name)));
                    dir.mkdirs();
                    folder = dir;
                    item.setUriString(Uri.fromFile(dir).toString());
                }
                mFolders.put(uid, folder);
            }
            post(item, ShareItemState.COMPLETED);
            return ResponseCodes.OBEX_HTTP_OK;
        }

        Uri uri;
        OutputStream out;
        if (preferSDCard) {
            if (parent != null) {
                DocumentFile created = ((DocumentFile) parent).createFile(item.getMIMEType(), name);
                uri = created != null ? created.getUri() : null;
            } else {
                uri = mService.getUniquePath(DocumentFile.fromTreeUri(mService,
                        RemoteFileStore.getRemoteItemUri()), name, item.getMIMEType());
            }
            // A file or document that couldn't be created throws, which onPut reports as ERRORS.
            if (uri == null) {
                throw new IOException("can't create " + name);
            }
            out = mService.getContentResolver().openOutputStream(uri);
        } else {
            File file = parent != null ? new File((File) parent, name)
                    : unique(new File(RemoteFileStore.getRemoteItemPath(item.getSLType(), name)));
            // Space is checked against the length from the manifest; when there is too little, the
            // answer is ENTITY_TOO_LARGE, which the sender maps back to 107.
            if (file.getParentFile().getUsableSpace() < item.getTotalLength()) {
                item.setErrorCode(107);
                post(item, ShareItemState.ERRORS);
                return ResponseCodes.OBEX_HTTP_ENTITY_TOO_LARGE;
            }
            uri = Uri.fromFile(file);
            out = new FileOutputStream(file);
        }

        long received;
        try {
            received = copy(op.openInputStream(), out, item);
        } catch (IOException e) {
            // A failed body leaves no partial file behind.
            delete(uri);
            throw e;
        } finally {
            out.close();
        }
        // A cancel during copy makes it stop early; the partial file is deleted and the sender
        // gets FORBIDDEN.
        if (mCanceled.contains(uid)) {
            delete(uri);
            post(item, ShareItemState.CANCELED);
            return ResponseCodes.OBEX_HTTP_FORBIDDEN;
        }
        // A body longer or shorter than the manifest's length counts as failed: receiving 1000
        // bytes for a 1024-byte entry deletes the file.
        if (received != item.getTotalLength()) {
            delete(uri);
            post(item, ShareItemState.ERRORS);
            return ResponseCodes.OBEX_HTTP_BAD_REQUEST;
        }
        item.setUriString(uri.toString());
        item.setCompletedLength(received);
        post(item, ShareItemState.COMPLETED);
        return ResponseCodes.OBEX_HTTP_OK;
    }

    /**
     * Copies the body; for an entry, reports progress every 256 KB and stops early once it is
     * canceled.
     */
    private long copy(InputStream in, OutputStream out, ShareItem item) throws IOException {
        byte[] buffer = new byte[65536];
        long done = 0;
        long posted = 0;
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
            done += n;
            if (item != null) {
                // The cancel check comes after the write, so at most one more buffer lands after a
                // cancel.
                if (mCanceled.contains(item.getUniqueId())) {
                    break;
                }
                // With full 64 KB reads, progress is reported every fourth buffer, at 262144,
                // 524288 bytes and so on.
                if (done - posted >= 262144) {
                    posted = done;
                    item.setCompletedLength(done);
                    post(item, ShareItemState.PROCESSING);
                }
            }
        }
        return done;
    }

    /** A free name in the same folder: "a.jpg", "a (1).jpg", "a (2).jpg"... */
    private static File unique(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Each try is built from the original name, so "a.jpg" gives "a (1).jpg" and then "a
        // (2).jpg", never "a (1) (2).jpg"; a name whose only dot comes first, such as ".nomedia",
        // becomes ".nomedia (1)".
        for (int n = 1; file.exists(); n++) {
            file = new File(file.getParentFile(), dot > 0
                    ? name.substring(0, dot) + " (" + n + ")" + name.substring(dot) : name + " (" + n + ")");
        }
        return file;
    }

    private void delete(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            new File(uri.getPath()).delete();
        } else {
            DocumentFile.fromSingleUri(mService, uri).delete();
        }
    }

    @Override
    public void onClose() {
        post(201, null);
        post(203, null);
    }

    private void post(ShareItem item, ShareItemState state) {
        item.setState(state);
        post(205, new ShareItem(item));
    }

    private void post(int what, Object obj) {
        if (mCallback != null) {
            mCallback.obtainMessage(what, obj).sendToTarget();
        }
    }

    /**
     * The manifest's entries in the order they are sent: each folder, then its contents, then its
     * "..". Ids are the session's UUID and the manifest id; nested entries name their top-level
     * entry as root and their folder as parent.
     */
    static ArrayList<ShareItem> parseManifest(JSONObject manifest) throws JSONException {
        ArrayList<ShareItem> entries = new ArrayList<ShareItem>();
        // Top-level entries get empty root and parent ids.
        addEntries(entries, manifest.getJSONArray("items"), manifest.getString("sessionUUID"), "", "");
        return entries;
    }

    private static void addEntries(ArrayList<ShareItem> entries, JSONArray items, String session,
                                   String rootId, String parentId) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            ShareItem item = new ShareItem();
            // Entry ids join the session UUID and the manifest id: session "S" with id "7" gives
            // "S_7".
            String uid = session + "_" + o.getString("id");
            item.setUniqueId(uid);
            item.setRootId(rootId);
            item.setParentId(parentId);
            item.setName(o.getString("name"));
            item.setSLType(ContentType.valueOf(o.getInt("SLType")));
            item.setTotalLength(o.optLong("length"));
            if (item.getSLType() == ContentType.TYPE_FOLDER) {
                item.setMIMEType(FOLDER);
                item.setSubFolderLength(item.getTotalLength());
            } else {
                String mime = FileUtils.getMimeType(item.getName());
                // Names with no known type get the any-type pattern.
                item.setMIMEType(mime != null ? mime : "*/*");
            }
            entries.add(item);
            JSONArray children = o.optJSONArray("items");
            if (children != null) {
                // Children are added right after their parent, which gives the
                // folder-then-contents order. A top-level folder's uid becomes the root for its
                // whole subtree, and each level passes its own uid down as parent.
                addEntries(entries, children, session, rootId.length() == 0 ? uid : rootId, uid);
            }
        }
    }
}
