package com.teltario.zenlink.browser;

import android.content.Context;

import com.teltario.zenlink.multicustompicker.FilePickerLoader;

/**
 * Lists one folder for CustomFileBrowser, the same way the file picker lists it.
 */
public class CustomFileBrowserLoader extends FilePickerLoader {
    public CustomFileBrowserLoader(Context context, String path) {
        super(context, path);
    }
}
