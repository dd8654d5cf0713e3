/*
 * A file-browsing screen that keeps a stack of visited directory paths in mPathList and reloads
 * the list whenever the top of that stack changes. Every reload goes through restartLoader with id
 * 1: onCreateLoader reads the last path, CustomFileBrowserLoader produces the files, and
 * onLoadFinished installs a new adapter and refreshes the path label and back button. Tapping a
 * directory pushes its path, and the back key or back image pops one entry; tapping a file sends
 * an ACTION_VIEW intent. A receiver registered in onCreate and removed in onDestroy reloads the
 * current directory when media is mounted or unmounted.
 */
package com.teltario.zenlink.browser;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.zenlink.R;
import com.teltario.zenlink.utils.FileUtils;
import com.teltario.zenlink.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CustomFileBrowser extends ActionBarActivity implements LoaderManager.LoaderCallbacks<List<File>>, View.OnClickListener, AdapterView.OnItemClickListener {

    private final String          TAG                  = "CustomFileBrowser";

    private CustomFileBrowserAdapter mAdapter;
    private ListView                 mListView;
    /**
     * Stack of directory paths; the last entry is the one on screen, and returnPage never pops the
     * first one.
     */
    private ArrayList<String>        mPathList;
    /**
     * Starting path from the "path" extra, possibly null; updatePathView compares the current path
     * with it to disable the back image.
     */
    private String                   mPathRoot;
    /**
     * Both constants are read once at class load; convertPath replaces this absolute form with the
     * getPath form below.
     */
    public static final String       EXTERNAL_BASE_PATH   = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String       ExternalStorageDirectory = Environment.getExternalStorageDirectory().getPath();

    /**
     * Set in onCreate to the app's data directory plus "/Removable"; convertPath shortens paths
     * under it to "/Removable".
     */
    private String removableDirPath;

    private TextView                 tvPath;
    private ImageButton              ivBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filebrowser_activity);

        mListView = (ListView)findViewById(R.id.file_listview);
        // showLoading toggles this empty view against the loading layout.
        mListView.setEmptyView(findViewById(android.R.id.empty));

        ivBack = (ImageButton)findViewById(R.id.backImage);
        ivBack.setOnClickListener(this);

        tvPath = (TextView)findViewById(R.id.path);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.show();
            actionBar.setHomeAsUpIndicator(R.drawable.icon_back_dark);
            actionBar.setIcon(android.R.color.transparent);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        //set colorful bar
        TextView textViewColorful = (TextView)findViewById(R.id.colorfulTextView);
        final int colorfulBarH = Utils.getStatusBarHeight(this);
        final int actionBarH = getActionBarHeight();
        // The colored strip spans status bar plus action bar, for example 24 px + 56 px = 80 px.
        textViewColorful.setHeight(colorfulBarH + actionBarH);
        textViewColorful.setBackgroundColor(getResources().getColor(R.color.zenlink_lightgreen));


        // Registered here so the unregisterReceiver call in onDestroy has a matching registration;
        // unregistering an unknown receiver throws.
        registereBroadCastReceiver();

        removableDirPath = this.getApplicationInfo().dataDir + "/Removable";

        mPathRoot = getIntent().getStringExtra("path");
        mPathList = new ArrayList<String>();
        // A null extra makes "/" the bottom entry, but mPathRoot stays null, so equalsIgnoreCase
        // in updatePathView never matches and the back image stays enabled.
        mPathList.add(mPathRoot == null ? "/" : mPathRoot);
        // restartLoader with the same id discards any earlier loader so the new one reads the
        // current top path.
        getSupportLoaderManager().restartLoader(1, null, this);
    }

    @Override
    public void onDestroy() {
        mAdapter = null;
        mPathList = null;

        unregistereBroadCastReceiver();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Loader<List<File>> onCreateLoader(int id, Bundle args) {
        // The loading layout stays visible until onLoadFinished hides it.
        showLoading(true);

        Loader loader;
        String path = mPathList.get(mPathList.size() - 1);

        // A null top path yields no loader, which is only logged.
        loader = (path == null) ? null : new CustomFileBrowserLoader(getApplicationContext(), path);

        if (loader == null) {
            Log.e(TAG, "path is null, CreateLoader failed !!");
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<File>> loader, List<File> data) {
        showLoading(false);

        // A fresh adapter is built for each load instead of updating the previous one.
        mAdapter = new CustomFileBrowserAdapter(getApplicationContext());
        mAdapter.setListItems(data);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        updatePathView();
    }

    @Override
    public void onLoaderReset(Loader<List<File>> loader) {
        if (mAdapter != null) {
            mAdapter.clear();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A true result means one level was popped, so the key is consumed; at the bottom of
            // the stack the default back handling runs.
            return returnPage() ? true : super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mAdapter != null) {
            File file = mAdapter.getItem(position);
            if (file == null) {
                return;
            }

            if (file.isDirectory()) {
                String path = file.getAbsolutePath();
                // Pushing the path makes it the top entry that onCreateLoader reads on the reload
                // below.
                mPathList.add(path);
                getSupportLoaderManager().restartLoader(1, null, this);

            } else {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The MIME type comes from FileUtils.parseFileType; if no app accepts the intent,
                // the failure is only logged.
                i.setDataAndType(Uri.fromFile(file), FileUtils.parseFileType(file.getPath()));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No activity can view " + file.getPath(), e);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backImage:
                returnPage();
                break;
            default:
                break;
        }
    }

    private void updatePathView() {
        String path = mPathList.get(mPathList.size() - 1);

        tvPath.setText(convertPath(path));

        //Disable the button in root path.
        ivBack.setEnabled(!path.equalsIgnoreCase(mPathRoot) ? true : false);
    }

    /**
     * Pops one path and reloads, returning true, unless only one entry remains. Example:
     * ["/sdcard", "/sdcard/DCIM"] drops DCIM, reloads "/sdcard" and returns true; the next call
     * sees size 1 and returns false. Any exception, such as remove(-1) on an empty list, also
     * returns false.
     */
    private boolean returnPage() {
        try {
            if (1 != mPathList.size()) {
                mPathList.remove(mPathList.size() - 1);

                if (mPathList.size() != 0) {
                    getSupportLoaderManager().restartLoader(1, null, this);
                }

                return true;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Convert Example:
     * (1)<br>/data/user/0/com.teltario.zenlink/Removable/MicroSD/Movie  ==> /Removable/MicroSD/Movie
     * (2)<br>a path under external storage gets the external storage path prefix
     * (3)<br>/storage/F685-655C/MicroSD/ASUS                        ==> /Removable/MicroSD/ASUS
     */
    private String convertPath(String path) {
        // On any exception the original path is returned unchanged.
        String newPath = path;

        try {

            Log.d(TAG, "convertPath, path = " + path);

            // Checks run in this order and the first match wins; String.replace substitutes every
            // occurrence of the prefix, not only the leading one.
            if (path.startsWith(EXTERNAL_BASE_PATH)) {
                // (2)
                newPath = path.replace(EXTERNAL_BASE_PATH, ExternalStorageDirectory);

            } else if (path.startsWith(removableDirPath)) {
                // (1)
                newPath = path.replace(removableDirPath, "/Removable");

            } else if (path.contains("MicroSD")) {
                // (3)
                int idx = path.indexOf("MicroSD");

                String temp = path.substring(idx);

                newPath = "/Removable/" + temp;
            }
            Log.d(TAG, "convertPath, newPath = " + newPath);
        } catch (Exception e) {
            return path;
        }
        return newPath;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up ends the activity at any depth, unlike back, which pops one level.
        finish();
        return super.onSupportNavigateUp();
    }

    private void registereBroadCastReceiver(){
        IntentFilter ifUpdateState = new IntentFilter();
        ifUpdateState.addAction(Intent.ACTION_MEDIA_MOUNTED);
        ifUpdateState.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media intents carry file: URIs, so without this scheme the filter would not match them.
        ifUpdateState.addDataScheme("file");
        registerReceiver(mPlayBackCallBack, ifUpdateState);
    }

    private void unregistereBroadCastReceiver(){
        unregisterReceiver(mPlayBackCallBack);
    }

    /**
     * Both actions trigger the same reload of the current top path.
     */
    private BroadcastReceiver mPlayBackCallBack = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
                if (act.compareTo(Intent.ACTION_MEDIA_MOUNTED) == 0) {
                    getSupportLoaderManager().restartLoader(1, null, CustomFileBrowser.this);
                } else if (act.compareTo(Intent.ACTION_MEDIA_UNMOUNTED) == 0) {
                    getSupportLoaderManager().restartLoader(1, null, CustomFileBrowser.this);
                }
        }
    };

    /**
     * Resolves the theme's actionBarSize attribute to pixels, returning 0 if the theme does not
     * define it.
     */
    private int getActionBarHeight() {
        final int abSize = R.attr.actionBarSize;
        int h = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(abSize, tv, true)) {
            h = TypedValue.complexToDimensionPixelSize(tv.data,
                    getResources().getDisplayMetrics());
        }
        return h;
    }

    public void showLoading(boolean show) {
        View mEmptyView = findViewById(android.R.id.empty);
        View mLoadingView = findViewById(R.id.loadingLayout);

        // If the loading layout is missing, neither view's visibility changes.
        if (mLoadingView == null) {
            Log.e(TAG, "LoadingView is NULL");
        } else {
            mLoadingView.setVisibility(show ? View.VISIBLE : View.GONE);
            mEmptyView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }
}
