/*
 * Hosts a five-tab pager of picker fragments (APK, audio, image, video, file) and a sliding-up
 * panel that lists what the user has chosen. Fragments report picks through the OnItemSelected
 * callbacks. The activity keeps those picks in SelectedItemAdapter and keeps a per-tab count array
 * that the pager adapter reads for its tab titles. Items it drops are posted on EventBus, and
 * onEvent then refreshes the panel's send controls. The pager adapter records each live fragment
 * in registeredFragments so that tab changes and back or up navigation can reach the current
 * fragment. Send hands the list to the application object and opens a local or remote send screen,
 * chosen by the transfer method extra.
 */
package com.teltario.zenlink.multicustompicker;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.zenlink.GlobalVariable;
import com.teltario.zenlink.R;
import com.teltario.zenlink.WebRtcService;
import com.teltario.zenlink.datastructure.SelectedItemInfo;
import com.teltario.zenlink.send.RemoteSendActivity;
import com.teltario.zenlink.send.SendActivity;
import com.teltario.zenlink.utils.ExitDialogFragment;
import com.teltario.zenlink.utils.LayoutUtils;
import com.teltario.zenlink.utils.MyViewPager;
import com.teltario.zenlink.utils.SlidingTabLayout;
import com.teltario.zenlink.utils.SlidingUpPanelLayout;
import com.teltario.zenlink.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as the callback target for picker fragments (selection and swipe), for the selected-item
 * list (cancel) and for the exit dialog (confirm or deny).
 */
