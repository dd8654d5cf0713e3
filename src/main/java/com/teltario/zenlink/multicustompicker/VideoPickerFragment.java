/*
 * Shows device videos in a two-level grid: first one tile per media-store bucket, then the videos
 * of the bucket the user opens. The user's picks are kept as a list of URIs. A single loader with
 * id 30 feeds the grid. Each change of level or bucket flips bIsFolderLevel, stores the bucket id
 * and rebuilds that loader, and onLoadFinished rebuilds the adapter and the parallel URI and
 * SelectedItemInfo lists for the level shown. Checking a tile parses its cursor row on a thread
 * pool, then toggles its URI on the main thread and reports it to mItemSelectedListener. Under
 * some send modes a fully checked bucket collapses into its folder URI.
 */
package com.teltario.zenlink.multicustompicker;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.teltario.zenlink.R;
import com.teltario.zenlink.datastructure.ConstantValue;
import com.teltario.zenlink.datastructure.DataItem;
import com.teltario.zenlink.datastructure.SelectedItemInfo;
import com.teltario.zenlink.utils.DBUtils;
import com.teltario.zenlink.utils.DropDownAnimUtils;
import com.teltario.zenlink.utils.LayoutUtils;
import com.teltario.zenlink.utils.MySpinnerAdapter;
import com.teltario.zenlink.utils.OnSwipeTouchListener;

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

public class VideoPickerFragment extends AbstractPickerFragment implements View.OnClickListener{

    private final String TAG = VideoPickerFragment.class.getSimpleName();

    /**
     * Nulled in onDestroy, so code that runs after teardown must not assume it is set.
     */
    private GridView mGridView;
    private MediaStorePickerAdapter mAdapter;
    private View mLayout;

    /**
     * URIs picked across levels and buckets. It holds video URIs, or a bucket's folder URI in
     * place of all its videos once that bucket has collapsed. It is handed to the adapter after
     * each change so tiles draw their checked state.
     */
    private List<Uri> mCheckedItemUriList;
    /**
     * Filled by parseAllUri with one entry per row of the current cursor that yields a URI. It is
     * cleared on each load, so it only ever holds the level on screen.
     */
    private List<Uri> mAllItemUriList;
    /**
     * Built alongside mAllItemUriList and sent whole to mItemSelectedListener by select-all,
     * deselect-all and collapse. It gets an entry even for a row whose URI could not be built.
     */
    private List<SelectedItemInfo> mAllItemInfoList;
    /**
     * Current display width in pixels, passed to the adapter and used to size grid columns. It is
     * refreshed on configuration change before the grid is rebuilt.
     */
    private int mScreenWidth;

    // for multi-thread
    private BlockingQueue<Runnable> workQueue;
    /**
     * ThreadPoolExecutor that runs ParseSingleUriAsyncTask. With a core of 60, a maximum of 80 and
     * a queue of 80, the first 60 tasks each get a new thread and the next 80 wait in the queue.
     * After that, threads grow to 80, and a further submission is rejected by the executor's
     * default policy.
     */
    private Executor threadPoolExecutor;
    private int corePoolSize = 60;
    private int maximumPoolSize = 80;
    private int keepAliveTime = 10;

    /**
     * Folder URI of the bucket now open, taken from the tapped tile's checkbox tag. It stands for
     * all the bucket's videos when the bucket collapses, and is reset to null whenever the folder
     * level loads.
     */
    private Uri mParentFolderUri;
    /**
     * SelectedItemInfo of the open bucket, reported as selected or unselected when the bucket
     * collapses or expands.
     */
    private SelectedItemInfo mParentFolderItemInfo;
    /**
     * Display name of the open bucket, shown in tvPath only at video level.
     */
    private String folderName = "";

