/*
 * Shows the device's images in a grid on two levels: one cell per media-store bucket (folder), or
 * the images inside one opened bucket. A single loader (id 20) queries the media store, and its
 * onLoadFinished rebuilds the current level's URI and info lists and installs a fresh adapter.
 * Tapping a folder records its URI and info, switches to image level and reloads filtered by
 * bucket id; the back button reloads the folder level. Checking a cell reads its row on the
 * fragment's own thread pool, then toggles its URI in the shared checked list on the main thread
 * and reports to the selection listener. When every image of an opened folder is checked, those
 * entries can be collapsed into the folder's own URI.
 */
package com.teltario.zenlink.multicustompicker;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teltario.zenlink.GlobalVariable;
import com.teltario.zenlink.R;
import com.teltario.zenlink.datastructure.ConstantValue;
import com.teltario.zenlink.datastructure.DataItem;
import com.teltario.zenlink.datastructure.SelectedItemInfo;
import com.teltario.zenlink.utils.DBUtils;
import com.teltario.zenlink.utils.LayoutUtils;
import com.teltario.zenlink.utils.MySpinnerAdapter;
import com.teltario.zenlink.utils.OnSwipeTouchListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;

public class ImagePickerFragment extends AbstractPickerFragment implements View.OnClickListener {
    private final String TAG = ImagePickerFragment.class.getSimpleName();
    private GridView mGridView;
    private MediaStorePickerAdapter mAdapter;
    private ImageButton ibBack;
    private TextView tvPath;
    /**
     * URIs checked so far, across both levels and across reloads; it can hold image content URIs
     * and folder file URIs, and it is handed to the adapter after each change.
     */
    private List<Uri> mCheckedItemUriList;
    /**
     * Rebuilt by parseAllUri on every load, one entry per cursor row in row order; a row whose URI
     * could not be built adds nothing here but still adds an entry to mAllItemInfoList, so the two
     * lists can differ in length.
     */
    private List<Uri> mAllItemUriList;
    private List<SelectedItemInfo> mAllItemInfoList;
    private View mLayout;
    /**
     * Display width in pixels, used for the grid column width and passed to each new adapter.
     */
    private int mScreenWidth;
    /**
     * Pool settings: 60 core threads, at most 80, with idle extra threads ending after 10 seconds.
     * The queue is bounded to maximumPoolSize entries, and the executor's default policy rejects a
     * task when both the pool and the queue are full.
     */
    private int corePoolSize = 60;
    private int maximumPoolSize = 80;
    private int keepAliveTime = 10;
    private BlockingQueue<Runnable> workQueue;
    /**
     * Created in onActivityCreated and shut down in onDestroy; addToSelectedItemList submits here,
     * so it needs onActivityCreated to have run first.
     */
    private Executor threadPoolExecutor;
    /**
     * Set when a folder cell is tapped and reset to null on each folder-level load; at image level
     * these stand for the open folder and are used to collapse a full selection into one entry.
     */
    private Uri mParentFolderUri;
    private SelectedItemInfo mParentFolderItemInfo;
    /**
     * Display name of the opened bucket, shown in tvPath only at image level.
     */
    private String folderName = "";

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // Requires arguments with an int under "picker"; a missing key yields Bundle.getInt's
        // default of 0. The lists are created here, before any view or loader callback can touch
        // them.
        mPickerType = getArguments().getInt("picker");
        mCheckedItemUriList = new ArrayList<>();
        mAllItemUriList = new ArrayList<>();
        mAllItemInfoList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.zenlink_multicustompicker_image_picker_fragment, container, false);
        mGridView = (GridView) layout.findViewById(R.id.gridview);
        mGridView.setEmptyView(layout.findViewById(android.R.id.empty));
        // Swipes on the grid are passed on to the inherited mSwipeListener, which must be set by
        // the time the user swipes.
        mGridView.setOnTouchListener(new OnSwipeTouchListener(mContext) {
            @Override
            public void onSwipeLeft() {
                mSwipeListener.onSwipeLeft();
            }

            @Override
            public void onSwipeRight() {
                mSwipeListener.onSwipeRight();
            }
        });

        ibBack = (ImageButton) layout.findViewById(R.id.ibBack);
        ibBack.setOnClickListener(this);
        // Starts disabled; updatePathView enables it only while a folder is open.
        ibBack.setEnabled(false);

        tvPath = (TextView) layout.findViewById(R.id.tvPath);

        mLayout = layout;

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        // If loader 20 already exists, it is rebuilt for the stored selectedBucketID so that a new
        // callbacks object bound to this instance runs a fresh query; otherwise this starts the
        // first load.
        if (getActivity().getSupportLoaderManager().getLoader(20) == null) {
            getActivity().getSupportLoaderManager().initLoader(20, null, new MediaStoreLoaderCallbacks());
        } else {
            reCreateLoader(selectedBucketID);
        }

        // Queue capacity equals maximumPoolSize, so 80 tasks can wait before the pool grows past
        // its 60 core threads.
        workQueue = new LinkedBlockingQueue<Runnable>(maximumPoolSize);
        threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize,
                keepAliveTime, TimeUnit.SECONDS, workQueue);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mScreenWidth = size.x;
    }

    @Override
    public void onDestroy() {
        // Frame tasks are cleared before the adapter is dropped. shutdown lets queued tasks run
        // but refuses new ones, and a task that finishes after this returns early in onPostExecute
        // because mAdapter is then null.
        if (mAdapter != null) {
            mAdapter.clearGetVideoFrameTasks();
        }
        mAdapter = null;
        mGridView = null;
        mCheckedItemUriList = null;
        if (threadPoolExecutor != null) {
            ((ThreadPoolExecutor) threadPoolExecutor).shutdown();
        }

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The width is re-read before the reload so that the new adapter and column width match
        // the new orientation.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mScreenWidth = size.x;

        reCreateLoader(selectedBucketID);

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Destroying before init forces onCreateLoader to run again with the current bIsFolderLevel
     * and bucket id, since initLoader on an existing id would reuse the old loader. Callers must
     * set bIsFolderLevel before calling, and destroyLoader resets the adapter's cursor through
     * onLoaderReset.
     */
    public void reCreateLoader(String bucketID) {
        selectedBucketID = bucketID;
        getActivity().getSupportLoaderManager().destroyLoader(20);
        getActivity().getSupportLoaderManager().initLoader(20, null, new MediaStoreLoaderCallbacks());
    }

    private void updateCheckBoxView(int index) {
        CheckBox checkbox = null;
        try {
            // getChildAt counts only visible cells, so the adapter position is shifted by the
            // first visible position: position 25 with first visible 20 gives child 5. A cell that
            // is off screen yields null, the NullPointerException is caught, and nothing is
            // toggled.
            checkbox = (CheckBox) mGridView.getChildAt(
                    index - mGridView.getFirstVisiblePosition()).findViewById(R.id.checkbox);

            checkbox.setChecked(!checkbox.isChecked());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void addToSelectedItemList(int position) {
        Cursor c = mAdapter.getCursor();
        if (c != null) {
            // The level flag is captured now, so the background read uses the query shape of the
            // level the tap happened on. The toggle itself happens later, in onPostExecute on the
            // main thread.
            ParseSingleUriAsyncTask mParseSingleUriAsyncTask = new ParseSingleUriAsyncTask(c, bIsFolderLevel);
            mParseSingleUriAsyncTask.executeOnExecutor(threadPoolExecutor, position);
        } else {
            Log.e(TAG, "cursor is null !!!");
            return;
        }
    }

    /**
     * Walks the whole cursor from its first row while holding the cursor's lock, because
     * background tasks and buildSelectItemInfoFromPos move the position of this same cursor once
     * the adapter holds it. A null cursor leaves both lists untouched.
     */
    public void parseAllUri(Cursor cursor) {
        if (cursor != null) {
            mAllItemUriList.clear();
            mAllItemInfoList.clear();
            synchronized (cursor) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    DataItem dataitem = new DataItem();
                    try {
                        // A NullPointerException while reading a row leaves the empty DataItem
                        // created above.
                        if (bIsFolderLevel) {
                            dataitem = DBUtils.queryBucketData(cursor, mContext, 21);
                        } else {
                            dataitem = DBUtils.queryImageData(cursor);
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    try {
                        Uri pUri = null;
                        if (bIsFolderLevel) {
                            String bName = dataitem.getbucketname();
                            String fPath = dataitem.getpath();
                            // Cuts the file path just after the last "<bucket name>/"; for path
                            // "/sdcard/DCIM/Camera/a.jpg" and bucket "Camera", lastIndexOf gives
                            // 13, plus 6 gives 19, and the result is "/sdcard/DCIM/Camera".
                            String bPath = fPath.substring(0, fPath.lastIndexOf(bName + "/") + bName.length());
                            pUri = Uri.fromFile(new File(bPath));
                        } else {
                            int id = (int) dataitem.getorgid();
                            Uri baseUri = Uri.parse("content://media/external/images/media/");
                            pUri = Uri.withAppendedPath(baseUri, "" + id);
                        }
                        if (pUri == null) {
                            Log.e(TAG, "the path of sending item is null !!!");
                        } else {
                            dataitem.seturi(pUri);
                            mAllItemUriList.add(pUri);
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    SelectedItemInfo item;
                    // Folder entries carry the raw bucket name and no parent; image entries carry
                    // the open folder's URI as their parent.
                    if (bIsFolderLevel) {
                        item = new SelectedItemInfo(ConstantValue.ContentType.TYPE_FOLDER, 20, null, null,
                                dataitem.getbucketname(), dataitem.geturi(), null);
                        mAllItemInfoList.add(item);
                    } else {
                        item = new SelectedItemInfo(ConstantValue.ContentType.TYPE_IMAGE, 20, null, null,
                                dataitem.getname(), dataitem.geturi(), mParentFolderUri);
                        mAllItemInfoList.add(item);
                    }
                    cursor.moveToNext();
                }
            }
        }
    }

    @Override
    @Subscribe
    public void onEvent(SelectedItemInfo si) {
        // Only events with picker type 20 are handled. A URI found in the checked list is removed
        // and the grid redrawn, and the spinner state is refreshed for every matching event.
        if (20 == si.getPickerType()) {
            if (mCheckedItemUriList.contains(si.getUri())) {
                mCheckedItemUriList.remove(si.getUri());
                mAdapter.updateCheckedItemUriList(mCheckedItemUriList);
                mAdapter.notifyDataSetChanged();
            }
            // SELECT_ALL when the adapter reports every current-level URI as checked, otherwise
            // SELECT_ANY, together with the current-level count.
            updateSpinnerSelectState(mAdapter.isChecked(mAllItemUriList) ? MySpinnerAdapter.SelectState.STATE_SELECT_ALL : MySpinnerAdapter.SelectState.STATE_SELECT_ANY,
                    getThisLevelSelectedItemCount(), 2);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibBack:
                // Back acts only at image level: it switches to folder level and reloads all
                // buckets with bucket id "-1". The checked list is kept.
                if (!bIsFolderLevel) {
                    bIsFolderLevel = true;
                    reCreateLoader("-1");
                }
                break;
        }
    }

    private void updatePathView() {
        String path = "";
        // Called from onLoadFinished, so the path text and the back button follow the level the
        // new cursor was loaded for.
        if (!bIsFolderLevel) {
            path = folderName;
        }

        tvPath.setText(path);

        ibBack.setEnabled(!bIsFolderLevel);
    }

    @Override
    public int selectAllItem() {
        int count = 0;
        // Each missing current-level URI is added once. The listener receives the whole info list,
        // including items that were already selected, and only when something was missing.
        if (!mCheckedItemUriList.containsAll(mAllItemUriList)) {
            for (Uri uri : mAllItemUriList) {
                if (!mCheckedItemUriList.contains(uri)) {
                    mCheckedItemUriList.add(uri);
                }
            }
            mItemSelectedListener.OnItemSelected(mAllItemInfoList, true);
            mAdapter.updateCheckedItemUriList(mCheckedItemUriList);
            mAdapter.notifyDataSetChanged();
        }
        // Runs even when nothing was added, so a level that is already fully checked can still
        // collapse. After a collapse the count below equals the size of mAllItemUriList, because
        // the folder URI is checked.
        allChildCheckToParentFolderCheck();

        count = getThisLevelSelectedItemCount();
        return count;
    }

    @Override
    public void deSelectAllItem() {
        // If the folder was collapsed, removing its URI alone clears the level, and the listener
        // is told the folder was removed.
        if (mCheckedItemUriList.contains(mParentFolderUri)) {

            mCheckedItemUriList.remove(mParentFolderUri);
            mAdapter.updateCheckedItemUriList(mCheckedItemUriList);
            mItemSelectedListener.OnItemSelected(mParentFolderItemInfo, false);
            mAdapter.notifyDataSetChanged();
        } else {
            if (mCheckedItemUriList.size() != 0) {
                int originSize = mCheckedItemUriList.size();
                for (Uri uri : mAllItemUriList) {
                    if (mCheckedItemUriList.contains(uri)) {
                        mCheckedItemUriList.remove(uri);
                    }
                }
                // The listener and the adapter are updated only when at least one current-level
                // URI was actually removed, found by comparing list sizes.
                if (originSize != mCheckedItemUriList.size()) {
                    mItemSelectedListener.OnItemSelected(mAllItemInfoList, false);
                    mAdapter.updateCheckedItemUriList(mCheckedItemUriList);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public int getThisLevelSelectedItemCount() {
        int count = 0;

        // A collapsed folder counts as all of its items. Otherwise every equal pair of checked and
        // current URIs adds one: with checked [a, b, x] and current [a, b, c], the count is 2.
        if (mCheckedItemUriList.contains(mParentFolderUri)) {
            count = mAllItemUriList.size();
        } else {
            for (Uri checkedUri : mCheckedItemUriList) {
                for (Uri itemUri : mAllItemUriList) {
                    if (checkedUri.equals(itemUri)) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Builds one info entry for the given adapter position with the same steps as parseAllUri.
     * Folder entries are named with GlobalVariable.getShowName of the bucket name and path rather
     * than the raw bucket name. A null cursor or a failing row is caught, and the item is still
     * built from whatever the DataItem holds.
     */
    private SelectedItemInfo buildSelectItemInfoFromPos(int position) {
        SelectedItemInfo item;
        Cursor cursor = mAdapter.getCursor();
        DataItem dataitem = new DataItem();

        try {
            // The position is moved under the cursor's lock because pool threads move the same
            // cursor.
            synchronized (cursor) {
                cursor.moveToPosition(position);
                if (bIsFolderLevel) {
                    dataitem = DBUtils.queryBucketData(cursor, mContext, 21);
                } else {
                    dataitem = DBUtils.queryImageData(cursor);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        try {
            Uri pUri = null;
            if (bIsFolderLevel) {
                String bName = dataitem.getbucketname();
                String fPath = dataitem.getpath();
                String bPath = fPath.substring(0, fPath.lastIndexOf(bName + "/") + bName.length());
                pUri = Uri.fromFile(new File(bPath));
            } else {
                int id = (int) dataitem.getorgid();
                Uri baseUri = Uri.parse("content://media/external/images/media/");
                pUri = Uri.withAppendedPath(baseUri, "" + id);
            }
            if (pUri == null) {
                Log.e(TAG, "the path of sending item is null !!!");
            } else {
                dataitem.seturi(pUri);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        if (bIsFolderLevel) {
            item = new SelectedItemInfo(ConstantValue.ContentType.TYPE_FOLDER, 20, null, null,
                    ((GlobalVariable) (mContext.getApplicationContext())).getShowName(dataitem.getbucketname(), dataitem.getpath())
                    , dataitem.geturi(), null);
        } else {
            item = new SelectedItemInfo(ConstantValue.ContentType.TYPE_IMAGE, 20, null, null,
                    dataitem.getname(), dataitem.geturi(), mParentFolderUri);
        }
        return item;
    }

    // When every item of the opened folder is checked, replace them by the folder itself
    private void allChildCheckToParentFolderCheck() {
        // Applies only at image level, only when the activity's getmSendVia() is nonzero, and only
        // for picker type 20 or 30. With images a, b and c all checked, they are replaced by the
        // folder URI, and the listener is told that a, b and c were removed and the folder added.
        // An empty level also passes containsAll, so the folder URI is added in that case too.
        if (!bIsFolderLevel) {
            PickerActivity pickerActivity = (PickerActivity) getActivity();
            if (pickerActivity.getmSendVia() != 0) {
                if (mPickerType == 20 ||
                        mPickerType == 30) {
                    if (mCheckedItemUriList.containsAll(mAllItemUriList)) {
                        mCheckedItemUriList.removeAll(mAllItemUriList);
                        mCheckedItemUriList.add(mParentFolderUri);

                        mItemSelectedListener.OnItemSelected(mAllItemInfoList, false);
                        mItemSelectedListener.OnItemSelected(mParentFolderItemInfo, true);

                        mAdapter.updateCheckedItemUriList(mCheckedItemUriList);
                    }
                }
            }
        }
    }

    /**
     * Acts only while the weak reference still returns the fragment; after that the adapter's
     * callbacks do nothing.
     */
    private class mOnSelectedItemChangedListener implements OnSelectedItemChangedListener {
        WeakReference<AbstractPickerFragment> mActivityRef;

        public mOnSelectedItemChangedListener(AbstractPickerFragment act) {
            mActivityRef = new WeakReference<AbstractPickerFragment>(act);
        }

        @Override
        public void onSelectedItemChanged(int position, boolean checked) {
            if (mActivityRef != null) {
                AbstractPickerFragment act = mActivityRef.get();
                if (act != null) {
                    Log.i(TAG, "onSelectedItemChanged, bIsFolderLevel = " + bIsFolderLevel + ", position = " + position + ", checked = " + checked);
                    // The row is toggled in the background whatever checked says; that value is
                    // only logged. The options menu is rebuilt afterwards.
                    addToSelectedItemList(position);
                    act.getActivity().invalidateOptionsMenu();
                }
            }
        }

        @Override
        public void onSingleItemUnchecked(Uri uri, int position) {
            if (mActivityRef != null) {
                AbstractPickerFragment act = mActivityRef.get();
                if (act != null) {
                    // Expands a collapsed folder: every current URI is checked again, then the
                    // folder URI and the unchecked URI are removed. For a folder holding a, b and
                    // c with b unchecked, a and c remain checked.
                    mCheckedItemUriList.addAll(mAllItemUriList);
                    mCheckedItemUriList.remove(mParentFolderUri);
                    mCheckedItemUriList.remove(uri);
                    mAdapter.updateCheckedItemUriList(mCheckedItemUriList);
                    List<SelectedItemInfo> itemInfoList = new ArrayList<SelectedItemInfo>();
                    itemInfoList.addAll(mAllItemInfoList);
                    // The entry is removed by SelectedItemInfo equality against a freshly built
                    // info. The listener hears no additions when the folder held a single item,
                    // but it always hears that the folder was removed.
                    itemInfoList.remove(buildSelectItemInfoFromPos(position));
                    if (itemInfoList.size() != 0) {
                        mItemSelectedListener.OnItemSelected(itemInfoList, true);
                    }
                    mItemSelectedListener.OnItemSelected(mParentFolderItemInfo, false);
                    mAdapter.notifyDataSetChanged();

                    updateSpinnerSelectState(mAdapter.isChecked(mAllItemUriList) ? MySpinnerAdapter.SelectState.STATE_SELECT_ALL : MySpinnerAdapter.SelectState.STATE_SELECT_ANY,
                            getThisLevelSelectedItemCount(), 2);
                }
            }
        }
    }

    private class MediaStoreLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        /**
         * Set by onCreateLoader, so only the first result delivered to this callbacks object
         * builds a new adapter. Later deliveries still rebuild the lists but only redraw the
         * existing adapter.
         */
        private boolean bQueryData = false;

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The loading view stays up until onLoadFinished.
            showLoading(mLayout, true);
            bQueryData = true;
            String selection;
            if (bIsFolderLevel) {
                return new MediaStorePickerLoader(getActivity().getApplicationContext(), 21);
            } else {
                // Image level is limited to the selected bucket by a quoted selection; bucket
                // "123" gives bucket_id='123'.
                selection = MediaStore.Images.Media.BUCKET_ID + "=" + "'" + selectedBucketID + "' ";
                return new MediaStorePickerLoader(getActivity().getApplicationContext(), 20, selection);
            }
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            showLoading(mLayout, false);

            // The lists are rebuilt before the adapter and spinner code below, because both read
            // mAllItemUriList.
            updatePathView();
            parseAllUri(cursor);
            // No folder is open at folder level; at image level the values set by the tap are
            // kept, and the new adapter receives them.
            if (bIsFolderLevel) {
                mParentFolderUri = null;
                mParentFolderItemInfo = null;
            }

            if (bQueryData) {
                bQueryData = false;

                if (mAdapter != null) {
                    // The old adapter's frame tasks are cleared before it is replaced. The last
                    // argument is true when the activity's getmSendVia() returns 0.
                    mAdapter.clearGetVideoFrameTasks();
                }
                mAdapter = null;
                mAdapter = new MediaStorePickerAdapter(getActivity().getApplicationContext(),
                        null, bIsFolderLevel ? 21 : 20,
                        mScreenWidth, mParentFolderUri, ((PickerActivity) getActivity()).getmSendVia() == 0);
                mAdapter.changeCursor(cursor);
                mAdapter.setOnSelectedItemChangedListener(new mOnSelectedItemChangedListener(ImagePickerFragment.this));
                // Passing the surviving checked list lets selections show again after a level
                // switch or a reload.
                mAdapter.updateCheckedItemUriList(mCheckedItemUriList);
                mAdapter.notifyDataSetChanged();

                if (mGridView != null) {
                    mGridView.setAdapter(mAdapter);
                    // Column width comes from LayoutUtils, based on the screen width and the
                    // current mode.
                    mGridView.setColumnWidth(LayoutUtils.getGridWidth(getActivity()
                                    .getApplicationContext(), mScreenWidth,
                            LayoutUtils.getMode(getActivity().getApplicationContext())));
                    mGridView.setOnItemClickListener(new MediaStoreOnItemClickListener());
                }
                // Universal Image Loader pauses image loading while the grid scrolls and while it
                // flings.
                mGridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));

                updateSpinnerSelectState(mAdapter.isChecked(mAllItemUriList) ? MySpinnerAdapter.SelectState.STATE_SELECT_ALL : MySpinnerAdapter.SelectState.STATE_SELECT_ANY,
                        getThisLevelSelectedItemCount(), 2);
            } else if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (mAdapter != null) {
                // Detaches the cursor so the adapter stops reading it once the loader resets it.
                mAdapter.changeCursor(null);
            }
        }
    }

    private class MediaStoreOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Opening a folder reads the parent URI from a tag on the tapped cell's checkbox and
            // builds the folder info while the adapter still holds the folder cursor. Both must
            // happen before reCreateLoader, whose destroyLoader resets that cursor. bIsFolderLevel
            // is cleared first because onCreateLoader reads it.
            if (bIsFolderLevel) {
                getActivity().invalidateOptionsMenu();
                folderName = mAdapter.getSelectedBucketDisplayName(position);
                CheckBox checkbox = (CheckBox) mGridView
                        .getChildAt(position - mGridView.getFirstVisiblePosition())
                        .findViewById(R.id.checkbox);
                mParentFolderUri = (Uri) checkbox.getTag(R.id.tag_image_parent_folder_uri);
                mParentFolderItemInfo = buildSelectItemInfoFromPos(position);
                bIsFolderLevel = false;
                reCreateLoader(mAdapter.getSelectedBucketID(position));
            } else {
                // At image level a tap only flips the cell's checkbox.
                updateCheckBoxView(position);
            }
        }
    }

    /**
     * Reads one row off the main thread and applies the toggle in onPostExecute on the main
     * thread. If no URI could be built, mUri stays null, nothing is toggled, and the listener is
     * sent the item with bAdd false.
     */
    private class ParseSingleUriAsyncTask extends AsyncTask<Integer, Void, SelectedItemInfo> {
        Cursor mCursor;
        boolean mFolderLevel;
        Boolean bAdd;
        Uri mUri;

        public ParseSingleUriAsyncTask(Cursor cursor, boolean folderLevel) {
            mCursor = cursor;
            mFolderLevel = folderLevel;
            bAdd = false;
        }

        @Override
        protected SelectedItemInfo doInBackground(Integer... position) {
            DataItem dataitem = new DataItem();
            SelectedItemInfo item;
            try {
                // Locks the shared cursor because other pool threads may be moving it at the same
                // moment.
                synchronized (mCursor) {
                    mCursor.moveToPosition(position[0]);
                    if (mFolderLevel) {
                        dataitem = DBUtils.queryBucketData(mCursor, mContext, 21);
                    } else {
                        dataitem = DBUtils.queryImageData(mCursor);
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            try {
                Uri pUri = null;
                if (mFolderLevel) {
                    String bName = dataitem.getbucketname();
                    String fPath = dataitem.getpath();
                    String bPath = fPath.substring(0, fPath.lastIndexOf(bName + "/") + bName.length());
                    pUri = Uri.fromFile(new File(bPath));
                } else {
                    int id = (int) dataitem.getorgid();
                    Uri baseUri = Uri.parse("content://media/external/images/media/");
                    pUri = Uri.withAppendedPath(baseUri, "" + id);
                }
                if (pUri == null) {
                    Log.e(TAG, "the path of sending item is null !!!");
                } else {
                    dataitem.seturi(pUri);
                    mUri = pUri;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // mParentFolderUri is read on the pool thread when the task runs, not when it was
            // submitted.
            if (mFolderLevel) {
                item = new SelectedItemInfo(ConstantValue.ContentType.TYPE_FOLDER, 20, null, null,
                        ((GlobalVariable) (mContext.getApplicationContext())).getShowName(dataitem.getbucketname(), dataitem.getpath())
                        , dataitem.geturi(), null);
            } else {
                item = new SelectedItemInfo(ConstantValue.ContentType.TYPE_IMAGE, 20, null, null,
                        dataitem.getname(), dataitem.geturi(), mParentFolderUri);
            }
            return item;
        }

        @Override
        protected void onPostExecute(SelectedItemInfo result) {
            // A null adapter means the fragment has been destroyed, so nothing else is touched.
            if (mAdapter == null) {
                return;
            }
            Uri pUri = mUri;
            if (pUri != null) {
                // The toggle is decided here on the main thread: a present URI is removed and an
                // absent one is added, and bAdd carries the outcome to the listener.
                if (mCheckedItemUriList.contains(pUri)) {
                    mCheckedItemUriList.remove(pUri);
                    bAdd = false;
                } else {
                    mCheckedItemUriList.add(pUri);
                    bAdd = true;
                }
            }
            mItemSelectedListener.OnItemSelected(result, bAdd);
            mAdapter.updateCheckedItemUriList(mCheckedItemUriList);
            // After the toggle, a now fully checked folder may collapse before the spinner state
            // and count are refreshed.
            allChildCheckToParentFolderCheck();

            updateSpinnerSelectState(mAdapter.isChecked(mAllItemUriList) ? MySpinnerAdapter.SelectState.STATE_SELECT_ALL : MySpinnerAdapter.SelectState.STATE_SELECT_ANY,
                    getThisLevelSelectedItemCount(), 2);
        }
    }
}
