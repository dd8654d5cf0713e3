/*
 * Base for loaders that run a Cursor query off the main thread, where a subclass supplies only
 * loadInBackground. The loader owns the cursor in mCursor: it redelivers it on restart and closes
 * it when a newer one replaces it, a load is cancelled or the loader is reset.
 */
package com.teltario.zenlink.history;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

/**
 * Loads a Cursor off the main thread from whatever loadInBackground queries. The last cursor is
 * kept for redelivery and closed when a newer one replaces it or the loader is reset.
 */
public abstract class ShareLinkAbstractCursorLoader extends AsyncTaskLoader<Cursor> {
    private Cursor mCursor;

    public ShareLinkAbstractCursorLoader(Context context) {
        super(context);
    }

    @Override
    public abstract Cursor loadInBackground();

    @Override
    public void deliverResult(Cursor cursor) {
        // After a reset nobody will receive the result, so it is closed at once.
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        Cursor oldCursor = mCursor;
        mCursor = cursor;
        if (isStarted()) {
            super.deliverResult(cursor);
        }
        // The old cursor is closed only after the new one has been delivered, so a client never
        // holds a closed cursor. A redelivery of the same cursor skips the close.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        // Reloads when the content has changed or when nothing is cached.
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        // A cancelled result is never delivered, so it is closed here.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }
}
