/*
 * Loads, off the main thread, the MediaStore cursor for one picker type: item rows for types 10,
 * 20 and 30 with an optional selection, and bucket rows for types 21 and 31. The result is not
 * cached, so every start runs a fresh query.
 */
package com.teltario.zenlink.multicustompicker;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.teltario.zenlink.utils.DBUtils;

public class MediaStorePickerLoader extends AsyncTaskLoader<Cursor> {
    private Cursor mCursor;
    private Context mContext;
    private int mPickerType;
    private String mSelection;

    public MediaStorePickerLoader(Context context, int pickerType) {
        super(context);
        mContext = context;
        mPickerType = pickerType;
        mSelection = null;
    }

	public MediaStorePickerLoader(Context context, int pickerType, String selection) {
		super(context);
		mContext = context;
		mPickerType = pickerType;
		mSelection = selection;
	}

    @Override
    protected void onStartLoading() {
        // Always queries again, since no earlier result is kept to deliver.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        super.onCanceled(cursor);
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    public Cursor loadInBackground() {
        switch (mPickerType) {
            case 10:
	            mCursor = DBUtils.queryCategoryContent(mContext, mPickerType, mSelection);
                break;
            case 20:
                mCursor = DBUtils.queryCategoryContent(mContext, mPickerType, mSelection);
                break;
            case 21:
                // Bucket queries ignore mSelection.
                mCursor = DBUtils.queryBucketInfo(mContext, mPickerType);
                break;
            case 30:
                mCursor = DBUtils.queryCategoryContent(mContext, mPickerType, mSelection);
                break;
            case 31:
                mCursor = DBUtils.queryBucketInfo(mContext, mPickerType);
                break;
        }

        // For any other picker type, returns whatever mCursor last held, which is null before the
        // first match.
        return mCursor;
    }
}
