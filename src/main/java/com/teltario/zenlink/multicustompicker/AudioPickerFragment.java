/*
 * Lists audio rows from a cursor loader in a ListView and tracks the rows the user has checked as
 * a list of content Uris. The loader callbacks build the adapter and, through parseAllUri, a full
 * list of Uris and SelectedItemInfo records. Checkbox changes reported by the adapter pass through
 * a weakly held listener to onSelectedItemChanged. That method runs ParseSingleUriAsyncTask on a
 * thread pool, which toggles one Uri in mCheckedItemUriList and then notifies
 * mItemSelectedListener on the main thread. Select-all and deselect-all replace the checked list
 * at once and notify about half a second later, and onEvent drops Uris that were unchecked
 * elsewhere.
 */
package com.teltario.zenlink.multicustompicker;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.teltario.zenlink.R;
import com.teltario.zenlink.datastructure.ConstantValue;
import com.teltario.zenlink.datastructure.DataItem;
import com.teltario.zenlink.datastructure.SelectedItemInfo;
import com.teltario.zenlink.utils.DBUtils;
import com.teltario.zenlink.utils.DropDownAnimUtils;
import com.teltario.zenlink.utils.MySpinnerAdapter;
import com.teltario.zenlink.utils.OnSwipeTouchListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;

/*
 * ENG: Show All Audio List UI and return selected item.
 * CHT: 列出所有音樂資料的UI, 並支援回傳所選取的項目.
 */
public class AudioPickerFragment extends AbstractPickerFragment {
    private static final String TAG = AudioPickerFragment.class.getSimpleName();
    private MediaStorePickerAdapter mAdapter;
    /**
     * Uris currently checked. Pool threads and the main thread both write it, which is why
     * onAttach wraps it as a synchronized list.
     */
    private List<Uri> mCheckedItemUriList;
    /**
     * Every Uri built from the latest cursor by parseAllUri, in cursor order. Rows whose id is not
     * positive are left out.
     */
    private List<Uri> mAllItemUriList;
    /**
     * One SelectedItemInfo per cursor row, including rows that got no Uri. It is passed whole to
     * the listener on select-all and deselect-all.
     */
    private List<SelectedItemInfo> mAllItemInfoList;
    private ListView mListView;
    private View mLayout;
    /**
     * Created in onActivityCreated on the main thread. The delay threads use it to post listener
     * callbacks back to that thread.
     */
    private Handler mHandler;

