/*
 * Screen that lists past transfer records from HistoryDB and opens the file behind a tapped row. A
 * ShareLinkCursorLoader queries the database off the main thread, and onLoadFinished swaps the
 * cursor into the adapter and switches between the list and the empty-state text. Clearing history
 * from either the options menu or the popup menu empties the database and restarts loader 0 so the
 * list refreshes. The historyDB field is opened in onCreate or onStart and closed in onStop. A
 * thread pool created in onCreate runs the popup's clear task and is shut down in onDestroy.
 */
package com.teltario.zenlink;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.teltario.zenlink.datastructure.ConstantValue;
import com.teltario.zenlink.history.HistoryDB;
import com.teltario.zenlink.history.ShareLinkAbstractCursorLoader;
import com.teltario.zenlink.history.ShareLinkCursorAdapter;
import com.teltario.zenlink.utils.LayoutUtils;
import com.teltario.zenlink.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Only for check history files.
 */
public class HistoryActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, PopupMenu.OnMenuItemClickListener{

    private Context mContext;
    private ListView listView;
    private TextView textViewNoHistorys;
    private HistoryDB historyDB;
    private ShareLinkCursorAdapter listItemAdapter = null;
    /**
     * Bounded to maximumPoolSize (80) entries. With 60 core threads, the pool accepts up to 80
     * threads plus 80 queued tasks; beyond that, ThreadPoolExecutor's default policy throws
     * RejectedExecutionException.
     */
    private BlockingQueue<Runnable> workQueue;
    private Executor threadPoolExecutor;
    private int corePoolSize = 60;
    private int maximumPoolSize = 80;
    /**
     * Seconds that threads beyond the 60 core threads may stay idle before they end.
     */
    private int keepAliveTime = 10;
    /**
     * Replaced by a new map on each logged click, so it only ever holds the latest event's
     * parameters.
     */
    private HashMap<String, String> FlurryParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getApplicationContext();

        setContentView(R.layout.activity_history);

        // This instance is closed and nulled in onStop and recreated in onStart.
        historyDB = new HistoryDB(this);

        // Starts with no cursor; onLoadFinished supplies the real one.
        listItemAdapter = new ShareLinkCursorAdapter(mContext, null, true);

        // init must run before setListener and setAdapter because it is what looks up listView.
        init();

        setListener();

        listView.setAdapter(listItemAdapter);

        // Registering only on first creation, and not after recreation from saved state, pairs
        // with onPause unregistering only when finishing, so a rotation neither registers twice
        // nor loses the registration.
        if (savedInstanceState == null) {
            ((GlobalVariable) getApplicationContext()).enableInspireAsusObserver(true, this);
        }

        // Loader id 0 is the one both clear actions restart; initLoader reuses an existing loader
        // across configuration changes instead of querying again.
        getLoaderManager().initLoader(0, null, this);

