/*
 * Drives the sending side of one OBEX exchange on a thread of its own. start connects and
 * announces the object count, and the thread then waits until addShare supplies the manifest and
 * the queue. The manifest goes out as the first PUT, and each queued item is then paired by
 * position with a manifest entry and put in turn. stop sets a volatile flag, closes the transport
 * to break any blocked I/O and wakes the waiting thread. mCurrent holds the item being put, so the
 * session-level error handler can report which item a failure hit.
 */
package com.teltario.zenlink.obex;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.teltario.zenlink.datastructure.SendingItem;
import com.teltario.zenlink.datastructure.SendingItems;
import com.teltario.zenlink.records.ShareItem;
import com.teltario.zenlink.records.ShareItem.ShareItemState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.ObexTransport;
import javax.obex.Operation;
import javax.obex.ResponseCodes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one session over the transport: the manifest (SendingItems.toJSON) first, then every
 * internal item in queue order, each as one OBEX PUT (folders and ".." as empty objects). It
 * reports to the handler: 200/201 transport up/down, 202 connected (obj: time stamp), 205 with a
 * ShareItem copy per item and state, 203 when the session is over.
 */
public class BluetoothOppObexClientSession {
    private static final String TAG = "ObexClientSession";

    private final Context mContext;
    private final ObexTransport mTransport;
    private Handler mCallback;
    private int mNumShares;
    private BluetoothOppSendFileInfo mManifest;
    private SendingItems mItems;
    private ShareItem mCurrent;
    /**
     * Written by stop on the caller's thread and read by the session thread, hence volatile; it is
     * checked before each item and before each buffer read.
     */
    private volatile boolean mInterrupted = false;

    public BluetoothOppObexClientSession(Context context, ObexTransport transport) {
        mContext = context;
        mTransport = transport;
    }

    /**
     * Connects at once, announcing numShares objects; the objects go once addShare has run.
     */
    public void start(Handler handler, int numShares) {
        mCallback = handler;
        mNumShares = numShares;
        new Thread(new Runnable() {
            @Override
            public void run() {
                runSession();
            }
        }, "ObexClientSession").start();
    }

    public synchronized void addShare(BluetoothOppSendFileInfo manifest, SendingItems items) {
        mManifest = manifest;
        mItems = items;
        // Wakes runSession, which waits on this same monitor after connecting; if addShare runs
        // before the connect finishes, the wait loop finds mItems set and never waits.
        notifyAll();
    }

    /**
     * Ends the session: the item being sent is reported canceled, then 201 and 203 follow.
     */
    public void stop() {
        mInterrupted = true;
        try {
            // Closing the transport makes a read or write blocked in the session thread throw, so
            // that thread reaches its catch and reports the current item as canceled.
            mTransport.close();
        } catch (IOException e) {
            Log.d(TAG, "close: " + e);
        }
        synchronized (this) {
            notifyAll();
        }
    }

