/*
 * Lists installed apps not running under the system uid, each with a switch whose on/off state is
 * stored per package through the in-process share-link content provider. Each resume calls reload,
 * which shows the progress view and runs a background task that reads the stored map and builds
 * label, package and icon entries sorted by label. The task passes its result to updateUI, which
 * copies it into the adapter's list on the UI thread, but only while the fragment is resumed.
 * Flipping a row's switch writes the new state to the provider and the in-memory map. The hosting
 * context must implement OnUpdateMainUIActionListener.
 */
package com.teltario.zenlink;

import android.app.Activity;
import android.app.ListFragment;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import com.teltario.zenlink.provider.ShareLinkProvider;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class NotificationApps extends ListFragment implements CompoundButton.OnCheckedChangeListener {
    private static final String ACTION_BAR_TITLE = "action_bar_title";

    /**
     * Backing list for the adapter, changed only on the UI thread inside updateUI so the list view
     * never sees a half-filled list.
     */
    private final List<ApplicationEntry> mEntries = new ArrayList<>();
    private ApplicationAdapter mAdapter;

    private Future<?> mReloadTask;
    /**
     * Package name to enabled flag, replaced by each reload and updated in place by
     * onCheckedChanged so recycled rows rebind to the latest value.
     */
    private HashMap<String, Boolean> mApps;
    /**
     * Written by the worker thread and read in the UI-thread runnable; volatile makes the new list
     * visible there.
     */
    private volatile List<ApplicationEntry> mLoadedEntries;

    private LayoutInflater mInflater;
    private Context mContext;
    private OnUpdateMainUIActionListener mCallback;
    private PackageManager mPm;

    private View mListContainer;
    private View mLoadingContainer;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        try {
            // A context of the wrong type is rethrown with a message naming the context.
            mCallback = (OnUpdateMainUIActionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnNotificationAccessListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPm = mContext.getPackageManager();
        mAdapter = new ApplicationAdapter();
        setListAdapter(mAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        View v = inflater.inflate(R.layout.loading_list, container, false);

        mListContainer = v.findViewById(R.id.list_container);
        mLoadingContainer = v.findViewById(R.id.progress_container);
        return v;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        if (activity.getActionBar() != null) {
            // Reads the title from the fragment arguments, so the fragment must be created with an
            // arguments bundle.
            activity.getActionBar().setTitle(getArguments().getString(ACTION_BAR_TITLE));
        }
        mCallback.displayActionBar(true);
        mCallback.displayTab(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mReloadTask != null) {
            // cancel(true) interrupts the worker if it is still running; even if the result
            // arrives late, the isResumed check in updateUI keeps it off the screen.
            mReloadTask.cancel(true);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag is the package name set on the switch in getView.
        String packageName = buttonView.getTag().toString();
        ShareLinkProvider slp = getContentProvider();
        slp.setAppEnabled(packageName,isChecked);
        // Keeping the map in step avoids a reload for the row to show the new state after
        // recycling.
        mApps.put(packageName, isChecked);
    }

    private void reload() {
        mLoadingContainer.setVisibility(View.VISIBLE);
        final Runnable runnable = new Runnable() {
            public void run() {
                // Start loading data the moment the screen is changed.
                ShareLinkProvider slp = getContentProvider();
                mApps = slp.getAppList();

                final List<ApplicationEntry> entries = new ArrayList<>();
                List<ApplicationInfo> appList = mPm.getInstalledApplications(0);
                if (appList.size() > 0) {
                    for (ApplicationInfo info : appList) {
                        if (info.uid != android.os.Process.SYSTEM_UID) {
                            ApplicationEntry entry = new ApplicationEntry();
                            entry.label = info.loadLabel(mPm).toString();
                            entry.packageName = info.packageName;
                            entry.icon = info.loadIcon(mPm);
                            entries.add(entry);
                        }
                    }
                    // An empty app list skips sorting and shows an empty list once loading ends.
                    Collections.sort(entries, sDisplayNameComparator);
                }

                // Update UI will all data loaded.
                mLoadedEntries = entries;
                updateUI();
            }
        };

        // A new single-thread executor per reload; shutdown right after submit lets the submitted
        // task finish and then frees the thread.
        ExecutorService es = Executors.newSingleThreadExecutor();
        mReloadTask = es.submit(runnable);
        es.shutdown();
    }

    private void updateUI() {
        // Fragment must be the active screen to execute following code.
        if (isResumed()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mEntries.clear();
                    mEntries.addAll(mLoadedEntries);
                    mAdapter.notifyDataSetChanged();
                    mLoadingContainer.setVisibility(View.GONE);
                    mListContainer.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private ShareLinkProvider getContentProvider() {
        ContentResolver cr = mContext.getContentResolver();
        ContentProviderClient cpc = cr.acquireContentProviderClient("com.teltario.zenlink.provider");
        // getLocalContentProvider returns the provider object itself only when it runs in this
        // process, which the cast depends on.
        return (ShareLinkProvider) cpc.getLocalContentProvider();
    }

    private class ApplicationAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mEntries.size();
        }

        @Override
        public Object getItem(int position) {
            return mEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            AppViewHolder holder;
            // A new row gets its holder and listener once; recycled rows reuse both from the tag.
            if (convertView == null) {
                row = mInflater.inflate(R.layout.zenlink_apps, parent, false);
                holder = new AppViewHolder();
                holder.icon = (ImageView) row.findViewById(android.R.id.icon);
                holder.switchWidget = (Switch) row.findViewById(R.id.filter_switch);
                holder.switchWidget.setOnCheckedChangeListener(NotificationApps.this);
                row.setTag(holder);
            } else {
                row = convertView;
                holder = (AppViewHolder) row.getTag();
            }

            ApplicationEntry entry = mEntries.get(position);
            holder.icon.setImageDrawable(entry.icon);
            holder.switchWidget.setText(entry.label);
            // The tag is set before setChecked because setChecked calls onCheckedChanged when the
            // state changes, and that handler reads the tag; in this order a rebind writes the
            // row's own stored value back for the right package.
            holder.switchWidget.setTag(entry.packageName);
            // Apps without a stored setting are enabled by default.
            boolean enabled = true;
            if (mApps.containsKey(entry.packageName)) {
                enabled = mApps.get(entry.packageName);
            }
            holder.switchWidget.setChecked(enabled);

            return row;
        }
    }

    private class AppViewHolder {
        public ImageView icon;
        public Switch switchWidget;
    }

    /**
     * One row's data, built on the worker thread in reload.
     */
    static class ApplicationEntry {
        CharSequence label;
        String packageName;
        Drawable icon;
    }

    private static final Comparator<ApplicationEntry> sDisplayNameComparator = new Comparator<ApplicationEntry>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public final int compare(ApplicationEntry a, ApplicationEntry b) {
            // label is always assigned a String in reload, which Collator's Object comparison
            // needs since it casts both arguments to String; order follows the default locale.
            return collator.compare(a.label, b.label);
        }
    };
}