    /*thread pool*/
    private Executor threadPoolExecutor;
    /**
     * Bounded to maximumPoolSize entries. Once 80 threads are busy and 80 tasks wait, further
     * execution is rejected with the pool's default policy.
     */
    private BlockingQueue<Runnable> workQueue;
    /**
     * Pool sizes for the executor built in onActivityCreated. keepAliveTime is in seconds, and
     * because core thread timeout is enabled, idle core threads also end after it.
     */
    private int corePoolSize = 60;
    private int maximumPoolSize = 80;
    private int keepAliveTime = 10;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Arguments must be set; a missing "picker" key yields 0.
        mPickerType = getArguments().getInt("picker");
        mCheckedItemUriList = Collections.synchronizedList(new ArrayList<Uri>());
        mAllItemUriList = new ArrayList<>();
        mAllItemInfoList = new ArrayList<>();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_audio_list, container, false);

        mListView = (ListView) layout.findViewById(R.id.listview);
        // Shown instead of the list while the adapter has no rows.
        mListView.setEmptyView(layout.findViewById(android.R.id.empty));
        /*
        ENG: Detect the user's swipe
        CHT: 辨別使用者怎麼拖動的功能
         */
        mListView.setOnTouchListener(new OnSwipeTouchListener(mContext) {

            @Override
            public void onSwipeLeft() {
                // Swipes are forwarded to mSwipeListener, which the base class supplies.
                mSwipeListener.onSwipeLeft();
            }

            @Override
            public void onSwipeRight() {
                mSwipeListener.onSwipeRight();
            }
        });

        mLayout = layout;
        return layout;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
        // If loader 10 already exists in the activity, it is destroyed first. Otherwise initLoader
        // would reuse it without calling onCreateLoader, bQueryData would stay false, and this
        // fragment would never build an adapter.
        if ((Loader)
                getActivity().getSupportLoaderManager().getLoader(10) == null) {
            getActivity().getSupportLoaderManager().initLoader(
                    10, null, new AudioPickerFragment.MediaStoreLoaderCallbacks());
        } else {
            getActivity().getSupportLoaderManager().destroyLoader(10);
            getActivity().getSupportLoaderManager().initLoader(
                    10, null, new AudioPickerFragment.MediaStoreLoaderCallbacks());
        }
        // The executor must exist before addToSelectedItemList runs. That method is reached only
        // from checkbox changes on rows of an adapter set by the loader.
        workQueue = new LinkedBlockingQueue<>(maximumPoolSize);
        ThreadPoolExecutor pool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue);
        pool.allowCoreThreadTimeOut(true);
        threadPoolExecutor = pool;
        // Bound to the main looper because onActivityCreated runs on the main thread.
        mHandler = new Handler();
    }

    /**
     * ENG: Clear the pending tasks of the adapter and release the references.
     * CHT: 清除Adapter中的工作並釋放參考.
     */
    @Override
    public void onDestroy() {
        // Pending thumbnail tasks are cleared before the adapter is dropped. Async tasks that
        // finish later see mAdapter as null and return early.
        if (mAdapter != null) {
            mAdapter.clearGetVideoFrameTasks();
        }
        mAdapter = null;
        mListView = null;
        mCheckedItemUriList = null;
        super.onDestroy();
    }

    /**
     * ListView keeps child views only for visible rows, so the adapter position is shifted by the
     * first visible position. For example, position 12 with row 8 at the top gives child index 4.
     * Flipping the CheckBox fires the adapter's change listener, which starts the selection path.
     * An off-screen position gives a null child, and the NullPointerException is caught and
     * logged.
     */
    private void updateCheckBoxView(int position) {

        View checkboxView = null;
        if (mListView != null) {
                checkboxView = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
        }
        try {
                CheckBox checkbox = (CheckBox) checkboxView.findViewById(R.id.checkbox);
                checkbox.setChecked(!checkbox.isChecked());
        } catch (NullPointerException e) {
                e.printStackTrace();
        }

    }

    /**
     * The task toggles the Uri rather than setting it, so two calls for the same row cancel each
     * other out.
     */
    public void addToSelectedItemList(int position) {
        Cursor cursor = mAdapter.getCursor();
        if (cursor != null) {
            new ParseSingleUriAsyncTask(cursor).executeOnExecutor(threadPoolExecutor, position);
        } else {
            Log.e(TAG, "cursor is null !!!");
        }
    }

    /**
     * Rebuilds both all-item lists from the first row onward. It locks the cursor so that
     * ParseSingleUriAsyncTask cannot move it during the walk.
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
                            // If queryAudioData throws NullPointerException, the empty DataItem
                            // created above is kept.
                            dataitem = DBUtils.queryAudioData(cursor);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        try {
                            int id = (int) dataitem.getorgid();
                            if (id > 0) {
                                Uri contentUri = Uri.parse(
                                        "content://media/external/audio/media/");
                                Uri uri = Uri.withAppendedPath(contentUri,
                                        "" + id);
                                dataitem.seturi(uri);
                                mAllItemUriList.add(uri);
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                        // Picker type 10 is the same value that onEvent filters on.
                        SelectedItemInfo item = new SelectedItemInfo(
                                ConstantValue.ContentType.TYPE_AUDIO,
                                10,
                                null,
                                null,
                                dataitem.getname(),
                                dataitem.geturi(),
                                null);
                        mAllItemInfoList.add(item);
                        cursor.moveToNext();
                    }
                }
            }
    }

    @Override
    public int selectAllItem() {

        // Marks every row checked in the ListView itself, independently of the adapter's checked
        // list.
        for(int i=0;i<mAdapter.getCount();i++){
            mListView.setItemChecked(i,true);
        }

        // List.equals compares order as well as content. Because the list is copied from
        // mAllItemUriList, a repeated select-all finds the lists equal and skips the update and
        // notification.
        if (!mCheckedItemUriList.equals(mAllItemUriList)) {
            mCheckedItemUriList.clear();
            mCheckedItemUriList.addAll(mAllItemUriList);

            // A helper thread waits 500 ms and then posts the listener call to the main thread.
            // The method returns the new count without waiting for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mItemSelectedListener.OnItemSelected(mAllItemInfoList, true);
                        }
                    });
                }
            }).start();
            mAdapter.updateCheckedItemUriList(mCheckedItemUriList);
        }

        return getThisLevelSelectedItemCount();
    }

    @Override
    public void deSelectAllItem() {

        for(int i=0;i<mAdapter.getCount();i++){
            mListView.setItemChecked(i,false);
        }
        // The notification is sent only if something was checked, so deselecting an empty
        // selection is silent.
        if (mCheckedItemUriList.size() != 0) {
            mCheckedItemUriList.clear();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mItemSelectedListener.OnItemSelected(mAllItemInfoList, false);
                        }
                    });
                }
            }).start();
            mAdapter.updateCheckedItemUriList(mCheckedItemUriList);
        }

    }
    /**
     * Reacts only to events with picker type 10. If the Uri is checked here, it is removed and the
     * rows are redrawn. Spinner state is refreshed either way: it becomes select-all when every
     * Uri in mAllItemUriList is checked, which includes the case of an empty list, and select-any
     * otherwise.
     */
    @Override
    @Subscribe
    public void onEvent(SelectedItemInfo info) {
        if (10 == info.getPickerType()) {
            if (mCheckedItemUriList.contains(info.getUri())) {
                mCheckedItemUriList.remove(info.getUri());
                mAdapter.updateCheckedItemUriList(mCheckedItemUriList);
                mAdapter.notifyDataSetChanged();
            }
            updateSpinnerSelectState(mAdapter.isChecked(mAllItemUriList)?
                    MySpinnerAdapter.SelectState.STATE_SELECT_ALL : MySpinnerAdapter.SelectState.STATE_SELECT_ANY,
                    getThisLevelSelectedItemCount(),
                    1);
        }
    }

    /**
     * Holds the fragment through a WeakReference so the adapter's listener does not keep it alive.
     * Only checked-state changes are forwarded; onSingleItemUnchecked does nothing.
     */
    private static class mOnSelectedItemChangedListener implements AbstractPickerFragment.OnSelectedItemChangedListener {
        WeakReference<AudioPickerFragment> mFragmentRef;
        public mOnSelectedItemChangedListener(AudioPickerFragment frag) {
           mFragmentRef = new WeakReference<AudioPickerFragment>(frag);
        }
        @Override
        public void onSingleItemUnchecked(Uri uri,int position) {
        }
        @Override
        public void onSelectedItemChanged(int position, boolean isChecked) {
           if (mFragmentRef != null) {
              AudioPickerFragment frag = mFragmentRef.get();
              if (frag != null) {
                 Log.i(TAG,"onSelectedItemChanged, position = " + position + ", checked = " + isChecked);
                 frag.onSelectedItemChanged(position,isChecked);
              }
           }
        }
    }
    /**
     * Toggles the row's Uri on the pool and refreshes the options menu. isChecked only decides
     * whether to play the drop-down animation from the row's thumbnail. Failures to find the
     * visible row, such as when it is off screen, are caught and logged.
     */
    public void onSelectedItemChanged(int pos, boolean isChecked) {
        addToSelectedItemList(pos);

        getActivity().invalidateOptionsMenu();
        if (isChecked) {
            try {
                int visibleIndex = pos - mListView.getFirstVisiblePosition();
                View gridChild = mListView.getChildAt(visibleIndex);
                ImageView thumbnail = (ImageView) gridChild.findViewById(R.id.thumbnail_imageView);
                DropDownAnimUtils.triggerDropDownAnim(mContext, mViewGroup, thumbnail, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /*
     * ENG: Get the count of checked item in this level.
     * CHT: 取得某階層中所有選取項目的數量.
     */
    @Override
    protected int getThisLevelSelectedItemCount() {
        // Counts Uris in the checked list, which can be fewer than the ListView's checked rows.
        return mCheckedItemUriList.size();
    }

    /**
     * bQueryData is set only by onCreateLoader, so the adapter is built on the first delivery
     * after a loader is created. Later deliveries from the same loader only refresh the rows.
     */
    private class MediaStoreLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        private boolean bQueryData = false;

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            showLoading(mLayout, true);
            bQueryData = true;
            return new MediaStorePickerLoader(getActivity().getApplicationContext(),
                    10);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            //hide the progress bar
            showLoading(mLayout, false);
            // Runs on every delivery so that the all-item lists follow the newest cursor.
            parseAllUri(cursor);
            if (bQueryData) {
                bQueryData = false;
                if (mAdapter != null) {
                    mAdapter.clearGetVideoFrameTasks();
                }
                mAdapter = null;
                mAdapter = new MediaStorePickerAdapter(getActivity().getApplicationContext(), null,
                        10);
                // The adapter is given the cursor directly, while its checked list starts from
                // whatever it builds itself. mCheckedItemUriList is pushed to it later by
                // updateCheckedItemUriList.
                mAdapter.changeCursor(cursor);
                mAdapter.setOnSelectedItemChangedListener(new mOnSelectedItemChangedListener(AudioPickerFragment.this));
                mAdapter.notifyDataSetChanged();
                if (mListView != null) {
                    mListView.setAdapter(mAdapter);
                    mListView.setOnItemClickListener(new MediaStoreOnItemClickListener());
                }
                //pause image loading while scrolling or flinging
                mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
            } else if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Detaches the cursor on reset so the adapter stops reading it.
            if (mAdapter != null) {
                mAdapter.changeCursor(null);
            }
        }
    }

    /*
        ENG: Toggle the checkbox when an item is clicked.
        CHT: 點擊項目時切換勾選狀態
         */
    private class MediaStoreOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Toggling the visible checkbox reuses the checkbox listener path instead of changing
            // selection directly.
            updateCheckBoxView(position);
        }
    }

    /**
     * ENG: Asynchronously parse the Uri of a single item and toggle its checked state.
     * CHT: 利用非同步方式來解析單一檔案Uri並切換其選取狀態.
     */
    private class ParseSingleUriAsyncTask extends AsyncTask<Integer, Void, DataItem> {
        Cursor mCursor;
        /**
         * True when the task added the Uri and false when it removed it. It stays false if the row
         * had no positive id or parsing failed.
         */
        Boolean bAdd;

        public ParseSingleUriAsyncTask(Cursor cursor) {
            this.mCursor = cursor;
            bAdd = false;
        }

        @Override
        protected DataItem doInBackground(Integer... position) {
            DataItem dataitem = new DataItem();
            try {
                // parseAllUri and other tasks also move this cursor, so moving to the position and
                // reading the row must happen under one lock.
                synchronized (mCursor) {
                    mCursor.moveToPosition(position[0]);
                    dataitem = DBUtils.queryAudioData(mCursor);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                int id = (int) dataitem.getorgid();
                if (id > 0) {
                    Uri contentUri = Uri.parse(
                            "content://media/external/audio/media/");
                    Uri uri = Uri.withAppendedPath(contentUri,
                            "" + id);
                    dataitem.seturi(uri);

                    // The contains check and the add or remove must happen together against other
                    // tasks. Locking the list itself uses the same monitor as the synchronized
                    // wrapper.
                    synchronized (mCheckedItemUriList) {
                        if (mCheckedItemUriList.contains(uri)) {
                            mCheckedItemUriList.remove(uri);
                            bAdd = false;
                        } else {
                            mCheckedItemUriList.add(uri);
                            bAdd = true;
                        }
                    }

                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return dataitem;
        }


        @Override
        protected void onPostExecute(DataItem result) {
            // Returns without notifying once onDestroy has cleared the adapter.
            if (mAdapter == null) {
                return;
            }
            SelectedItemInfo item = new SelectedItemInfo(
                    ConstantValue.ContentType.TYPE_AUDIO,
                    10,
                    null,
                    null,
                    result.getname(),
                    result.geturi(),
                    null);
            // The listener gets the add-or-remove result first; then the adapter copies the
            // checked list and the spinner state is recomputed.
            mItemSelectedListener.OnItemSelected(item, bAdd);

            mAdapter.updateCheckedItemUriList(mCheckedItemUriList);
            updateSpinnerSelectState(mAdapter.isChecked(mAllItemUriList) ?
                            MySpinnerAdapter.SelectState.STATE_SELECT_ALL : MySpinnerAdapter.SelectState.STATE_SELECT_ANY,
                    getThisLevelSelectedItemCount(),
                    1);
        }
    }

}
