package com.teltario.zenlink.utils;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
        List<File> list = new ArrayList<File>();
        if ("/".equals(mPath)) {
            list.add(Environment.getExternalStorageDirectory());
            // The first app files dir is on the primary storage; the others are on removable
            // volumes (null while unmounted), e.g. /storage/1234-ABCD/Android/data/<pkg>/files.
            File[] dirs = getContext().getExternalFilesDirs(null);
            for (int k = 1; k < dirs.length; k++) {
                if (dirs[k] != null) {
                    String p = dirs[k].getAbsolutePath();
                    int i = p.indexOf("/Android/data/");
                    list.add(i > 0 ? new File(p.substring(0, i)) : dirs[k]);
                }
            }
            return list;
        }
        File[] files = new File(mPath).listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.getName().startsWith(".")) {
                    list.add(f);
                }
            }
        }
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        return list;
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
