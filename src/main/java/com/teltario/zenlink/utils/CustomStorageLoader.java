package com.teltario.zenlink.utils;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.teltario.zenlink.multicustompicker.FilePickerLoader;

import java.io.File;
import java.util.List;

/**
 * Loads the entries of one folder for the storage location browser: folders first, then files,
 * each by name, hidden ones left out. "/" lists the storage roots: the primary external storage
 * and the root of each removable volume.
 */
public class CustomStorageLoader extends AsyncTaskLoader<List<File>> {

    private final String mPath;
    private List<File> mData;

    public CustomStorageLoader(Context context, String path) {
        super(context);
        mPath = path;
    }

    @Override
    public List<File> loadInBackground() {
        return FilePickerLoader.listFolder(getContext(), mPath);
    }

    @Override
    public void deliverResult(List<File> data) {
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        mData = null;
    }
}