public class PickerActivity extends ActionBarActivity implements View.OnClickListener,
        AbstractPickerFragment.OnItemSelectedListener, AbstractPickerFragment.OnSwipeListener,
        SelectedItemAdapter.OnSelectItemCancelListener, ExitDialogFragment.ExitDialogActionListener {
    private MyViewPager mViewPager;
    /**
     * Maps pager position to the fragment currently attached there. myFragmentPagerAdapter fills
     * it in instantiateItem and removes entries in destroyItem, and onDestroy empties it and sets
     * it to null.
     */
    private SparseArray<Fragment> registeredFragments = new SparseArray<>();

    private LinearLayout mExpandedTitle, mCollapsedTitle;
    private SlidingUpPanelLayout mSlidingUpPanel;
    private SlidingTabLayout mSlidingTabLayout;
    private SelectedItemAdapter mAdapter;
    private myFragmentPagerAdapter mMyFragmentPagerAdapter;

    private TextView tvSelectedItemCount;
    private Button btnSend, btnAdd;
    /**
     * Selection counts indexed by tab position (0 APK, 1 audio, 2 image, 3 video, 4 file).
     * updateItemCount passes this same array to the pager adapter, so the adapter's titles read
     * these values.
     */
    private int[] itemCount = new int[]{0, 0, 0, 0, 0};

    private ExitDialogFragment mExitDialog;

    /**
     * Stays -1 until onCreate reads the intent extra. onClick acts on 1 (SendActivity) and 0
     * (RemoteSendActivity) and does nothing for any other value.
     */
    private int mSendVia = -1;

    private GlobalVariable mGlobalVariable;
    private HashMap<String, String> FlurryParams;

    public int getmSendVia() {
        return mSendVia;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mGlobalVariable = (GlobalVariable) getApplicationContext();
        // With no extra, 1 is used, so the local send path is the default.
        mSendVia = getIntent().getIntExtra("extra_file_transfer_method", 1);
        // Must exist before initViewPager, because the pager adapter writes fragments into it as
        // pages are instantiated.
        registeredFragments = new SparseArray<>();
        initViewPager();
        initSlidingUpPanel();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setHomeAsUpIndicator(R.drawable.ic_down);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            actionBar.setIcon(android.R.color.transparent);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A spacer sized to the status bar plus the action bar, e.g. 24 + 56 = 80 px, left
        // transparent so the content sits below the transparent action bar.
        TextView textViewColorful = (TextView) findViewById(R.id.status_actionbar_colorful);
        int statusH = Utils.getStatusBarHeight(this);
        int actionBarH = Utils.getActionBarHeight(this);
        textViewColorful.setHeight(statusH + actionBarH);
        textViewColorful.setBackgroundColor(Color.TRANSPARENT);

        // 1002 is the phone layout mode
        if (1002 == LayoutUtils.getMode(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the two calls balanced, because
        // EventBus throws when a subscriber that is already registered registers again. onEvent is
        // therefore only delivered while the activity is resumed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        // Stops the image loader's pending work while the pickers are off screen.
        ImageLoader.getInstance().stop();
        EventBus.getDefault().unregister(this);
        super.onPause();
        // Only dismissed, not cleared, so fnShowExitDialog reuses the same dialog instance later.
        if (mExitDialog != null) {
            mExitDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        if (registeredFragments != null) {
            registeredFragments.clear();
            registeredFragments = null;
        }
        super.onDestroy();
    }

    private void initViewPager() {
        mMyFragmentPagerAdapter = new myFragmentPagerAdapter(this, getSupportFragmentManager());
        mViewPager = (MyViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(mMyFragmentPagerAdapter);
        // With five pages and a limit of 4, every page stays within reach of the current one. Once
        // created, no fragment is destroyed by swiping, so registeredFragments keeps all of them.
        mViewPager.setOffscreenPageLimit(4);
        // Opens on position 2, the image tab.
        mViewPager.setCurrentItem(2);
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setBackgroundColor(getResources().getColor(R.color.colorAsusBlue));
        // The tab strip is 50 dp tall in phone layout mode and 60 dp otherwise, converted to
        // pixels for this screen.
        mSlidingTabLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPixel((1002 == LayoutUtils.getMode(getApplicationContext())) ? 50 : 60, this)));
        // Each tab change logs the tab's name through the application object. It then calls
        // triggerSelectSpinner on that tab's fragment, which it looks up in registeredFragments.
        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                FlurryParams = new HashMap<>();
                FlurryParams.put("type", getTabByPosition(position));
                ((GlobalVariable) getApplicationContext()).logFlurryEvent("Selected multiple picker", FlurryParams);
                ((AbstractPickerFragment) getRegisteredFragment(position)).triggerSelectSpinner();
            }
        });
    }

    /**
     * Turns a pager position into a tab label for logging only. Any position outside 0 to 4 yields
     * "NULL".
     */
    private String getTabByPosition(int position) {
        String type = "NULL";
        switch (position) {
            case 0:
                type = "APK";
                break;
            case 1:
                type = "AUDIO";
                break;
            case 2:
                type = "IMAGE";
                break;
            case 3:
                type = "VIDEO";
                break;
            case 4:
                type = "FILE";
                break;
        }
        return type;
    }

    private void initSlidingUpPanel() {
        // The panel's title row and its collapsed peek height both use the action bar height, so
        // the collapsed panel shows just one bar of title.
        int actionBarH = Utils.getActionBarHeight(this);
        LinearLayout mSlidingUpPanelTitle = (LinearLayout) findViewById(R.id.slidingPanelTitle);
        ViewGroup.LayoutParams lp = mSlidingUpPanelTitle.getLayoutParams();
        lp.height = actionBarH;

        mCollapsedTitle = (LinearLayout) findViewById(R.id.collapsedTitle);
        mExpandedTitle = (LinearLayout) findViewById(R.id.expandedTitle);

        mSlidingUpPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        mSlidingUpPanel.setDragView(R.id.slidingPanelTitle);
        mSlidingUpPanel.setPanelHeight(actionBarH);
        mSlidingUpPanel.setShadowHeight(0);
        mSlidingUpPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Above 20% open, the action bar is hidden and the expanded title replaces the
                // collapsed one. The divider and send button are shown only if the adapter holds
                // items. The isShowing checks make each swap happen once per crossing of the
                // threshold instead of on every slide frame.
                if (slideOffset > .2) {
                    if (getSupportActionBar().isShowing()) {
                        getSupportActionBar().hide();
                        mCollapsedTitle.setVisibility(View.GONE);
                        mExpandedTitle.setVisibility(View.VISIBLE);
                        ImageView divider = (ImageView) findViewById(R.id.divider);
                        divider.setVisibility(mAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
                        Button send = (Button) findViewById(R.id.send);
                        send.setVisibility(mAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
                    }
                } else {
                    if (!getSupportActionBar().isShowing()) {
                        getSupportActionBar().show();
                        mCollapsedTitle.setVisibility(View.VISIBLE);
                        mExpandedTitle.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onPanelExpanded(View panel) {
            }

            @Override
            public void onPanelCollapsed(View panel) {
            }

            @Override
            public void onPanelAnchored(View panel) {
            }

            @Override
            public void onPanelHidden(View panel) {
            }
        });

        tvSelectedItemCount = (TextView) findViewById(R.id.tv_item_count);
        // The counter starts at "0"; updateItemCount later rewrites it with the adapter's item
        // count.
        tvSelectedItemCount.setText(String.format(getString(R.string.selection_counter), "0"));

        btnSend = (Button) findViewById(R.id.send);
        btnSend.setOnClickListener(this);

        btnAdd = (Button) findViewById(R.id.add);
        btnAdd.setOnClickListener(this);

        ListView lv = (ListView) findViewById(R.id.list);
        // The list shows the android.R.id.empty view whenever the adapter has no rows.
        lv.setEmptyView(findViewById(android.R.id.empty));
        mAdapter = new SelectedItemAdapter(this);
        // The activity is passed as the listener. Through OnSelectItemCancel it removes a picked
        // item by its URI when the row is cancelled in the panel.
        mAdapter.setOnItemCountChangedListener(this);
        lv.setAdapter(mAdapter);
    }

    /**
     * Returns null for a position whose fragment has not been instantiated yet.
     */
    private Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    /**
     * On the image and video tabs, up inside a folder returns to the folder list by setting
     * bIsFolderLevel and reloading with "-1", and returns true. At folder level it shows the exit
     * dialog and returns the superclass result. Every other tab, the file tab included, goes
     * straight to the exit dialog, whereas onBackPressed first lets the file tab step back.
     */
    @Override
    public boolean onSupportNavigateUp() {
        boolean result = true;
        switch (mViewPager.getCurrentItem()) {
            case 2:
                ImagePickerFragment ipf = (ImagePickerFragment) getRegisteredFragment(mViewPager.getCurrentItem());
                if (ipf.bIsFolderLevel) {
                    fnShowExitDialog();
                    result = super.onSupportNavigateUp();
                } else {
                    ipf.bIsFolderLevel = true;
                    ipf.reCreateLoader("-1");
                }
                break;
            case 3:
                VideoPickerFragment vpf = (VideoPickerFragment) getRegisteredFragment(mViewPager.getCurrentItem());
                if (vpf.bIsFolderLevel) {
                    fnShowExitDialog();
                    result = super.onSupportNavigateUp();
                } else {
                    vpf.bIsFolderLevel = true;
                    vpf.reCreateLoader("-1");
                }
                break;
            default:
                fnShowExitDialog();
                result = super.onSupportNavigateUp();
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add:
                // Add only collapses an expanded panel so the user is back at the pickers; nothing
                // is added here.
                if (mSlidingUpPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    mSlidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
                break;
            case R.id.send:
                switch (mSendVia) {
                    case 1:
                        // parseSendingItems hands the current selection to the application object
                        // before the send screen starts.
                        mAdapter.parseSendingItems((GlobalVariable) getApplicationContext());
                        // Response to clicking the “Send” button.
                        Intent sendIntent = new Intent("zenlink.action.send.multiple.type");
                        sendIntent.setClassName(getPackageName(), SendActivity.class.getName());
                        sendIntent.putExtra("intent.key.from.main", true);
                        sendIntent.putExtra("intent.key.cta.dialog.showed", true);
                        // finish() runs before startActivity, so this picker leaves the back stack
                        // while SendActivity still starts.
                        finish();
                        startActivity(sendIntent);
                        break;
                    case 0:
                        // The remote path needs a network. Without one, a toast appears and the
                        // picker stays open. This path does not finish the activity, so back from
                        // RemoteSendActivity returns here.
                        if (!Utils.isNetworkConnected(this)) {
                            Toast.makeText(this, getResources().getString(R.string.dialog_network_no_internet), Toast.LENGTH_SHORT).show();
                        } else {
                            mAdapter.parseSendingItems((GlobalVariable) getApplicationContext());
                            Intent sendFileIntent = new Intent(this, RemoteSendActivity.class);
                            sendFileIntent.setAction("com.teltario.sharelink.sendfile");
                            startActivity(sendFileIntent);
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded panel. Otherwise, the image and video tabs leave a
        // folder before the exit dialog is offered. The file tab offers the dialog only when
        // returnPage() reports false, meaning it had no page to go back to.
        if (mSlidingUpPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            mSlidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            switch (mViewPager.getCurrentItem()) {
                case 2:
                    ImagePickerFragment ipf = (ImagePickerFragment) getRegisteredFragment(mViewPager.getCurrentItem());
                    if (ipf.bIsFolderLevel) {
                        fnShowExitDialog();
                    } else {
                        ipf.bIsFolderLevel = true;
                        ipf.reCreateLoader("-1");
                    }
                    break;
                case 3:
                    VideoPickerFragment vpf = (VideoPickerFragment) getRegisteredFragment(mViewPager.getCurrentItem());
                    if (vpf.bIsFolderLevel) {
                        fnShowExitDialog();
                    } else {
                        vpf.bIsFolderLevel = true;
                        vpf.reCreateLoader("-1");
                    }
                    break;
                case 4:
                    FilePickerFragment fpf = (FilePickerFragment) getRegisteredFragment(mViewPager.getCurrentItem());
                    if (!fpf.returnPage()) {
                        fnShowExitDialog();
                    }
                    break;
                default:
                    fnShowExitDialog();
            }
        }
    }

    @Override
    public void onSwipeLeft() {
        // Moves one tab right and stays put on the last tab (4).
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() == 4 ? mViewPager.getCurrentItem() : mViewPager.getCurrentItem() + 1, true);
    }

    @Override
    public void onSwipeRight() {
        // Moves one tab left and stays put on the first tab (0).
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() == 0 ? mViewPager.getCurrentItem() : mViewPager.getCurrentItem() - 1, true);
    }

    /**
     * Adds the item if absent or removes it if present. The tab count then moves by exactly +1 or
     * -1, whether or not the adapter actually changed.
     */
    @Override
    public void OnItemSelected(SelectedItemInfo item, boolean selected) {
        if (selected) {
            if (!mAdapter.isItemContained(item)) {
                mAdapter.addItem(item);
            }
        } else {
            if (mAdapter.isItemContained(item)) {
                mAdapter.removeItem(item);
            }
        }
        updateItemCount(item.getPickerType(), selected ? 1 : -1);
        // After a pick, every earlier pick whose parent folder URI equals the new item's URI is
        // dropped. For example, selecting folder U while two files from U are picked removes both,
        // count ends at -2, and that tab's count drops by 2.
        if (selected) {
            final Uri uri = item.getUri();
            final int pickerType = item.getPickerType();
            // Drop already selected items that lie inside the newly selected folder
            Thread t = new Thread(new Runnable() {
                // Only ever decremented, once per dropped item, and applied in a single
                // updateItemCount call at the end.
                public int count = 0;

                @Override
                public void run() {
                    List<SelectedItemInfo> itemList = mAdapter.getItemList();
                    // Locks on the list returned by getItemList, the same lock OnSelectItemCancel
                    // takes while it edits that list.
                    synchronized (itemList) {
                        if (itemList.size() != 0) {
                            Iterator<SelectedItemInfo> it = itemList.iterator();
                            while (it.hasNext()) {
                                final SelectedItemInfo si = it.next();
                                Uri pfUri = si.getParentFolderUri();
                                if (pfUri != null) {
                                    if (uri.compareTo(pfUri) == 0) {
                                        // Removing through the iterator avoids a
                                        // ConcurrentModificationException during the scan.
                                        it.remove();
                                        // Posting through the view defers the event until the
                                        // current UI work finishes. The event carries the dropped
                                        // item, and onEvent refreshes the send controls.
                                        mViewPager.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                EventBus.getDefault().post(si);
                                            }
                                        });
                                        count--;
                                    }
                                }
                            }
                            // Writes the pruned list back to the adapter.
                            mAdapter.setItemList(itemList);
                            PickerActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateItemCount(pickerType, count);
                                }
                            });
                        }
                    }
                }
            });
            PickerActivity.this.runOnUiThread(t);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Batch form of the single-item callback. Here count only counts items whose membership really
     * changed. The list must be non-empty, and the first item's picker type is applied to the
     * whole batch.
     */
    @Override
    public void OnItemSelected(List<SelectedItemInfo> items, boolean selected) {
        int count = 0;
        for (SelectedItemInfo item : items) {
            if (selected) {
                if (!mAdapter.isItemContained(item)) {
                    mAdapter.addItem(item);
                    count++;
                }
            } else {
                if (mAdapter.isItemContained(item)) {
                    mAdapter.removeItem(item);
                    count--;
                }
            }
        }
        updateItemCount(items.get(0).getPickerType(), count);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A null URI is ignored. Only the first entry with an equal URI is removed. Its tab count
     * drops by one, and the item is posted on EventBus so subscribers learn which pick was
     * dropped.
     */
    @Override
    public void OnSelectItemCancel(Uri uri) {
        if (uri != null) {
            List<SelectedItemInfo> itemList = mAdapter.getItemList();
            synchronized (itemList) {
                if (itemList.size() != 0) {
                    Iterator<SelectedItemInfo> it = itemList.iterator();
                    while (it.hasNext()) {
                        SelectedItemInfo si = it.next();
                        if (si.getUri().equals(uri)) {
                            it.remove();
                            updateItemCount(si.getPickerType(), -1);
                            EventBus.getDefault().post(si);
                            break;
                        }
                    }
                    mAdapter.setItemList(itemList);
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Picker type codes match those myFragmentPagerAdapter.getItem passes as "picker". For
     * example, type 20 with count +1 raises itemCount[2], the image tab. Any unknown type changes
     * nothing.
     */
    public void updateItemCount(int type, int count) {
        // Map the picker type to its tab position
        int index = -1;
        switch (type) {
            case 10:
                index = 1;
                break;
            case 20:
                index = 2;
                break;
            case 30:
                index = 3;
                break;
            case 40:
                index = 0;
                break;
            case 0:
                index = 4;
                break;
        }
        if (-1 != index) {
            itemCount[index] += count;
            mMyFragmentPagerAdapter.setItemCount(itemCount);
            // Setting the pager again rebuilds the tab strip, so the titles are re-read from
            // getPageTitle with the new counts.
            mSlidingTabLayout.setViewPager(mViewPager);
            // The counter shows the adapter's row count, not the sum of itemCount.
            tvSelectedItemCount.setText(String.format(getString(R.string.selection_counter), "" + mAdapter.getCount()));
        }
    }

    /**
     * Ignores the posted item and only shows or hides the divider and send button, depending on
     * whether the adapter still has rows.
     */
    @Subscribe
    public void onEvent(SelectedItemInfo si) {
        ImageView divider = (ImageView) findViewById(R.id.divider);
        divider.setVisibility(mAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
        Button send = (Button) findViewById(R.id.send);
        send.setVisibility(mAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the new configuration on to the sliding panel.
        mSlidingUpPanel.onConfigurationChanged(newConfig);
    }

    /**
     * Builds the dialog once and reuses it. Nothing is shown while the activity is finishing. It
     * uses the framework fragment manager, not the support one.
     */
    public void fnShowExitDialog() {
        if (!isFinishing()) {
            if (mExitDialog == null) {
                mExitDialog = ExitDialogFragment
                        .newInstance(
                                "TAG_PICKER_ACTIVITY",
                                getResources().getString(R.string.exit_apk),
                                getResources().getString(
                                        R.string.dialog_exit_main_activity_msg));
            }
            mExitDialog.show(getFragmentManager(),
                    "TAG_PICKER_ACTIVITY");
        }
    }

    /**
     * Confirming logs two events, stops WebRtcService and then finishes the picker.
     */
    @Override
    public void onDialogConfirmed(String tag) {
        FlurryParams = new HashMap<>();
        FlurryParams.put("Confirmed", "true");
        mGlobalVariable.logFlurryEvent(String.format("PickerActivity - %s", "Show exit dialog"), FlurryParams);
        FlurryParams = new HashMap<>();
        FlurryParams.put("id", "press back btn");
        mGlobalVariable.logFlurryEvent(String.format("PickerActivity - %s", "Click btn"), FlurryParams);

        Intent bindService = new Intent(getApplicationContext(), WebRtcService.class);
        stopService(bindService);

        finish();
    }

    @Override
    public void onDialogDenied(String tag) {
        FlurryParams = new HashMap<>();
        FlurryParams.put("Confirmed", "false");
        mGlobalVariable.logFlurryEvent(String.format("PickerActivity - %s", "Show exit dialog"), FlurryParams);
    }

    public int getPagerItemId() {
        return mViewPager.getCurrentItem();
    }

    /**
     * Builds the five picker pages and keeps the owning activity's registeredFragments in step as
     * pages attach and detach. mActivity holds the activity taken from the weak reference at
     * construction and is used for strings and the fragment map.
     */
    private static class myFragmentPagerAdapter extends FragmentPagerAdapter {
        private String[] tabTitles;
        /**
         * Replaced by setItemCount with the activity's own array, so later changes there show up
         * in getPageTitle.
         */
        private int[] itemCount = new int[]{0, 0, 0, 0, 0};
        WeakReference<FragmentActivity> mActivityRef;
        final FragmentActivity mActivity;

        public myFragmentPagerAdapter(FragmentActivity act, FragmentManager fm) {
            super(fm);
            mActivityRef = new WeakReference<>(act);
            mActivity = mActivityRef.get();
        }

        /**
         * Each page gets a "picker" argument (40 APK, 10 audio, 20 image, 30 video, 0 file), the
         * same codes updateItemCount maps back to tab positions.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new ApkPickerFragment();
                    Bundle apkArgs = new Bundle();
                    apkArgs.putInt("picker", 40);
                    fragment.setArguments(apkArgs);
                    break;
                case 1:
                    fragment = new AudioPickerFragment();
                    Bundle audioArgs = new Bundle();
                    audioArgs.putInt("picker", 10);
                    fragment.setArguments(audioArgs);
                    break;
                case 2:
                    fragment = new ImagePickerFragment();
                    Bundle imageArgs = new Bundle();
                    imageArgs.putInt("picker", 20);
                    fragment.setArguments(imageArgs);
                    break;
                case 3:
                    fragment = new VideoPickerFragment();
                    Bundle videoArgs = new Bundle();
                    videoArgs.putInt("picker", 30);
                    fragment.setArguments(videoArgs);
                    break;
                case 4:
                    fragment = new FilePickerFragment();
                    Bundle fileArgs = new Bundle();
                    fileArgs.putInt("picker", 0);
                    fragment.setArguments(fileArgs);
                    break;
                default:
                    // Any other position returns null. getCount of 5 keeps requested positions
                    // within 0 to 4.
                    Log.e("Main", "Can not inflate suitable fragment !!!");
                    break;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super.instantiateItem returns the fragment the manager already holds for this
            // position, if any, so the map records the instance actually shown.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            ((PickerActivity) mActivity).registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            ((PickerActivity) mActivity).registeredFragments.remove(position);
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are rebuilt on every call from the current counts, e.g. the audio tab reads
            // as its string followed by " (3)".
            tabTitles = new String[]{mActivity.getString(R.string.tab_apk) + " (" + itemCount[0] + ")",
                    mActivity.getString(R.string.tab_audio) + " (" + itemCount[1] + ")",
                    mActivity.getString(R.string.tab_image) + " (" + itemCount[2] + ")",
                    mActivity.getString(R.string.tab_video) + " (" + itemCount[3] + ")",
                    mActivity.getString(R.string.tab_file) + " (" + itemCount[4] + ")"};
            return tabTitles[position];
        }

        public void setItemCount(int[] itemCount) {
            this.itemCount = itemCount;
        }
    }
}