    private ImageButton ibBack;
    private TextView tvPath;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The "picker" argument must be present, since getInt is called on getArguments() with no
        // null check. allChildCheckToParentFolderCheck reads this value.
        mPickerType = getArguments().getInt("picker");
        mCheckedItemUriList = new ArrayList<>();
        mAllItemUriList = new ArrayList<>();
        mAllItemInfoList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.zenlink_multicustompicker_video_picker_fragment, container, false);

        mGridView = (GridView) layout.findViewById(R.id.gv_image);
        mGridView.setEmptyView(layout.findViewById(android.R.id.empty));
        mGridView.setOnTouchListener(new OnSwipeTouchListener(mContext) {
            public void onSwipeRight() {
                mSwipeListener.onSwipeRight();
            }

            public void onSwipeLeft() {
                mSwipeListener.onSwipeLeft();
            }
        });

        ibBack = (ImageButton) layout.findViewById(R.id.ibBack);
        ibBack.setOnClickListener(this);
        // Starts disabled because the first load is the folder level. updatePathView enables it at
        // video level.
        ibBack.setEnabled(false);

        tvPath = (TextView) layout.findViewById(R.id.tvPath);

        mLayout = layout;

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        Log.d(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        // A loader surviving from before (for example after recreation) is rebuilt rather than
        // reused. Only onCreateLoader sets bQueryData, so reusing the loader would skip building a
        // new adapter for this view.
        if (getActivity().getSupportLoaderManager().getLoader(30) == null) {
            getActivity().getSupportLoaderManager().initLoader(30, null,
                    new MediaStoreLoaderCallbacks());
        } else {
            reCreateLoader(selectedBucketID);
        }

        // The pool is created here and not in onAttach, so it belongs to the activity's lifetime
        // and is shut down in onDestroy.
        workQueue = new LinkedBlockingQueue<>(maximumPoolSize);
        threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mScreenWidth = size.x;
    }

    @Override
    public void onDestroy() {
        // shutdown lets queued parse tasks still run. Their onPostExecute returns early because
        // mAdapter and mCheckedItemUriList are nulled just below.
        if (threadPoolExecutor != null)
            ((ThreadPoolExecutor) threadPoolExecutor).shutdown();
        if (mAdapter != null)
            mAdapter.clearGetVideoFrameTasks();
        mAdapter = null;
        mGridView = null;
        mCheckedItemUriList = null;
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mScreenWidth = size.x;

        // Rebuilds the grid so the adapter and column width use the new screen width, while
        // staying on the same level and bucket.
        reCreateLoader(selectedBucketID);

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Destroying before initLoader forces onCreateLoader to run again, so the new loader reflects
     * the current bIsFolderLevel and bucket id. It also gives fresh callbacks whose bQueryData
     * causes a new adapter. The bucket id only matters at video level.
     */
    public void reCreateLoader(String bucketID) {
        selectedBucketID = bucketID;
        getActivity().getSupportLoaderManager().destroyLoader(30);
        getActivity().getSupportLoaderManager().initLoader(30, null,
                new MediaStoreLoaderCallbacks());
    }

    private void updateCheckBoxView(int position) {

        try {
            // Grid children exist only for visible rows, so the child index is the adapter
            // position minus the first visible one. For example, position 15 with the first
            // visible row at 12 gives child 3. A row outside that range returns null, and the
            // resulting NullPointerException is caught.
            CheckBox checkbox = (CheckBox) mGridView.getChildAt(position - mGridView.getFirstVisiblePosition())
                    .findViewById(R.id.checkbox);
            checkbox.setChecked(!checkbox.isChecked());
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    public void addToSelectedItemList(int position) {
        Cursor c = mAdapter.getCursor();

        if(c != null){
            // one thread to parse single uri
            ParseSingleUriAsyncTask task = new ParseSingleUriAsyncTask(c, bIsFolderLevel);
            task.executeOnExecutor(threadPoolExecutor, position);
        }else{
            Log.e(TAG, "cursor is null !!!");
        }
    }

    public void parseAllUri(Cursor c){

        // A null cursor leaves both lists as they were, including items from an earlier load.
        if(c != null) {
            mAllItemUriList.clear();
            mAllItemInfoList.clear();

            // Locks the cursor because ParseSingleUriAsyncTask moves the same cursor from pool
            // threads. Without the lock, a parse could shift its position mid-loop.
            synchronized (c) {
                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    DataItem dataitem = new DataItem();
                    try {
                        if (bIsFolderLevel) {
                            dataitem = DBUtils.queryBucketData(
                                    c, mContext, 31);
                        }else {
                            dataitem = DBUtils.queryImageData(c);
                        }
                    }catch (NullPointerException e){
                        e.printStackTrace();
                    }

                    // path
                    try {
                        Uri pUri;
                        if (bIsFolderLevel) {
                            String bName = dataitem.getbucketname();
                            String fPath = dataitem.getpath();
                            // Cuts the file path just after the last "bucketName/". For example,
                            // "/storage/emulated/0/Movies/Trip/a.mp4" with bucket "Trip" finds
                            // "Trip/" at index 27, adds 4 and keeps
                            // "/storage/emulated/0/Movies/Trip".
                            String bPath = fPath.substring(0, fPath.lastIndexOf(bName + "/") + bName.length());
                            pUri = Uri.fromFile(new File(bPath));
                        } else {
                            int id = (int) dataitem.getorgid();
                            Uri baseUri = Uri.parse("content://media/external/video/media/");
                            pUri = Uri.withAppendedPath(baseUri, "" + id);
                        }
                        if (pUri == null) {
                            Log.e(TAG, "the path of sending item is null !!!");
                        } else {
                            dataitem.seturi(pUri);
                            mAllItemUriList.add(pUri);
                        }
                    }catch(NullPointerException e){
                        e.printStackTrace();
                    }

                    // item info list
                    if (bIsFolderLevel) {
                        SelectedItemInfo item = new SelectedItemInfo(ConstantValue.ContentType.TYPE_FOLDER,
                                30, null, null, dataitem.getbucketname(), dataitem.geturi(), null);
                        mAllItemInfoList.add(item);
                    } else {
                        SelectedItemInfo item = new SelectedItemInfo(ConstantValue.ContentType.TYPE_VIDEO,
                                30, null, null, dataitem.getname(), dataitem.geturi(), mParentFolderUri);
                        mAllItemInfoList.add(item);
                    }
                }
            }
        }
    }

    /**
     * EventBus delivers selection changes posted elsewhere. Only those with picker type 30 are
     * handled.
     */
    @Subscribe
    @Override
    public void onEvent(SelectedItemInfo si) {
        if (30 == si.getPickerType()) {
            // An item reported here while it is still checked is unchecked locally, so this grid
            // follows removals made outside it. The spinner state is recomputed either way.
            if (mCheckedItemUriList.contains(si.getUri())) {
                mCheckedItemUriList.remove(si.getUri());
                mAdapter.updateCheckedItemUriList(mCheckedItemUriList);
                mAdapter.notifyDataSetChanged();
            }

            updateSpinnerSelectState(mAdapter.isChecked(mAllItemUriList) ? MySpinnerAdapter.SelectState.STATE_SELECT_ALL :
                            MySpinnerAdapter.SelectState.STATE_SELECT_ANY,
                    getThisLevelSelectedItemCount(),
                    3);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibBack:
                // Back only acts at video level. The "-1" bucket id is stored but ignored, because
                // the folder-level loader takes no bucket filter.
                if(!bIsFolderLevel) {
                    bIsFolderLevel = true;
                    reCreateLoader("-1");
                }
                break;
        }
    }

    private void updatePathView(){
        String path = "";
        if(!bIsFolderLevel)
            path = folderName;
        tvPath.setText(path);
        ibBack.setEnabled(!bIsFolderLevel);
    }

    @Override
    public int selectAllItem() {
        // Only missing URIs are added, so none is duplicated. The listener still receives the
        // whole info list, including items that were already selected.
        if(!mCheckedItemUriList.containsAll(mAllItemUriList)){
            for(Uri uri : mAllItemUriList){
                if(!mCheckedItemUriList.contains(uri)){
                    mCheckedItemUriList.add(uri);
                }
            }

            mItemSelectedListener.OnItemSelected(mAllItemInfoList, true);

            mAdapter.updateCheckedItemUriList(mCheckedItemUriList);
            mAdapter.notifyDataSetChanged();
        }

        // Runs even when nothing new was added, so a bucket already fully checked by hand also
        // collapses into its folder.
        allChildCheckToParentFolderCheck();

        return getThisLevelSelectedItemCount();
    }

    @Override
    public void deSelectAllItem() {
        // both current level and the sub folder level
        if(mCheckedItemUriList.contains(mParentFolderUri)) {
            mCheckedItemUriList.remove(mParentFolderUri);
            mAdapter.updateCheckedItemUriList(mCheckedItemUriList);

            mItemSelectedListener.OnItemSelected(mParentFolderItemInfo, false);

            mAdapter.notifyDataSetChanged();
        }else {
            // Nothing is checked on any level, so there is nothing to remove or report.
            if (mCheckedItemUriList.size() == 0)
                return;

            int originSize = mCheckedItemUriList.size();

            for (Uri uri : mAllItemUriList) {
                if (mCheckedItemUriList.contains(uri))
                    mCheckedItemUriList.remove(uri);
            }

            // The listener and adapter are only told when at least one URI of this level was
            // actually removed.
            if (originSize != mCheckedItemUriList.size()) {
                mItemSelectedListener.OnItemSelected(mAllItemInfoList, false);

                mAdapter.updateCheckedItemUriList(mCheckedItemUriList);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getThisLevelSelectedItemCount() {

        int count = 0;

        // A collapsed bucket counts as every item of the level being selected.
        if(mCheckedItemUriList.contains(mParentFolderUri)){
            count = mAllItemUriList.size();
        }else {
            // Otherwise it counts checked URIs that belong to this level. For example, checked {A,
            // C, X} against level {A, B, C} gives 2.
            for (Uri checkedUri : mCheckedItemUriList) {
                for (Uri allUri : mAllItemUriList) {
                    if (checkedUri.equals(allUri))
                        count++;
                }
            }
        }
        return count;
    }

    /**
     * Synchronous, main-thread version of ParseSingleUriAsyncTask.doInBackground that reads the
     * row with the current bIsFolderLevel. Callers must therefore use it before they change that
     * flag.
     */
    private SelectedItemInfo buildSelectItemInfoFromPos(int position){

        Cursor cursor = mAdapter.getCursor();
        DataItem dataitem = new DataItem();
        try {
            // Same lock as parseAllUri and the pool tasks, because they all move this one cursor.
            synchronized (cursor) {
                cursor.moveToPosition(position);
                if (bIsFolderLevel) {
                    dataitem = DBUtils.queryBucketData(
                            cursor, mContext, 31);
                } else {
                    dataitem = DBUtils.queryVideoData(cursor);
                }
            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }

        // path
        try {
            Uri pUri;
            if (bIsFolderLevel) {
                String bName = dataitem.getbucketname();
                String fPath = dataitem.getpath();
                String bPath = fPath.substring(0, fPath.lastIndexOf(bName + "/") + bName.length());
                pUri = Uri.fromFile(new File(bPath));
            } else {
                int id = (int) dataitem.getorgid();
                Uri baseUri = Uri.parse("content://media/external/video/media/");
                pUri = Uri.withAppendedPath(baseUri, "" + id);
            }
            if (pUri == null) {
                Log.e(TAG, "the path of sending item is null !!!");
            } else {
                dataitem.seturi(pUri);
            }
        }catch(NullPointerException e){
            e.printStackTrace();
        }

        SelectedItemInfo item;
        if (bIsFolderLevel) {
            item = new SelectedItemInfo(ConstantValue.ContentType.TYPE_FOLDER,
                    30, null, null,
                    dataitem.getbucketname(), dataitem.geturi(), null);
        } else {
            item = new SelectedItemInfo(ConstantValue.ContentType.TYPE_VIDEO,
                    30, null, null,
                    dataitem.getname(), dataitem.geturi(), mParentFolderUri);
        }
        return item;
    }

    private void allChildCheckToParentFolderCheck(){
        // Collapses only at video level, with a send mode other than 0, for picker type 20 or 30,
        // and when every URI of the level is checked. An empty level passes containsAll. The
        // children's URIs are swapped for the folder URI, and the listener is told the children
        // are unselected and the folder is selected.
        if(!bIsFolderLevel && ((PickerActivity)getActivity()).getmSendVia()!= 0
                && (mPickerType==20 || mPickerType==30)
                && mCheckedItemUriList.containsAll(mAllItemUriList)){
            mCheckedItemUriList.removeAll(mAllItemUriList);
            mCheckedItemUriList.add(mParentFolderUri);
            mItemSelectedListener.OnItemSelected(mAllItemInfoList, false);
            mItemSelectedListener.OnItemSelected(mParentFolderItemInfo, true);
            mAdapter.updateCheckedItemUriList(mCheckedItemUriList);
        }
    }

    /**
     * Holds the fragment through a WeakReference, so the adapter keeping this listener does not by
     * itself keep the fragment alive.
     */
    private class mOnSelectedItemChangedListener implements OnSelectedItemChangedListener{

        WeakReference<AbstractPickerFragment> mActivityRef;

        public mOnSelectedItemChangedListener(AbstractPickerFragment act){
            mActivityRef = new WeakReference<AbstractPickerFragment>(act);
        }

        @Override
        public void onSelectedItemChanged(int position, boolean checked) {
            if(mActivityRef != null) {
                AbstractPickerFragment act = mActivityRef.get();
                if (act != null) {
                    Log.i(TAG, "onSelectedItemChanged, bIsFolderLevel = " + bIsFolderLevel
                            + ", position = " + position + ", checked = " + checked);
                }

                // The toggle is not applied here. The pool task applies it in onPostExecute, so
                // the checked list changes only after the row is parsed.
                addToSelectedItemList(position);

                act.getActivity().invalidateOptionsMenu();

                // animation
                if(checked) {
                    try {
                        // The drop-down animation plays only when checking, using the visible
                        // child found by the same position offset as updateCheckBoxView. Any
                        // failure is caught, so the selection is kept.
                        DropDownAnimUtils.triggerDropDownAnim(mContext, mViewGroup,
                                mGridView.getChildAt(position - mGridView.getFirstVisiblePosition()),
                                VideoPickerFragment.this);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onSingleItemUnchecked(Uri uri, int position) {
            if(mActivityRef != null) {
                AbstractPickerFragment act = mActivityRef.get();
                if (act != null) {
                    // Expands a collapsed bucket. All child URIs are checked again except the one
                    // just unchecked. For example, a bucket A, B, C collapsed into P becomes A and
                    // C when B is unchecked.
                    mCheckedItemUriList.addAll(mAllItemUriList);
                    mCheckedItemUriList.remove(mParentFolderUri); // need to remove duplicate list in checked list, but not remove as a parent
                    mCheckedItemUriList.remove(uri);
                    mAdapter.updateCheckedItemUriList(mCheckedItemUriList);

                    List<SelectedItemInfo> itemInfoList = new ArrayList<>();
                    itemInfoList.addAll(mAllItemInfoList);
                    // Need to remove item info at the same time, otherwise, we need to parse all checked uri to all checked list
                    itemInfoList.remove(buildSelectItemInfoFromPos(position));

                    if (itemInfoList.size() != 0)
                        mItemSelectedListener.OnItemSelected(itemInfoList, true); // need to re-select remaining uri, but not post parentFolder's select
                    // Always sent, so the receiver drops the folder entry whether or not any
                    // sibling remains selected.
                    mItemSelectedListener.OnItemSelected(mParentFolderItemInfo, false);

                    mAdapter.notifyDataSetChanged();

                    updateSpinnerSelectState(mAdapter.isChecked(mAllItemUriList) ? MySpinnerAdapter.SelectState.STATE_SELECT_ALL :
                                    MySpinnerAdapter.SelectState.STATE_SELECT_ANY,
                            getThisLevelSelectedItemCount(), 3);
                }
            }
        }
    }

    private class ParseSingleUriAsyncTask extends AsyncTask<Integer, Void, SelectedItemInfo>{

        /**
         * This is the adapter's cursor at the time of the tap, shared with parseAllUri and
         * buildSelectItemInfoFromPos under its own lock.
         */
        Cursor mCursor;
        boolean mFolderLevel;
        Boolean bAdd;
        /**
         * Set only when a URI was built. If it stays null, onPostExecute leaves the checked list
         * alone and reports the item with bAdd false.
         */
        Uri mUri;

        public ParseSingleUriAsyncTask(Cursor cursor, boolean folderLevel){
            this.mCursor = cursor;
            this.mFolderLevel = folderLevel;

            bAdd = false;
        }

        @Override
        protected SelectedItemInfo doInBackground(Integer... param) {

            DataItem dataitem = new DataItem();
            try {
                // Locks the shared cursor so moveToPosition and the read stay together while other
                // tasks or the main thread use it.
                synchronized (mCursor) {
                    mCursor.moveToPosition(param[0]);
                    if (mFolderLevel) {
                        dataitem = DBUtils.queryBucketData(
                                mCursor, mContext, 31);
                    }else {
                        dataitem = DBUtils.queryImageData(mCursor);
                    }
                }
            }catch (NullPointerException e){
                e.printStackTrace();
            }

            // path
            try {
                Uri pUri;
                if (mFolderLevel) {
                    String bName = dataitem.getbucketname();
                    String fPath = dataitem.getpath();
                    String bPath = fPath.substring(0, fPath.lastIndexOf(bName + "/") + bName.length());
                    pUri = Uri.fromFile(new File(bPath));
                } else {
                    int id = (int) dataitem.getorgid();
                    Uri baseUri = Uri.parse("content://media/external/video/media/");
                    pUri = Uri.withAppendedPath(baseUri, "" + id);
                }
                if (pUri == null) {
                    Log.e(TAG, "the path of sending item is null !!!");
                } else {
                    dataitem.seturi(pUri);
                    mUri = pUri;
                }
            }catch(NullPointerException e){
                e.printStackTrace();
            }

            SelectedItemInfo item;
            if (mFolderLevel) {
                item = new SelectedItemInfo(ConstantValue.ContentType.TYPE_FOLDER,
                        30, null, null,
                        dataitem.getbucketname(), dataitem.geturi(), null);
            } else {
                item = new SelectedItemInfo(ConstantValue.ContentType.TYPE_VIDEO,
                        30, null, null,
                        dataitem.getname(), dataitem.geturi(), mParentFolderUri);
            }
            return item;
        }

        @Override
        protected void onPostExecute(SelectedItemInfo result) {
            // Runs on the main thread and toggles the row. The adapter is updated before the possible
            // collapse into the parent folder is checked.
            if (mAdapter == null || mCheckedItemUriList == null)
                return;
            if (mUri != null) {
                // Toggle. A URI already in the list is removed and reported as unselected, any
                // other is added and reported as selected.
                if (mCheckedItemUriList.contains(mUri)) {
                    mCheckedItemUriList.remove(mUri);
                    bAdd = false;
                } else {
                    mCheckedItemUriList.add(mUri);
                    bAdd = true;
                }
            }
            mItemSelectedListener.OnItemSelected(result, bAdd);
            mAdapter.updateCheckedItemUriList(mCheckedItemUriList);

            // check parent folder checked
            allChildCheckToParentFolderCheck();

            updateSpinnerSelectState(mAdapter.isChecked(mAllItemUriList) ? MySpinnerAdapter.SelectState.STATE_SELECT_ALL :
                            MySpinnerAdapter.SelectState.STATE_SELECT_ANY,
                    getThisLevelSelectedItemCount(), 3);
        }
    }

    private class MediaStoreLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        /**
         * True only between onCreateLoader and its first onLoadFinished. That separates a fresh
         * query, which needs a new adapter, from a later delivery by the same loader, which only
         * needs a refresh.
         */
        private boolean bQueryData = false;

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

            showLoading(mLayout, true);
            bQueryData = true;
            // Folder level loads buckets. Video level filters by the stored bucket id.
            return bIsFolderLevel
                    ? new MediaStorePickerLoader(
                    getActivity().getApplicationContext(),
                    31)
                    : new MediaStorePickerLoader(
                    getActivity().getApplicationContext(),
                    30,
                    "bucket_id='" + selectedBucketID + "' ");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            showLoading(mLayout, false);

            updatePathView();
            // Runs on every delivery, so the level's URI and info lists always match the newest
            // cursor.
            parseAllUri(data);

            // Cleared before the adapter is built, because the adapter is given mParentFolderUri
            // and no bucket is open at folder level.
            if (bIsFolderLevel) {
                mParentFolderUri = null;
                mParentFolderItemInfo = null;
            }

            if (bQueryData) {
                bQueryData = false;
                // Stops the old adapter's pending frame tasks before it is replaced.
                if(mAdapter != null)
                    mAdapter.clearGetVideoFrameTasks();
                //noinspection ConstantConditions
                mAdapter = null;

                // Built with no cursor and then given the data, the checked list and the selection
                // listener, before it is attached to the grid.
                mAdapter = new MediaStorePickerAdapter(getActivity().getApplicationContext(),
                        null,
                        bIsFolderLevel
                                ? 31
                                : 30,
                        mScreenWidth,
                        mParentFolderUri,
                        (((PickerActivity)getActivity()).getmSendVia()==0));
                mAdapter.changeCursor(data);
                mAdapter.setOnSelectedItemChangedListener(new mOnSelectedItemChangedListener(VideoPickerFragment.this));
                mAdapter.updateCheckedItemUriList(mCheckedItemUriList);
                mAdapter.notifyDataSetChanged();

                if (mGridView != null) {
                    mGridView.setAdapter(mAdapter);
                    mGridView.setColumnWidth(
                            LayoutUtils.getGridWidth(
                                    getActivity().getApplicationContext(),
                                    mScreenWidth,
                                    LayoutUtils.getMode(getActivity().getApplicationContext())));
                    mGridView.setOnItemClickListener(new MediaStoreOnItemClickListener());
                }

                updateSpinnerSelectState(mAdapter.isChecked(mAllItemUriList) ? MySpinnerAdapter.SelectState.STATE_SELECT_ALL :
                                MySpinnerAdapter.SelectState.STATE_SELECT_ANY,
                        getThisLevelSelectedItemCount(), 3);

            } else {
                // no new query, only refresh the adapter
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

            if(mAdapter != null){
                // Drops the cursor the loader is releasing so the adapter no longer reads it.
                mAdapter.changeCursor(null);
            }
        }
    }

    private class MediaStoreOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            if (bIsFolderLevel) {
                getActivity().invalidateOptionsMenu();
                folderName = mAdapter.getSelectedBucketDisplayName(position);
                // The folder URI comes from the tapped tile's checkbox tag, so the tile must be
                // visible, which a tapped tile is.
                CheckBox checkbox = (CheckBox) mGridView.getChildAt(position - mGridView.getFirstVisiblePosition()).findViewById(R.id.checkbox);
                mParentFolderUri = (Uri) checkbox.getTag(R.id.tag_image_parent_folder_uri);
                // Must run while bIsFolderLevel is still true, so the row is read as a bucket and
                // not as a video.
                mParentFolderItemInfo = buildSelectItemInfoFromPos(position);
                bIsFolderLevel = false;
                // Reads the bucket id from the current adapter before reCreateLoader replaces it.
                reCreateLoader(mAdapter.getSelectedBucketID(position));

            } else {
                // At video level a tap toggles the tile's checkbox rather than opening anything.
                updateCheckBoxView(position);
            }
        }
    }
}
