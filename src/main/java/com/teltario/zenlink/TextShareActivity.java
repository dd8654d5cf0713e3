/*
 * Lets the user send text shared into the app from another app to one of their own devices, or to
 * all of them. The text is also kept in local history. onResume checks permissions, connects the
 * inherited Google API client and binds the Azure service. The service then reports back through
 * the binder callback: login state, the device list and the result of a send. updateLoginStatusUI
 * chooses between the sign-in view and the device list. A tap on a device builds a
 * TextTransferItem, stores it in TextTransferDB and hands it to the service. The activity finishes
 * when the send result arrives.
 */
package com.teltario.zenlink;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.zenlink.azure.IAzureServiceCallback;
import com.teltario.zenlink.azure.Registration;
import com.teltario.zenlink.azure.TextTransferItem;
import com.teltario.zenlink.ga.GoogleAnalyticsBase;
import com.teltario.zenlink.utils.PermissionUtils;
import com.teltario.zenlink.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;

import java.util.List;

public class TextShareActivity extends AbstractShareLinkActivity
                               implements View.OnClickListener, AdapterView.OnItemClickListener {

    public final String TAG = "TextShareActivity";

    /**
     * Set when the permission activity is launched. The next onResume that still lacks permissions
     * then finishes instead of launching it again.
     */
    private boolean mCheckingPermission;
    /**
     * True from login() until the sign-in button is pressed or a logged-in state is shown. While
     * it is true, onBackPressed does nothing.
     */
    private boolean mSignInStarted;

    private LinearLayout mLoginView;
    private LinearLayout mLoadingView;
    private SignInButton mSignInButton;
    private ImageView mRefreshView;
    private ListView mDeviceList;
    private DeviceListAdapter mDLAdapter;
    private TextView mEmptyView;
    /**
     * The launching intent. Its EXTRA_TEXT and EXTRA_SUBJECT are read only when a device is
     * tapped.
     */
    private Intent mSharedIntent;
    private TextTransferDB mTextTransferDB;
    private GoogleAnalyticsBase mAnalyticsBase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w(TAG, "onCreate");
        mSharedIntent = getIntent();

        // Must run before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_text_share);
        mLoginView = (LinearLayout) findViewById(R.id.text_share_google_login_view);
        mSignInButton = (SignInButton) findViewById(R.id.sign_in_button);
        mSignInButton.setStyle(SignInButton.SIZE_WIDE, SignInButton.COLOR_LIGHT);
        mSignInButton.setOnClickListener(this);

        mDeviceList = (ListView) findViewById(R.id.device_list_view);
        mDLAdapter = new DeviceListAdapter(this, R.layout.device_list_item);
        mDeviceList.setAdapter(mDLAdapter);
        mDeviceList.setOnItemClickListener(this);

        mEmptyView = (TextView) findViewById(android.R.id.empty);
        // The ListView shows this view when the adapter is empty. queryDeviceList and
        // updateDeviceList also change its text and visibility directly.
        mDeviceList.setEmptyView(mEmptyView);

        mLoadingView = (LinearLayout) findViewById(R.id.loading_container);

        mRefreshView = (ImageView) findViewById(R.id.icon_refresh);
        mRefreshView.setOnClickListener(this);
        mTextTransferDB = new TextTransferDB(this);
        mAnalyticsBase = new GoogleAnalyticsBase(new Handler(), this.getApplicationContext());

        // Binder object, assigned to the inherited mAzureCallback field, whose methods the Azure
        // service calls. Each method hides the loading view before updating the screen.
        mAzureCallback = new IAzureServiceCallback.Stub() {

            @Override
            public void onLoginStatusChanged(boolean isAuthenticated) throws RemoteException {
                mLoadingView.setVisibility(View.GONE);
                updateLoginStatusUI(isAuthenticated);
            }

            @Override
            public void onQueryDeviceList(List<Registration> regList) throws RemoteException {
                mRefreshView.setVisibility(View.VISIBLE);
                mLoadingView.setVisibility(View.GONE);
                updateDeviceList(regList);
            }

            @Override
            public void onSendMessageResult(boolean success) throws RemoteException {
                // Only a successful send shows a toast, but the activity finishes in both cases,
                // so a failed send closes the screen silently.
                if (success) {
                    Toast.makeText(TextShareActivity.this.getApplicationContext(),
                            getString(R.string.successfully_sent), Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Traced: on the first resume without permissions, the flag is set and the check activity
        // starts. When the user returns and permissions are still missing, the flag is already
        // set, so the activity finishes.
        if (PermissionUtils.hasPermissions(this, PermissionUtils.GENERAL_PERMISSIONS)) {
            mCheckingPermission = false;
            mGoogleApiClient.connect();
            bindAzureService();
            mSignInButton.setEnabled(true);
        } else {
            if (!mCheckingPermission) {
                mCheckingPermission = true;
                PermissionUtils.startPermissionCheckActivity(this);
            } else {
                // Finish app if result is negative
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // The service is unbound before the database is closed. The field is then nulled so that
        // onItemClick skips the local insert.
        unbindAzureService();
        if (mTextTransferDB != null) {
            mTextTransferDB.close();
            mTextTransferDB = null;
        }
    }

    /*
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {

        // Back is swallowed while a sign-in flow is running.
        if (!mSignInStarted) {
            super.onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Counted before any check, so a tap that ends up sending nothing still records the daily
        // event.
        sendDAUEventByShare();
        // The list is hidden and disabled so that a second tap cannot start another send.
        // updateDeviceList enables it again.
        mLoadingView.setVisibility(View.VISIBLE);
        mDeviceList.setVisibility(View.GONE);
        mDeviceList.setEnabled(false);
        String content = mSharedIntent.getStringExtra(Intent.EXTRA_TEXT);
        String title = mSharedIntent.getStringExtra(Intent.EXTRA_SUBJECT);
        // A send needs both an active connection and non-empty text.
        if (Utils.hasActiveInternetConnection(this) && content != null
                && content.compareTo("") != 0) {
            // Position 0 may be the pseudo entry "all" that updateDeviceList adds.
            String deviceId = mDLAdapter.getItem(position).deviceUniqueId;
            String myDeviceId = mPrefs.getString("device_uuid", null);
            TextTransferItem ttItem = new TextTransferItem(content.trim(), 1);
            if (null != title) {
                ttItem.title = title.trim();
            }
            String tags;
            // Example: target "abc" and own id "xyz" give
            // "DeviceUniqueId:abc||DeviceUniqueId:xyz". The target "all" is stored as just "all".
            // If the "device_uuid" preference is missing, the second half reads
            // "DeviceUniqueId:null".
            if (deviceId.compareTo("all") != 0) {
                tags = "DeviceUniqueId" + ":" + deviceId + "||"
                        + "DeviceUniqueId" + ":" + myDeviceId;
            } else {
                tags = deviceId;
            }
            ttItem.tags = tags;
            Utils.checkRepeatedTitle(ttItem);

            // The local history row is written before the message goes to the backend. The field
            // is null after onDestroy.
            if (null != mTextTransferDB) {
                mTextTransferDB.insertData(ttItem);
            }

            sendMessage(ttItem); // backend DB
        } else {
            // With no connection, queryDeviceList shows the no-internet message. Otherwise the
            // text was missing or empty, so the list is restored for another choice.
            if (!Utils.hasActiveInternetConnection(this)) {
                mLoadingView.setVisibility(View.GONE);
                queryDeviceList();
            } else {
                mLoadingView.setVisibility(View.GONE);
                mDeviceList.setVisibility(View.VISIBLE);
                mDeviceList.setEnabled(true);
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        super.onConnectionFailed(connectionResult);
        // While mShouldResolve is set, the base class is handling the failure. Otherwise, if the
        // service is bound, the screen is refreshed from the service's own authentication state.
        if (!mShouldResolve && null != mAzureService) {
            try {
                updateLoginStatusUI(mAzureService.isAuthenticated());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The outcome arrives later through onSendMessageResult. A RemoteException is only printed.
     */
    private void sendMessage(TextTransferItem textTransferItem) {
        try {
            mAzureService.sendMessage(textTransferItem);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sign_in_button:
                // Setting mShouldResolve means onConnectionFailed skips its refresh branch during
                // this attempt.
                mSignInStarted = false;
                mLoadingView.setVisibility(View.VISIBLE);
                mLoginView.setVisibility(View.GONE);
                mShouldResolve = true;
                mGoogleApiClient.connect();
                break;
            case R.id.icon_refresh:
                queryDeviceList();
                break;
            default:
                break;
        }
    }

    /**
     * Shows loading and blocks back before the base class starts the sign-in.
     */
    @Override
    protected void login() {
        mSignInStarted = true;
        mLoadingView.setVisibility(View.VISIBLE);
        super.login();
    }

    @Override
    protected void updateLoginStatusUI(boolean isLogin) {
        // When this stored flag is true, the device list is shown even without a login.
        boolean deviceRegisterInterrupt = mPrefs.getBoolean(
                "com.teltario.zenlink.device.name.change", false);
        if (isLogin || deviceRegisterInterrupt) {
            mSignInStarted = false;
            mLoginView.setVisibility(View.GONE);
            mDeviceList.setVisibility(View.VISIBLE);
            try {
                // Uses the list already held by the service. A null list means none has been
                // fetched yet, so an asynchronous query is sent and its answer comes through
                // onQueryDeviceList.
                List<Registration> list = mAzureService.getDeviceList();
                if (null != list) {
                    updateDeviceList(list);
                } else {
                    queryDeviceList();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        } else {
            mLoginView.setVisibility(View.VISIBLE);
            mDeviceList.setVisibility(View.GONE);
            mRefreshView.setVisibility(View.GONE);
            if (mLoadingView.isShown()) {
                mLoadingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Without a connection, this only shows the message. With a connection but no bound service,
     * it does nothing. The refresh icon stays hidden until onQueryDeviceList shows it again.
     */
    private void queryDeviceList() {
        if (!Utils.hasActiveInternetConnection(this)) {
            mEmptyView.setText(R.string.no_internet);
            mEmptyView.setVisibility(View.VISIBLE);
            mDeviceList.setVisibility(View.GONE);
        } else {
            if (null != mAzureService) {
                Log.d(TAG, "queryDeviceList");
                mRefreshView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.GONE);
                mDeviceList.setVisibility(View.GONE);
                mLoadingView.setVisibility(View.VISIBLE);
                try {
                    mAzureService.queryDeviceList();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rebuilds the adapter from scratch. A null list leaves it empty and shows the "other devices"
     * message.
     */
    private void updateDeviceList(List<Registration> temp) {
        mDLAdapter.clear();

        if (null != temp) {
            // The count is taken before filtering. Example: with two registrations where
            // checkAvailableDevice rejects both, the adapter still holds "all", so the list is
            // shown with only that entry.
            if (temp.size() > 1) {
                mDLAdapter.add(new Registration(this, "all"));
            }
            for (Registration registration : temp) {
                Log.i(TAG, "device: \"" + registration.deviceName + "\", id: \""
                        + registration.deviceUniqueId + "\"");
                // if this device is available for receiving the new message
                String myDeviceId = mPrefs.getString("device_uuid", null);
                if (Utils.checkAvailableDevice(myDeviceId, registration)) {
                    mDLAdapter.add(registration);
                }
            }
        }

        if (mDLAdapter.isEmpty()) {
            mEmptyView.setText(R.string.msg_other_devices);
            mEmptyView.setVisibility(View.VISIBLE);
            mDeviceList.setVisibility(View.GONE);
        } else {
            mDeviceList.setVisibility(View.VISIBLE);
        }
        mDLAdapter.notifyDataSetChanged();
        // Re-enables the list that onItemClick disabled.
        mDeviceList.setEnabled(true);
    }

    /*
     * For tracking DAU: sends the share event at most once per day
     */
    public void sendDAUEventByShare() {
        // The last day on which the event was sent is stored under a fixed key. The event goes out
        // only when GoogleAnalyticsBase.getDate() returns a different string.
        SharedPreferences settings = getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String date = GoogleAnalyticsBase.getDate();
        String lastUsedDate = settings.getString("dau_text_transfer_share_text", ""); // Last
                                                                                     // used
                                                                                     // date
        Log.w(TAG, "Last used date is " + lastUsedDate + ", today is " + date);
        if (!date.equals(lastUsedDate)) {
            editor.putString("dau_text_transfer_share_text", date);
            // commit writes synchronously, so the date is saved before the event is sent.
            editor.commit();
            mAnalyticsBase.sendEvents(getApplicationContext(), TAG,
                    "Text transfer - share text",
                    "Daily Active User", null, null);
        }
    }
}