    private void runSession() {
        post(200, null);
        try {
            ClientSession session = new ClientSession(mTransport);
            HeaderSet request = new HeaderSet();
            request.setHeader(HeaderSet.COUNT, (long) mNumShares);
            if (session.connect(request).getResponseCode() != ResponseCodes.OBEX_HTTP_OK) {
                throw new IOException("connect refused");
            }
            post(202, Long.valueOf(System.currentTimeMillis()));
            synchronized (this) {
                // The loop guards against spurious wakeups and ends once addShare has run or stop
                // was called.
                while (mItems == null && !mInterrupted) {
                    wait();
                }
            }
            if (mInterrupted) {
                // Returning here still runs the finally block, so 201 and 203 are posted, with no
                // disconnect.
                return;
            }

            // The manifest is read whole so its byte count can go in the LENGTH header and its
            // JSON can be parsed for the session id and entries; the same bytes are then resent
            // from memory.
            byte[] manifestBytes = readAll(mManifest.mInputStream);
            JSONObject manifest = new JSONObject(new String(manifestBytes, "UTF-8"));
            ShareItem list = new ShareItem();
            list.setName(mManifest.mFileName);
            list.setMIMEType(mManifest.mMimetype);
            list.setUniqueId(manifest.getString("sessionUUID"));
            list.setTotalLength(manifestBytes.length);
            HeaderSet listHeaders = headers(list);
            if (mItems.bFromASUSBackup) {
                listHeaders.setHeader(HeaderSet.DESCRIPTION, "backup");
            }
            // If the receiver refuses or fails the manifest, nothing else is sent and the session
            // closes without a disconnect.
            if (ShareItemState.COMPLETED != send(session, list, listHeaders,
                    new ByteArrayInputStream(manifestBytes))) {
                return;
            }

            // The k-th queued item is the k-th manifest entry: both list each folder, then its
            // contents, then its "..".
            ArrayList<ShareItem> entries = BluetoothOppObexServerSession.parseManifest(manifest);
            SendingItem next;
            // Stops at the shorter of the manifest entries and the queue, or when stop is called:
            // with 5 entries and 4 queued items, only 4 are sent.
            for (int k = 0; k < entries.size() && !mInterrupted && (next = mItems.getNextItem()) != null; k++) {
                ShareItem item = entries.get(k);
                BluetoothOppSendFileInfo info = BluetoothOppSendFileInfo.generateFileInfo(mContext,
                        next.mUri, next.mShareLinkType, "");
                item.setIndex(k);
                item.setUriString(next.mUri.toString());
                item.setMIMEType(info.mMimetype);
                // A folder object carries no bytes; its size is the sum of its contents.
                item.setTotalLength("application/com.teltario.sharelink.folder".equals(info.mMimetype)
                        ? 0 : info.mLength);
                // The returned state is not checked, so a refused or failed item is reported and
                // the loop moves on to the next one.
                send(session, item, headers(item), info.mInputStream);
            }
            if (!mInterrupted) {
                session.disconnect(null);
            }
        } catch (IOException | JSONException | InterruptedException e) {
            Log.w(TAG, "session ended: " + e);
            // mCurrent is set only while send runs, so an item is reported only when the failure
            // hit during its PUT; a stop makes it CANCELED, anything else ERRORS.
            if (mCurrent != null) {
                post(mCurrent, mInterrupted ? ShareItemState.CANCELED : ShareItemState.ERRORS);
            }
        } finally {
            try {
                // The transport is closed on every path, including after a clean disconnect, and
                // 201 is always followed by 203.
                mTransport.close();
            } catch (IOException e) {
                Log.d(TAG, "close: " + e);
            }
            post(201, null);
            post(203, null);
        }
    }

    private static HeaderSet headers(ShareItem item) {
        HeaderSet h = new HeaderSet();
        h.setHeader(HeaderSet.NAME, item.getName());
        h.setHeader(HeaderSet.TYPE, item.getMIMEType());
        h.setHeader(HeaderSet.LENGTH, item.getTotalLength());
        return h;
    }

    /**
     * One PUT. A refusal by the receiver ends the item, not the session; a broken transport throws.
     */
    private ShareItemState send(ClientSession session, ShareItem item, HeaderSet headers, InputStream in)
            throws IOException {
        mCurrent = item;
        post(item, ShareItemState.STATE_INIT);
        Operation op = session.put(headers);
        long sent = 0;
        long posted = 0;
        try {
            if (in != null) {
                OutputStream out = op.openOutputStream();
                byte[] buffer = new byte[65536];
                int n;
                while (!mInterrupted && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    sent += n;
                    // Progress is reported once at least 64 KB have been written since the last
                    // report: with 40000-byte reads, reports come at 80000 and 160000 bytes.
                    if (sent - posted >= 65536) {
                        posted = sent;
                        item.setCompletedLength(sent);
                        post(item, ShareItemState.PROCESSING);
                    }
                }
            }
        } catch (IOException e) {
            // The receiver answered before the end (refused) or the file couldn't be read; the
            // response code below tells, and throws if the transport is gone.
            Log.d(TAG, item.getName() + ": " + e);
        } finally {
            if (in != null) {
                in.close();
            }
        }
        // Reads the receiver's final answer; if the transport is gone this throws, leaving
        // mCurrent set for runSession's catch.
        int code = op.getResponseCode();
        ShareItemState state;
        if (code == ResponseCodes.OBEX_HTTP_OK) {
            item.setCompletedLength(item.getTotalLength());
            state = ShareItemState.COMPLETED;
        } else if (code == ResponseCodes.OBEX_HTTP_FORBIDDEN) {
            state = ShareItemState.CANCELED;
        } else {
            // ENTITY_TOO_LARGE, which the receiver answers when it lacks space, becomes error code
            // 107; any other code is stored as it is.
            item.setErrorCode(code == ResponseCodes.OBEX_HTTP_ENTITY_TOO_LARGE ? 107 : code);
            state = ShareItemState.ERRORS;
        }
        // Cleared before posting so that a later failure outside a PUT isn't blamed on this item.
        mCurrent = null;
        post(item, state);
        return state;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("manifest can't be read");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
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
}
