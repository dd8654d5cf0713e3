/*
 * Lets the user browse storage one directory at a time and check files and folders, keeping the
 * checked set as file URIs that survive moving between directories. Opening a folder pushes its
 * path onto mPathList and restarts loader 1, which lists the top path. onLoadFinished then
 * rebuilds this level's URI and item lists, the adapter, the path label and the spinner's
 * select-all state. Check changes made here are passed to mItemSelectedListener. Media mount and
 * unmount broadcasts reload the listing, and SelectedItemInfo bus events uncheck items.
 */
package com.teltario.zenlink.multicustompicker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.zenlink.R;
import com.teltario.zenlink.datastructure.ConstantValue;
import com.teltario.zenlink.datastructure.SelectedItemInfo;
import com.teltario.zenlink.utils.DropDownAnimUtils;
import com.teltario.zenlink.utils.MySpinnerAdapter;
import com.teltario.zenlink.utils.OnSwipeTouchListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class FilePickerFragment extends AbstractPickerFragment implements LoaderManager.LoaderCallbacks<List<File>>, View.OnClickListener {
    
    private final String TAG = FilePickerFragment.class.getSimpleName();

    /**
     * Read once when the class loads; convertPath shows paths under it as "/Internal storage".
     */
    public final static String EXTERNAL_BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Set in onActivityCreated to the app data directory plus "/Removable", before the first load,
     * so convertPath can match it.
     */
    private String removableDirPath;

    private ListView mListView;

    /**
     * Directory stack: the last entry is the directory on screen. It starts as "/", and returnPage
     * never pops that root entry.
     */
    private ArrayList<String> mPathList;
    
    private FilePickerAdapter mAdapter;

    /**
     * Rebuilt by parseAllUri for each loaded level in loader order, so index i here describes the
     * same file as index i in mAllItemUriList.
     */
    private List<SelectedItemInfo> mAllItemInfoList;
    
    private List<Uri> mAllItemUriList;
    
    /**
     * Checked URIs from every level visited; navigation never clears it, so per-level counts must
     * intersect it with mAllItemUriList.
     */
    private List<Uri> mCheckedItemUriList;

    private TextView tvPath;

    private ImageButton ivBack;
    
    private View mLayout;
    
    /**
     * Mount and unmount both restart loader 1 with the current top path, so the listing shows
     * volumes appearing or disappearing.
     */
    private BroadcastReceiver mPlayBackCallBack = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
                
            if (act.compareTo(Intent.ACTION_MEDIA_MOUNTED) == 0) {
                getActivity().getSupportLoaderManager().restartLoader(1, null, FilePickerFragment.this);
            } else if (act.compareTo(Intent.ACTION_MEDIA_UNMOUNTED) == 0) {
                getActivity().getSupportLoaderManager().restartLoader(1, null, FilePickerFragment.this);
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        
        // The arguments must carry "picker". The lists are created here so they exist before any
        // loader callback or click uses them.
        mPickerType = getArguments().getInt("picker");
        
        mCheckedItemUriList = new ArrayList<>();
        mAllItemUriList = new ArrayList<>();
        mAllItemInfoList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.zenlink_multicustompicker_file_picker_fragment, container, false);
        mListView = (ListView) layout.findViewById(R.id.list);
        mListView.setEmptyView(layout.findViewById(android.R.id.empty));
        // Left and right swipes on the list are handed to mSwipeListener from the base class
        // instead of being handled here.
        mListView.setOnTouchListener(new OnSwipeTouchListener(mContext) {
            @Override
            public void onSwipeLeft() {
                mSwipeListener.onSwipeLeft();
            }

            @Override
            public void onSwipeRight() {
                mSwipeListener.onSwipeRight();
            }
        });
        ivBack = (ImageButton) layout.findViewById(R.id.parent);
        ivBack.setOnClickListener(this);
        tvPath = (TextView) layout.findViewById(R.id.path);
        mLayout = layout;
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onActivityCreated(savedInstanceState);
        registereBroadCastReceiver();
        // Must be assigned before the loader restart below, since onLoadFinished calls
        // updatePathView, which calls convertPath.
        removableDirPath = getActivity().getApplicationInfo().dataDir + "/Removable";
        mPathList = new ArrayList<String>();
        mPathList.add("/");

        // restartLoader, not initLoader, drops any earlier loader with id 1 and builds a new one
        // for the top of mPathList. Every reload in this class works this way.
        getActivity().getSupportLoaderManager().restartLoader(1, null, this);

    }

    @Override
    public void onDestroy() {
        mAdapter = null;
        mPathList = null;
        // The receiver is unregistered before super.onDestroy() while getActivity() still returns
        // the activity it was registered on.
        unregistereBroadCastReceiver();
        super.onDestroy();
    }

    @Override
    public Loader<List<File>> onCreateLoader(int id, Bundle args) {

        // The loading view stays up until onLoadFinished hides it.
        showLoading(mLayout, true);

        Loader<List<File>> loader = null;
        // Lists whatever path is on top of the stack. A null entry makes this return a null loader
        // instead of throwing.
        String path = mPathList.get(mPathList.size() - 1);

        if (path == null) {
            Log.e(TAG, "path is null, CreateLoader failed !!");
        } else {
            loader = new FilePickerLoader(getActivity().getApplicationContext(), path);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<File>> loader, List<File> data) {

        showLoading(mLayout, false);

        // Runs before the adapter is built so mAllItemUriList already holds the new level when the
        // select-all state is computed below.
        parseAllUri(data);

        // The third argument is true only when the activity's getmSendVia() returns 0.
        mAdapter = new FilePickerAdapter(getActivity().getApplicationContext(),
                new mOnSelectedItemChangedListener(),((PickerActivity)getActivity()).getmSendVia() == 0);
        mAdapter.setListItems(data);
        // Reapplies checks made earlier, so returning to a folder shows the files that were
        // checked there before.
        mAdapter.updateCheckedItemUriList(mCheckedItemUriList);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new FileOnItemClickListener());

        updatePathView();
        
        
        // STATE_SELECT_ALL when the adapter reports every URI of this level as checked, otherwise
        // STATE_SELECT_ANY. The count covers this level only.
        updateSpinnerSelectState(
                mAdapter.isChecked(mAllItemUriList) ?
                        MySpinnerAdapter.SelectState.STATE_SELECT_ALL :MySpinnerAdapter.SelectState.STATE_SELECT_ANY,getThisLevelSelectedItemCount(),4);
        
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onLoaderReset(Loader<List<File>> loader) {
        if (mAdapter != null) {
            mAdapter.clear();
        }
    }

    /**
     * Null data leaves both lists holding the previous level's entries; otherwise both are cleared
     * and refilled in the same order.
     */
    public void parseAllUri(List<File> data){
        if(data != null){
            mAllItemUriList.clear();
            mAllItemInfoList.clear();
            synchronized (data) {
                for (int i = 0; i < data.size(); i++) {
                    File f = data.get(i);
                    Uri uri = Uri.fromFile(f);
                    mAllItemUriList.add(uri);
                    SelectedItemInfo item = null;
                    if(f.isDirectory()){
                        item = new SelectedItemInfo
                                (ConstantValue.ContentType.TYPE_FOLDER,0,null,null,f.getName(),uri,null);
                    }else{
                        item = new SelectedItemInfo
                                (ConstantValue.ContentType.TYPE_FILE,0,null,null,f.getName(),uri,null);
                    }
                    mAllItemInfoList.add(item);
                }
            }
        }
    }

    /**
     * A checked folder is unchecked in place, an unchecked folder is opened, and a file only has
     * its visible row's CheckBox flipped. Clicks with no adapter or a null item do nothing.
     */
    private class FileOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mAdapter != null) {
                File file = mAdapter.getItem(position);
                if (file != null) {
                    if (file.isDirectory()) {
                        if(mAdapter.isChecked(Uri.fromFile(file))){
                            // a checked folder is unchecked instead of opened
                            mCheckedItemUriList.remove(Uri.fromFile(file));
                            mItemSelectedListener.OnItemSelected(
                                    buildSelectItemInfo(file), false);
                            mAdapter.updateCheckedItemUriList(mCheckedItemUriList);
                            mAdapter.notifyDataSetChanged();
                            updateSpinnerSelectState(
                                    mAdapter.isChecked(mAllItemUriList) ?
                                            MySpinnerAdapter.SelectState.STATE_SELECT_ALL :MySpinnerAdapter.SelectState.STATE_SELECT_ANY,
                                            getThisLevelSelectedItemCount(),4);
                        } else {
                            // Opening a folder leaves mCheckedItemUriList untouched, so checks
                            // from the parent level persist.
                            String path = file.getAbsolutePath();
                            mPathList.add(path);
                            getActivity().getSupportLoaderManager().restartLoader(1, null, FilePickerFragment.this);
                        }
                    } else {
                        try {
                            updateCheckBoxView(position);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Toggles the URI's membership in mCheckedItemUriList by whether it is already present, not by
     * the checked flag, then reports the new state through addToSelectedItemList.
     */
    private class mOnSelectedItemChangedListener implements AbstractPickerFragment.OnSelectedItemChangedListener {

        @Override
        public void onSelectedItemChanged(int position, boolean checked) {
            Log.i(TAG, "onSelectedItemChanged, position = " + position
                    + ", checked = " + checked);

            Uri uri = Uri.fromFile(mAdapter.getItem(position));
            if (mCheckedItemUriList.contains(uri)) {
                mCheckedItemUriList.remove(uri);
            } else {
                mCheckedItemUriList.add(uri);
            }
            mAdapter.updateCheckedItemUriList(mCheckedItemUriList);

            // Must follow the list update above, because addToSelectedItemList reports the state
            // it reads from mCheckedItemUriList.
            addToSelectedItemList(position);
            getActivity().invalidateOptionsMenu();

            if (checked) {
                try {
                    // Rows are recycled, so the child index is position minus the first visible
                    // position. For example, position 12 with row 10 first visible gives child 2.
                    // A row that is off screen gives null, and the catch absorbs the failure.
                    ImageView thumbnail = (ImageView) mListView
                            .getChildAt(position
                                    - mListView.getFirstVisiblePosition())
                            .findViewById(R.id.imageview);

                    DropDownAnimUtils.triggerDropDownAnim(mContext,
                            mViewGroup, thumbnail, FilePickerFragment.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onSingleItemUnchecked(Uri uri, int position) {

        }

    }

    /**
     * Builds a TYPE_FOLDER or TYPE_FILE item for the row and reports it as selected only if its
     * URI is now in mCheckedItemUriList. It then recomputes the spinner state.
     */
    public void addToSelectedItemList(int position) {
        File f = mAdapter.getItem(position);
        SelectedItemInfo item = null;
        if(f.isDirectory()){
            item = new SelectedItemInfo(ConstantValue.ContentType.TYPE_FOLDER,0,null,null,f.getName(),Uri.fromFile(f),null);
        }else{
            item = new SelectedItemInfo(ConstantValue.ContentType.TYPE_FILE,0,null,null,f.getName(),Uri.fromFile(f),null);
        }

        mItemSelectedListener.OnItemSelected(item,mCheckedItemUriList.contains(item.getUri()));

        updateSpinnerSelectState(mAdapter.isChecked(mAllItemUriList)
                ? MySpinnerAdapter.SelectState.STATE_SELECT_ALL:MySpinnerAdapter.SelectState.STATE_SELECT_ANY
                ,getThisLevelSelectedItemCount(),4);
    }

    /**
     * v stays null when there is no list or the row is scrolled off screen; the resulting
     * NullPointerException is caught and the row is left unchanged.
     */
    private void updateCheckBoxView(int index) {
        View v = null;
        if (mListView != null) {
            v = mListView.getChildAt(index - mListView.getFirstVisiblePosition());
        }
        try {
            CheckBox checkbox = (CheckBox) v.findViewById(R.id.checkbox);
            checkbox.setChecked(!checkbox.isChecked());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.parent:
            returnPage();
            break;
        default:
            break;
        }
    }

    private void updatePathView() {
        String path = mPathList.get(mPathList.size() - 1);
        tvPath.setText(convertPath(path));
        // The back button is disabled only at the root entry "/".
        ivBack.setEnabled(!path.equalsIgnoreCase("/"));
    }

    /**
     * Pops one level and reloads, returning true. At the root it returns false, and so does any
     * exception, such as mPathList being null after onDestroy. For example, ["/", "/a", "/a/b"]
     * becomes ["/", "/a"], and "/a" is reloaded.
     */
    public boolean returnPage() {
        try {
            if (1 != mPathList.size()) {
                mPathList.remove(mPathList.size() - 1);

                if (mPathList.size() != 0) {
                    getActivity().getSupportLoaderManager().restartLoader(1, null, this);
                }

                return true;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Rewrites a path for display, and the first matching rule wins. EXTERNAL_BASE_PATH + "/DCIM"
     * becomes "/Internal storage/DCIM", and "/mnt/MicroSD/x" becomes "/Removable/MicroSD/x". Any
     * exception, such as a null removableDirPath, returns the path unchanged.
     */
    private String convertPath(String path) {
        String newPath = path;

        try {
            Log.d(TAG, "convertPath, path = " + path);

            if (path.startsWith(EXTERNAL_BASE_PATH)) {
                newPath = path.replace(EXTERNAL_BASE_PATH, "/Internal storage");
            } else if (path.startsWith(removableDirPath)) {
                newPath = path.replace(removableDirPath, "/Removable");
            } else if (path.contains("MicroSD")) {
                int idx = path.indexOf("MicroSD");
                String temp = path.substring(idx);
                newPath = "/Removable/" + temp;
            }

            Log.d(TAG, "convertPath, newPath = " + newPath);
        } catch (Exception e) {
            newPath = path;
        }

        return newPath;

    }

    private void registereBroadCastReceiver() {
        IntentFilter ifUpdateState = new IntentFilter();
        ifUpdateState.addAction(Intent.ACTION_MEDIA_MOUNTED);
        ifUpdateState.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media mount broadcasts carry a file: data URI, and an IntentFilter with no data scheme
        // would not match intents that carry data.
        ifUpdateState.addDataScheme("file");
        getActivity().registerReceiver(mPlayBackCallBack, ifUpdateState);
    }

    private void unregistereBroadCastReceiver() {
        getActivity().unregisterReceiver(mPlayBackCallBack);
    }
    /**
     * Only events whose picker type is 0 are handled. A URI checked here is removed and the rows
     * redrawn, but nothing is reported back. The spinner state is recomputed either way.
     */
    @Override
    @Subscribe
    public void onEvent(SelectedItemInfo si){
        if(si.getPickerType() == 0 ){
            if(mCheckedItemUriList.contains(si.getUri())){
                mCheckedItemUriList.remove(si.getUri());
                mAdapter.updateCheckedItemUriList(mCheckedItemUriList);
                mAdapter.notifyDataSetChanged();
            }
            updateSpinnerSelectState(mAdapter.isChecked(mAllItemUriList) ?
                    MySpinnerAdapter.SelectState.STATE_SELECT_ALL :MySpinnerAdapter.SelectState.STATE_SELECT_ANY,getThisLevelSelectedItemCount(),4);
        }
    }

    /**
     * Adds each missing URI of this level and reports the whole level's item list as selected,
     * including items that were already checked. When every URI is already checked it changes
     * nothing. It returns this level's checked count.
     */
    @Override
    public int selectAllItem() {
        if(!mCheckedItemUriList.containsAll(mAllItemUriList)){
            for(Uri uri:mAllItemUriList){
                if(!mCheckedItemUriList.contains(uri)){
                    mCheckedItemUriList.add(uri);
                }
            }
            mItemSelectedListener.OnItemSelected(mAllItemInfoList, true);
            mAdapter.updateCheckedItemUriList(mCheckedItemUriList);
            mAdapter.notifyDataSetChanged();
        }
        return getThisLevelSelectedItemCount();
    }

    /**
     * Removes only this level's URIs, so checks on other levels remain. For example, 5 checked
     * with 2 here leaves 3, and the level is reported as deselected. If none of them were here,
     * nothing is reported.
     */
    @Override
    public void deSelectAllItem() {
        if(mCheckedItemUriList.size() != 0){
            int originSize = mCheckedItemUriList.size();
            for(Uri uri:mAllItemUriList){
                if(mCheckedItemUriList.contains(uri)){
                    mCheckedItemUriList.remove(uri);
                }
            }

            if(originSize != mCheckedItemUriList.size()){
                mItemSelectedListener.OnItemSelected(mAllItemInfoList, false);
                mAdapter.updateCheckedItemUriList(mCheckedItemUriList);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Counts checked URIs that belong to the current level with a nested scan. For example,
     * checked {a, b, c} and level {b, c, d} give 2.
     */
    @Override
    public int getThisLevelSelectedItemCount(){
        int count = 0;
        for(Uri checkedUri : mCheckedItemUriList){
            for(Uri allUri : mAllItemUriList){
                if(checkedUri.equals(allUri)){
                    count ++;
                }
            }
        }
        return count;
    }

    /**
     * Always builds a TYPE_FOLDER item, matching its one caller, which handles a clicked
     * directory.
     */
    private SelectedItemInfo buildSelectItemInfo(File f){
        SelectedItemInfo item = new SelectedItemInfo
                (ConstantValue.ContentType.TYPE_FOLDER,0,null,null,f.getName(),Uri.fromFile(f),null);
        return item;
    }
}
