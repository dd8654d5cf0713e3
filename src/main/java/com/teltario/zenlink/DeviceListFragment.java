/*
 * Shows the other devices registered for this account as a list, each with a type icon and a
 * delete button, and reloads it every time the fragment resumes. The host activity must implement
 * OnUpdateMainUIActionListener; it receives the load request through queryDeviceList() and later
 * hands the results back through updateDeviceList(). While waiting, only the progress bar is
 * visible; the list and empty text come back once results arrive. Deleting a device is confirmed
 * in a dialog, then announced by a broadcast and removed from the adapter.
 */
package com.teltario.zenlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltario.zenlink.azure.Registration;
import com.teltario.zenlink.utils.Utils;

import java.util.List;

public class DeviceListFragment extends ListFragment {

    private OnUpdateMainUIActionListener mCallback;
    private Context mContext;
    private SharedPreferences mPrefs;

    private View mContentView;
    private TextView mEmptyView;
    private ListView mDeviceList;
    private DeviceManagerAdapter mDMAdapter;
    private ProgressBar mProgress;

    private ShareLinkActivity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Kept so the inner adapter can inflate rows and send the delete broadcast; the adapter
        // constructor assigns it again with the activity.
        mContext = context;

        try {
            // The host activity is the only channel for loading devices and for toggling the
            // action bar and tabs, so a host without the interface fails here at attach time.
            mCallback = (OnUpdateMainUIActionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnNotificationAccessListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = getActivity().getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
        // The adapter reads the saved device UUID in its constructor, so mPrefs must be set first,
        // on the line above.
        mDMAdapter = new DeviceManagerAdapter(getActivity(), R.layout.deviceitem);
        setListAdapter(mDMAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.deviceslist, container, false);
        initContentView();
        return mContentView;
    }

    private void initContentView() {
        mEmptyView = (TextView) mContentView.findViewById(R.id.empty_text);
        mDeviceList = (ListView) mContentView.findViewById(android.R.id.list);
        // ListView shows the empty text in place of the list whenever the adapter has no items.
        mDeviceList.setEmptyView(mEmptyView);
        mProgress = (ProgressBar) mContentView.findViewById(R.id.list_progress);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = (ShareLinkActivity) getActivity();
        ActionBar actionbar = mActivity.getSupportActionBar();
        if (actionbar != null) {
            // The title comes from the fragment arguments, so whoever creates this fragment must
            // supply "action_bar_title".
            actionbar.setTitle(getArguments().getString("action_bar_title"));
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeAsUpIndicator(R.mipmap.back);
        }
        mCallback.displayActionBar(true);
        mCallback.displayTab(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only on the first one, so returning from another screen always
        // refetches the list.
        queryDeviceList();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void queryDeviceList() {
        // Guards against a resume before onCreate has built the adapter.
        if (mDMAdapter != null) {
            mDMAdapter.clear();
            mDMAdapter.notifyDataSetChanged();
            mProgress.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            mDeviceList.setVisibility(View.GONE);
            // The activity performs the actual lookup and is expected to call updateDeviceList()
            // with the results.
            mCallback.queryDeviceList();
        }
    }

    /**
     * Called with the lookup results; a null result leaves the list empty, so the empty text is
     * shown.
     */
    public void updateDeviceList(List<Registration> result) {
        mProgress.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
        mDeviceList.setVisibility(View.VISIBLE);

        mDMAdapter.clear();
        if (result != null) {
            boolean dataChanged = false;
            for (Registration entry : result) {
                // The saved device_uuid is passed with each entry so Utils.checkAvailableDevice
                // can decide which entries to list.
                String deviceUUID = mPrefs.getString("device_uuid", null);
                if (Utils.checkAvailableDevice(deviceUUID, entry)) {
                    mDMAdapter.add(entry);
                    dataChanged = true;
                }
            }

            // Only notifies when at least one entry was added; with none added, the list stays as
            // clear() left it.
            if (dataChanged) {
                mDMAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Binds each Registration to a row and handles taps on that row's delete icon.
     */
    private class DeviceManagerAdapter extends ArrayAdapter<Registration> implements
            View.OnClickListener {

        private String mUUID;
        private int mLayoutResId;

        public DeviceManagerAdapter(Context context, int res) {
            super(context, res);
            mContext = context;
            mLayoutResId = res;
            // Read once, when the adapter is built, to mark this device's own row; later changes
            // to the preference are not seen.
            mUUID = mPrefs.getString("device_uuid", null);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            Registration reg = getItem(position);

            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                row = inflater.inflate(mLayoutResId, parent, false);
            }

            row.setTag(reg);
            ImageView icon = (ImageView) row.findViewById(R.id.device_icon);
            // Cleared first because rows are recycled: a device type that matches no case below
            // would otherwise keep the previous row's icon.
            icon.setImageResource(android.R.color.transparent);
            switch (reg.deviceType) {
                case "Windows":
                case "Chrome":
                    icon.setImageResource(R.mipmap.device_icon);
                    break;
                case "Android":
                    icon.setImageResource(R.mipmap.tablet_icon);
                    break;
                case "all":
                    icon.setImageResource(R.mipmap.broadcast_icon);
                    break;
                default:
                    break;
            }
            TextView name = (TextView) row.findViewById(R.id.device_name);
            name.setText(reg.deviceName);

            ImageView deleteIcon = (ImageView) row.findViewById(R.id.delete_icon);
            // A null saved UUID matches no row, so every row then gets a delete icon.
            if (reg.deviceUniqueId.equals(mUUID)) {
                // Hides the icon without giving up its space, so this device cannot delete itself
                // and the row layout stays aligned.
                deleteIcon.setVisibility(View.INVISIBLE);
            } else {
                deleteIcon.setVisibility(View.VISIBLE);
                deleteIcon.setOnClickListener(this);
                // The Registration stored as the tag is what onClick later reads to know which
                // device to delete.
                deleteIcon.setTag(reg);
            }

            return row;
        }

        @Override
        public void onClick(final View v) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
            alertDialog.setTitle(getString(R.string.delete_dialog_title));
            alertDialog.setMessage(getString(R.string.delete_dialog_message));
            alertDialog.setNegativeButton(getString(android.R.string.no),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing, close the dialog
                        }
                    });

            alertDialog.setPositiveButton(getString(android.R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Broadcast with the device's unique id as "deviceId"; the row is then
                            // dropped at once, without waiting for a reply.
                            Intent i = new Intent("com.teltario.zenlink.deleteDevice");
                            i.putExtra("deviceId", ((Registration) v.getTag()).deviceUniqueId);
                            mContext.sendBroadcast(i);
                            DeviceManagerAdapter.this.remove((Registration) v.getTag());
                            DeviceManagerAdapter.this.notifyDataSetChanged();
                        }
                    });

            alertDialog.show();
        }
    }
}
