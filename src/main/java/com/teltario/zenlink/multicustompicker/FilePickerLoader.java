package com.teltario.zenlink.multicustompicker;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists one folder off the main thread: folders first, then files, each by name, hidden entries
 * left out. The path "/" lists the storage roots: internal storage and each removable volume.
 */
public class FilePickerLoader extends AsyncTaskLoader<List<File>> {
    private final String mPath;
    private List<File> mData;

    public FilePickerLoader(Context context, String path) {
        super(context);
        mPath = path;
    }

    @Override
    public List<File> loadInBackground() {
        return listFolder(getContext(), mPath);
    }

    /** The listing this loader delivers; the storage location browser lists folders the same way. */
    public static List<File> listFolder(Context context, String path) {
        List<File> list = new ArrayList<>();
        if ("/".equals(path)) {
            list.add(Environment.getExternalStorageDirectory());
            File[] appDirs = context.getExternalFilesDirs(null);
            // Entries after the first are on removable volumes; their root is above "/Android/".
            for (int i = 1; i < appDirs.length; i++) {
                if (appDirs[i] != null) {
                    String p = appDirs[i].getAbsolutePath();
                    int idx = p.indexOf("/Android/");
                    list.add(idx > 0 ? new File(p.substring(0, idx)) : appDirs[i]);
                }
            }
            return list;
        }
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.isHidden()) {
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
        }
        if (takeContentChanged() || mData == null) {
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
