/*
 * Shows the installed non-system apps in a list and lets the user pick their APK files. A
 * background QueryAppInfo thread scans the package manager and, through mHandler, grows the
 * adapter's rows and the fragment's package and record lists on the handler's thread; a final
 * message ends the loading state. Checking a row goes from the adapter's listener to
 * onSelectedItemChanged and addToSelectedItemList, which toggle the package in
 * mCheckedItemPkgNameList, tell mItemSelectedListener and refresh the spinner's select state.
 * Select-all, deselect-all and EventBus removals edit the same checked list and push it back to
 * the adapter.
 */
package com.teltario.zenlink.multicustompicker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.teltario.zenlink.R;
import com.teltario.zenlink.datastructure.AppInfo;
import com.teltario.zenlink.datastructure.ConstantValue;
import com.teltario.zenlink.datastructure.SelectedItemInfo;
import com.teltario.zenlink.utils.DropDownAnimUtils;
import com.teltario.zenlink.utils.MySpinnerAdapter;
import com.teltario.zenlink.utils.OnSwipeTouchListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class ApkPickerFragment extends AbstractPickerFragment implements AdapterView.OnItemClickListener{
    private static final String TAG = ApkPickerFragment.class.getSimpleName();

    private ListView mListView;
    private ApkPickerAdapter mAdapter;
    /**
     * Package names the user has checked; its size is the count getThisLevelSelectedItemCount
     * reports, and it is passed to the adapter after each change.
     */
    private List<String> mCheckedItemPkgNameList;
    /**
     * Every non-system package found by the scan, added one at a time on the handler's thread;
     * select-all and the spinner's all-selected test use it.
     */
    private List<String> mAllItemPkgNameList;
    /**
     * Selection records only for scanned apps whose APK file could be read, so it can be shorter
     * than mAllItemPkgNameList; it is passed whole to the listener on select-all and deselect-all.
     */
    private List<SelectedItemInfo> mAllItemInfoList;
    private View mLayout;

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        mContext = context;
        // Needs an arguments bundle; with none, getArguments() returns null and this line throws.
        mPickerType = getArguments().getInt("picker");
        mCheckedItemPkgNameList = new ArrayList<String>();
        mAllItemPkgNameList     = new ArrayList<String>();
        mAllItemInfoList = new ArrayList<SelectedItemInfo>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState){

        View layout = inflater.inflate(R.layout.zenlink_multicustompicker_apk_picker_fragment,
                container, false);

        mListView = (ListView) layout.findViewById(R.id.listview);
        // The adapter starts empty and is filled by message 1 from the scan; the listener wrapper
        // holds the fragment only weakly.
        mAdapter = new ApkPickerAdapter(mContext, new ArrayList<AppInfo>(), new mOnSelectedItemChangedListener(this));
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setEmptyView(layout.findViewById(android.R.id.empty));
        mListView.setOnTouchListener(new OnSwipeTouchListener(mContext) {
            @Override
            public void onSwipeLeft() {
                mSwipeListener.onSwipeLeft();
            }

            @Override
            public void onSwipeRight(){
                mSwipeListener.onSwipeRight();
            }
        });

        mLayout = layout;

        // The loading view stays until the first message from the scan hides it.
        showLoading(mLayout, true);

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        Log.d(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        // Cleared before the scan starts so a repeated call does not append duplicate names and
        // records to the lists the worker fills.
        mAllItemPkgNameList.clear();
        mAllItemInfoList.clear();
        Thread t = new Thread(new QueryAppInfo(this, mHandler));
        t.start();
    }

    @Override
    public void onDestroy(){
        // The handler checks mAdapter for null, so scan messages that arrive after this are
        // dropped instead of updating the adapter.
        mAdapter = null;
        super.onDestroy();
    }

    /**
     * Message 1 carries a snapshot of the apps found so far and replaces the adapter's rows;
     * message 2 marks the scan as finished, redraws the rows and rebuilds the options menu. Both
     * are ignored once the activity is gone or finishing.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            switch(msg.what){
                case 1:{
                    if(getActivity() == null || getActivity().isFinishing()){
                        return;
                    }
                    // Hidden on the first app, so the list shows and grows while the scan goes on.
                    showLoading(mLayout, false);
                    List<AppInfo> mListAppInfo = (List<AppInfo>)msg.obj;
                    if(mAdapter != null){
                        mAdapter.updateItemList(mListAppInfo);
                    }
                    break;
                }
                case 2:{
                    if(getActivity() == null || getActivity().isFinishing()){
                        return;
                    }
                    showLoading(mLayout, false);
                    if(mAdapter != null){
                        mAdapter.notifyDataSetChanged();
                    }
                    getActivity().invalidateOptionsMenu();
                    break;
                }
                default:
                    break;
            }
        }
    };


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        // Only flips the row's checkbox; the selection lists are changed in addToSelectedItemList,
        // not here. If the row is not on screen, getChildAt returns null and the caught exception
        // leaves everything unchanged.
        updateCheckBoxView(position);
    }

    public void onSelectedItemChanged(int position, boolean checked){
        // The menu is rebuilt after the checked list has been toggled, so it sees the new
        // selection.
        addToSelectedItemList(position);
        getActivity().invalidateOptionsMenu();

        if(checked){
            try{
                // Adapter positions are absolute while ListView children are only the visible
                // rows, hence the offset: position 12 with first visible position 10 is child 2.
                ImageView thumbnail =
                    (ImageView) mListView.getChildAt(position - mListView.getFirstVisiblePosition()).findViewById(R.id.thumbnail_imageView);

                // Runs only on check; failures such as an off-screen row are caught, so the
                // selection change already made is kept.
                DropDownAnimUtils.triggerDropDownAnim(mContext, mViewGroup, thumbnail, this);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up the app's APK path from the package manager; an unreadable file leaves the checked
     * list unchanged, but the adapter and spinner are still refreshed.
     */
    public void addToSelectedItemList(int position){
        AppInfo appInfo = (AppInfo) mAdapter.getItem(position);
        try{
            String srcString;
            PackageInfo pkgInfo = mContext.getPackageManager().getPackageInfo(appInfo.getPkgName(), 0);
                srcString = pkgInfo.applicationInfo.sourceDir;

            File aSrcFile = new File(srcString);
            if(aSrcFile.canRead()){
                // Picker type 40 is the value onEvent tests, so removals reported back for this
                // record are handled by this fragment.
                SelectedItemInfo item =
                        new SelectedItemInfo(ConstantValue.ContentType.TYPE_APK,
                                 40,
                                appInfo.getAppIcon(),
                                appInfo.getPkgName(),
                                appInfo.getAppLabel(),
                                Uri.fromFile(aSrcFile),
                                null);

                // The listener is told before the package is toggled in the local list.
                mItemSelectedListener.OnItemSelected(item, mAdapter.isChecked(appInfo.getPkgName()));
                // Toggle: a package already checked is removed, otherwise added, so two calls for
                // the same row restore the starting state.
                if(mCheckedItemPkgNameList.contains(appInfo.getPkgName())){
                    mCheckedItemPkgNameList.remove(appInfo.getPkgName());
                }else{
                    mCheckedItemPkgNameList.add(appInfo.getPkgName());
                }
            }
            mAdapter.updateCheckedItemPkgNameList(mCheckedItemPkgNameList);
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }

        // All-selected when the adapter reports every scanned package checked, otherwise the
        // partial state; the count is the checked list's size.
        updateSpinnerSelectState(mAdapter.isChecked(mAllItemPkgNameList)
                ? MySpinnerAdapter.SelectState.STATE_SELECT_ALL : MySpinnerAdapter.SelectState.STATE_SELECT_ANY,
                getThisLevelSelectedItemCount(), 0);
    }

    private void updateCheckBoxView(int index){
        View v = null;
        if(mListView != null){
            v = mListView.getChildAt(index - mListView.getFirstVisiblePosition());
        }

        try{
            CheckBox checkbox = (CheckBox)v.findViewById(R.id.checkbox);
            checkbox.setChecked(!checkbox.isChecked());
        }catch(NullPointerException e){
            e.printStackTrace();
        }
    }

    @Override
    @Subscribe
    public void onEvent(SelectedItemInfo si){
        // Only events with picker type 40, the type this fragment puts on its records, are
        // handled.
        if(40 == si.getPickerType()){
            //remove package from checked list, and update apk picker view.
            if(mCheckedItemPkgNameList.contains(si.getPkgName())){
                mCheckedItemPkgNameList.remove(si.getPkgName());
                mAdapter.updateCheckedItemPkgNameList(mCheckedItemPkgNameList);
                mAdapter.notifyDataSetChanged();
            }

            // Runs even when the package was not in the list, so the spinner follows the current
            // checked list.
            updateSpinnerSelectState(mAdapter.isChecked(mAllItemPkgNameList)
                    ? MySpinnerAdapter.SelectState.STATE_SELECT_ALL : MySpinnerAdapter.SelectState.STATE_SELECT_ANY,
                    getThisLevelSelectedItemCount(), 0);
        }
    }

    @Override
    public int selectAllItem(){
        // Does nothing when every scanned package is already checked, so the listener is not told
        // twice. Packages without a readable APK are checked too, though mAllItemInfoList has no
        // records for them.
        if(!mCheckedItemPkgNameList.containsAll(mAllItemPkgNameList)){
            for(String pkgName : mAllItemPkgNameList){
                if(!mCheckedItemPkgNameList.contains(pkgName)){
                    mCheckedItemPkgNameList.add(pkgName);
                }
            }
            mItemSelectedListener.OnItemSelected(mAllItemInfoList, true);
            mAdapter.updateCheckedItemPkgNameList(mCheckedItemPkgNameList);
            mAdapter.notifyDataSetChanged();
        }
        return getThisLevelSelectedItemCount();
    }

    @Override
    public void deSelectAllItem() {
        // Removes only scanned packages and notifies only if at least one was removed; e.g. three
        // checked, all scanned, ends empty with one listener call carrying the whole record list.
        if(mCheckedItemPkgNameList.size() != 0) {
            int originSize = mCheckedItemPkgNameList.size();
            for (String pkgName : mAllItemPkgNameList) {
                if (mCheckedItemPkgNameList.contains(pkgName)) {
                    mCheckedItemPkgNameList.remove(pkgName);
                }
            }
            if (originSize != mCheckedItemPkgNameList.size()) {
                mItemSelectedListener.OnItemSelected(mAllItemInfoList, false);
                mAdapter.updateCheckedItemPkgNameList(mCheckedItemPkgNameList);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected int getThisLevelSelectedItemCount() {
        return mCheckedItemPkgNameList.size();
    }

    /**
     * Scans installed apps off the UI thread. It holds the fragment and handler weakly and stops
     * early if either is gone; each change to the fragment's lists is posted to the handler, so
     * those lists are only changed on its thread.
     */
    private class QueryAppInfo implements Runnable{
        WeakReference<ApkPickerFragment> aFragmentRef;
        WeakReference<Handler> aHandlerRef;
        public QueryAppInfo(ApkPickerFragment aContext, Handler aHandler){
            aFragmentRef = new WeakReference<ApkPickerFragment>(aContext);
            aHandlerRef = new WeakReference<Handler>(aHandler);
            mListAppInfo = new ArrayList<>();
        }

        List<AppInfo> mListAppInfo;
        @Override
        public void run(){
            if(aFragmentRef == null || aHandlerRef == null){
                return;
            }
            AbstractPickerFragment aFragment = aFragmentRef.get();
            Handler aHandler = aHandlerRef.get();
            if(aFragment == null || aHandler == null){
                return;
            }

            final PackageManager pm = aFragment.mContext.getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ApplicationInfo> applicationInfo = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            // Sorting by display name makes the list alphabetical by label before any message is
            // sent.
            Collections.sort(applicationInfo, new ApplicationInfo.DisplayNameComparator(pm));
            if(mListAppInfo != null){
                mListAppInfo.clear();
                for(ApplicationInfo appInfo : applicationInfo){
                    // skip system applications
                    if((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) !=1 ){
                        final String pkgName = appInfo.packageName;
                        String appLabel = appInfo.loadLabel(pm).toString();
                        Drawable icon = appInfo.loadIcon(pm);
                        AppInfo mAppInfo = new AppInfo();
                        mAppInfo.setAppLabel(appLabel);
                        mAppInfo.setPkgName(pkgName);
                        mAppInfo.setAppIcon(icon);
                        mListAppInfo.add(mAppInfo);

                        // Posted, not added directly, so this list is only touched on the
                        // handler's thread.
                        aHandler.post(new Runnable(){
                            @Override
                            public void run(){
                                mAllItemPkgNameList.add(pkgName);
                            }
                        });

                        try{
                            String srcString;
                            PackageInfo pkgInfo = aFragment.mContext.getPackageManager().getPackageInfo(pkgName, 0);
                            srcString = pkgInfo.applicationInfo.sourceDir;
                            File aSrcFile = new File(srcString);
                            // Only apps whose APK can be read get a record in mAllItemInfoList,
                            // the same test addToSelectedItemList uses.
                            if(aSrcFile.canRead()){
                                final SelectedItemInfo item =
                                        new SelectedItemInfo(ConstantValue.ContentType.TYPE_APK,
                                                40,
                                                icon,
                                                pkgName,
                                                appLabel,
                                                Uri.fromFile(aSrcFile),
                                                null);
                                aHandler.post(new Runnable(){
                                    @Override
                                    public void run(){
                                        mAllItemInfoList.add(item);
                                    }
                                });
                            }
                        }catch(PackageManager.NameNotFoundException e){
                            e.printStackTrace();
                        }

                        // Message 1 carries a copy of the list as it has grown so far, so the UI
                        // thread never reads the list this thread is still adding to.
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.obj = new ArrayList<>(mListAppInfo);

                        aHandler.sendMessage(msg);
                    }
                }
            }

            // Sent after the loop even when no app passed the filter, so the loading state ends
            // without any message 1; being queued last, it follows every posted list addition.
            aHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Adapter-facing listener that holds the fragment weakly and forwards check changes to it;
     * once the fragment has been collected, changes are dropped.
     */
    public static class mOnSelectedItemChangedListener implements AbstractPickerFragment.OnSelectedItemChangedListener{
        WeakReference<ApkPickerFragment> mFragmentRef;
        public mOnSelectedItemChangedListener(ApkPickerFragment frag){
            mFragmentRef = new WeakReference<ApkPickerFragment>(frag);
        }
        @Override
        public void onSelectedItemChanged(int position, boolean checked){
            if(mFragmentRef != null){
                ApkPickerFragment frag = mFragmentRef.get();
                if(frag != null){
                    frag.onSelectedItemChanged(position, checked);
                    Log.i(TAG, "onSelectedItemChanged, position = " + position + ", checked = " + checked);
                }
            }
        }

        /**
         * Unchecks by URI need no action here; this picker tracks its selections by package name.
         */
        @Override
        public void onSingleItemUnchecked(Uri uri, int position){}
    }
}