        // Layout mode 1002 locks the screen to portrait; any other mode leaves the orientation to
        // the system.
        if (LayoutUtils.getMode(getApplicationContext()) == 1002) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_edit);
            actionBar.setLogo(R.drawable.ic_action_edit);
            actionBar.setTitle(getString(R.string.share_link_history_name));
            actionBar.setIcon(android.R.color.transparent);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            Log.w("HistoryActivity", "can't get action bar");
        }

        workQueue = new LinkedBlockingQueue<>(maximumPoolSize);
        threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize,
                keepAliveTime, TimeUnit.SECONDS, workQueue);

        ((GlobalVariable) getApplicationContext()).logFlurryEvent(String.format("%s - %s",
                "HistoryActivity" , "View History"));
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Recreates the helper that onStop closed, when the activity becomes visible again.
        if (historyDB == null) {
            historyDB = new HistoryDB(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the database while the screen is hidden; code that runs between onStop and
        // onStart must not rely on historyDB.
        if (historyDB != null) {
            historyDB.close();
            historyDB = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((ThreadPoolExecutor) threadPoolExecutor).shutdown();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregisters only when the activity is actually finishing, not on every pause, to match
        // the registration in onCreate.
        if (isFinishing()) {
            ((GlobalVariable) getApplicationContext()).enableInspireAsusObserver(false, this);
        }
    }

    private void init() {
        listView = (ListView) findViewById(R.id.list_history_file);
        textViewNoHistorys = (TextView) findViewById(R.id.text_no_history);

        TextView textViewColorful = (TextView) findViewById(R.id.view_colorful);
        // Sizes the transparent spacer to the status bar height plus the action bar height, so
        // content starts below both bars.
        int statusH = Utils.getStatusBarHeight(this);
        int actionbarH = Utils.getActionBarHeight(this);
        textViewColorful.setHeight(statusH + actionbarH);
        textViewColorful.setBackgroundColor(Color.TRANSPARENT);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Clears synchronously on the main thread through the field's helper, unlike the popup
            // path, then restarts loader 0 to show the empty state.
            case R.id.action_clear_all_history:
                historyDB.clearAll();
                getLoaderManager().restartLoader(0, null, this);
                return true;
            case R.id.action_open_settings_dir:
                SharedPreferences settings_folder = getSharedPreferences("ZenLinkPrefsFile", MODE_PRIVATE);
                // Opens the configured save folder, falling back to the external storage root when
                // no save.location preference exists; the Uri round trip turns the path back into
                // a plain path string.
                String APRoot = settings_folder.getString("save.location", Environment.getExternalStorageDirectory().getAbsolutePath());
                String aUriString = Uri.fromFile(new File(APRoot)).getPath();

                Utils.openFile(this, ConstantValue.ContentType.TYPE_FOLDER, aUriString, "application/com.teltario.sharelink.folder");
                return true;
            case android.R.id.home:
                // Up navigation pops a fragment back-stack entry when one exists and otherwise
                // closes the screen.
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                } else {
                    finish();
                }
                return true;
        }
        return false;
    }

    private void setListener() {
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                //do nothing
                return false;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (mContext == null) {
                    Log.e("HistoryActivity", "mContext is null !");
                    return;
                }

                Cursor cursor = (Cursor) listItemAdapter.getItem(position);
                if (cursor != null) {
                    int idx_SLTYPE = cursor.getColumnIndex("SLType");
                    int idx_URISTRING = cursor.getColumnIndex("URI");
                    int idx_MIMETYPE = cursor.getColumnIndex("MimeType");

                    // All three columns must be present; if any getColumnIndex returns -1, the tap
                    // is ignored and nothing is logged.
                    if (-1 != idx_URISTRING && -1 != idx_SLTYPE && -1 != idx_MIMETYPE) {
                        //  Flurry - Open file from history
                        FlurryParams = new HashMap<>();
                        FlurryParams.put("id", "open file from history list");
                        ((GlobalVariable) getApplicationContext()).logFlurryEvent(String.format("%s - %s",
                                "HistoryActivity", "Click btn"), FlurryParams);

                        String aUriString = cursor.getString(idx_URISTRING);
                        String aMIMEType = cursor.getString(idx_MIMETYPE);
                        // The stored integer type is turned back into a ContentType, which
                        // openFile receives along with the URI and MIME type.
                        ConstantValue.ContentType aSLType = ConstantValue.ContentType.valueOf(cursor.getInt(idx_SLTYPE));
                        Utils.openFile(HistoryActivity.this, aSLType, aUriString, aMIMEType);
                    }
                }
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Hands the loader whatever historyDB currently refers to; the loader queries it on a
        // background thread.
        return new ShareLinkCursorLoader(this, historyDB);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // A null or zero-row cursor shows the no-history text and hides the list; in either case
        // the cursor is swapped in so the adapter reflects the latest query.
        if (null == data || 0 == data.getCount()) {
            textViewNoHistorys.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
        } else {
            textViewNoHistorys.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);
        }
        listItemAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor when the loader is reset, so the adapter stops reading from it.
        listItemAdapter.swapCursor(null);
    }

    @Override
    public void onClick(View v) {
        // Builds a popup anchored to the clicked view; the chosen item arrives in onMenuItemClick.
        PopupMenu menu = new PopupMenu(this, v);
        menu.inflate(R.menu.menu_history);
        menu.setOnMenuItemClickListener(this);
        menu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_clear_all_history:
                FlurryParams = new HashMap<>();
                FlurryParams.put("id", "clear_history");
                ((GlobalVariable) getApplicationContext()).logFlurryEvent(String.format("%s - %s",
                        "HistoryActivity", "Click btn"), FlurryParams);
                // Uses its own HistoryDB instead of the field, since onStop may close and null the
                // field while the background task runs; the finally block closes this instance
                // even if clearAll throws.
                final HistoryDB clearDB = new HistoryDB(HistoryActivity.this);
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            clearDB.clearAll();
                        } finally {
                            clearDB.close();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // onPostExecute runs on the main thread after the clear, so restarting
                        // loader 0 here reloads the now-empty list.
                        getLoaderManager().restartLoader(0, null, HistoryActivity.this);
                    }
                }.executeOnExecutor(threadPoolExecutor);
                return true;
            case android.R.id.home:
                FlurryParams = new HashMap<>();
                FlurryParams.put("id", "home");
                ((GlobalVariable) getApplicationContext()).logFlurryEvent(String.format("%s - %s",
                        "HistoryActivity", "Click btn"), FlurryParams);
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                } else {
                    finish();
                }
                return true;
        }
        return false;
    }

    /**
     * Static, so it holds no implicit reference to the enclosing activity; its only state is the
     * HistoryDB it was given at creation.
     */
    private static final class ShareLinkCursorLoader extends ShareLinkAbstractCursorLoader {

        private HistoryDB mHelper;

        public ShareLinkCursorLoader(Context context, HistoryDB aDB) {
            super(context);
            mHelper = aDB;
        }

        @Override
        public Cursor loadInBackground() {

            // Runs on the loader's worker thread; a null cursor is returned as is, and
            // onLoadFinished treats it like an empty history.
            Cursor cursor = mHelper.getAll();
            // Calling getCount forces the query to run here on the worker thread instead of later,
            // when the UI first reads the cursor.
            if (null != cursor)
                cursor.getCount(); // Ensure the entire window is filled

            return cursor;
        }
    }
}
