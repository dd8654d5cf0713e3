/*
 * Runs the receiving side of a file transfer: a waiting screen until a sender connects, then the
 * list of incoming items with a cancel button. The service in mCCFManagerService (from the base
 * class) creates the group in startToTransfer and reports its state. Session and Wi-Fi AP events
 * arrive over EventBus and are turned into a display state on UIStateModel, which
 * updateStateInternal renders on the UI thread: 21 while receiving, 22 after the session ends,
 * anything else for waiting. Model observation and EventBus registration last only from onResume
 * to onPause. Leaving through the exit dialog or after an internal error tears down the group and
 * stops the service.
 */
package com.teltario.zenlink.receive;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.log4zenlink.ZenLogger;
import com.teltario.zenlink.GlobalVariable;
import com.teltario.zenlink.R;
import com.teltario.zenlink.ccf.AbstractServiceUsingActivity;
import com.teltario.zenlink.ccf.FileTransferService;
import com.teltario.zenlink.datastructure.CancelEvt;
import com.teltario.zenlink.datastructure.ConstantValue;
import com.teltario.zenlink.datastructure.ReceivingSessionEvt;
import com.teltario.zenlink.datastructure.WifiAPStateChangedEvt;
import com.teltario.zenlink.records.RecordFragment;
import com.teltario.zenlink.records.ShareItem;
import com.teltario.zenlink.utils.ExitDialogFragment;
import com.teltario.zenlink.utils.LayoutUtils;
import com.teltario.zenlink.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ReceiveActivity extends AbstractServiceUsingActivity
        implements View.OnClickListener, RecordFragment.OnRecordFragmentListener, ExitDialogFragment.ExitDialogActionListener, Observer {
    /**
     * Passed both as the dialog's own tag and as the fragment-manager tag, so the two must stay
     * the same value.
     */
    private static final String DIALOG_TAG_EXIT = "TAG_RECEIVE_ACTIVITY";

    /*
     * Data
     */
    private String mReceiveInfo;


    /*
     * Ui variables
     */
    private RemoteFileStore mRFS;
    private RelativeLayout mWaitingView;
    private LinearLayout mRecordListView;
    private TextView mReceiverNameView;
    private Button mBtnCancelAll;

    /**
     * A new map is built for each logged event rather than cleared and reused.
     */
    private HashMap<String, String> FlurryParams;

    private GlobalVariable mGlobalVariable;
    /**
     * Loaded from preferences in onCreate and written back in every onPause; nothing else in this
     * class changes it.
     */
    private boolean bDisableMobileNetworkAlert = false;        // disable alert
    /**
     * Only carried through saved instance state and restored in onCreate.
     */
    private boolean bDisableMobileNetworkAlertDismiss = false;
    /**
     * Lets startToTransfer create the group only once; survives recreation through the saved state
     * and is recomputed when resuming from background.
     */
    private boolean bIsStoreWifiAPConfig = false;  // true: the configuration is created. false; non-configuration is created.
    /**
     * Passed as the second argument to createGroup in startToTransfer.
     */
    private boolean bIsResumeFromBackground = false;

    /*
     * MVC
     * Controller:FileTransferService
     * Model:UIStateModel
     */
    private UIStateModel mModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive);

        mGlobalVariable = ((GlobalVariable) getApplicationContext());

        /*
         * Config Remote File Store
         */
        mRFS = new RemoteFileStore(this);
        // The same preferences file is written in onPause, so the keys read here must match the
        // keys written there.
        SharedPreferences settings = getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
        String preferSDCardPath = settings.getString("save.location", "/storage/emulated/0");
        boolean preferSDCard = settings.getBoolean("preferSDCard", false);

        // With no stored path, the preferred location falls back to "/storage/emulated/0".
        mRFS.initDirs(preferSDCard, preferSDCardPath);

        /*
         * Config ZenLogger
         */
        ZenLogger.initLogger(mGlobalVariable.getLogFolderPath(),
                "Log");
        ZenLogger.disableLog();
        ZenLogger.appendLog("ReceiveActivity", "onCreate");

        // Portrait is locked only when LayoutUtils.getMode returns 1002; any other value leaves
        // orientation to the system.
        if (LayoutUtils.getMode(getApplicationContext()) == 1002) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        bDisableMobileNetworkAlert = settings.getBoolean("ShowDisableMobileNetworkAlert", false);

        init();

        // A fresh model is created first and is replaced when a saved state exists.
        mModel = new UIStateModel();
        /*
         * Restore data
         */
        if (savedInstanceState != null) {
            /*
             * Restore from savedInstanceState
             */
            bDisableMobileNetworkAlertDismiss = savedInstanceState.getBoolean("save.data.Alert.Dismiss", false);
            mReceiveInfo = savedInstanceState.getString("save.data.receive.info", "receive file");
            // The model is restored from the parcel under the same key that onSaveInstanceState
            // writes.
            mModel = (UIStateModel) savedInstanceState.getParcelable("save.data.uimodel");
            // The observer is not attached until onResume, so the restored state has to be drawn
            // directly here.
            updateStateInternal(mModel);
            // Restoring this flag keeps a recreated activity from creating the group a second
            // time.
            bIsStoreWifiAPConfig = savedInstanceState.getBoolean("save.data.wifiap.config", false);
        } else {
            // While receiver is in foreground, enable the inspire asus observer to observe
            // receiving states.
            mGlobalVariable.enableInspireAsusObserver(true, this);
        }

        /*
         * Flurry, view page
         */
        mGlobalVariable.logFlurryEvent(String.format("ReceiveActivity - %s",
                "View receive page"));

        // The flag is set last, after the UI and the model have been prepared.
        mAllowNetwork = true;
    }

    @Override
    protected void onResume() {
        ZenLogger.appendLog("ReceiveActivity", "onResume");
        // This is read before super.onResume(), so startToTransfer sees the value for this resume.
        bIsResumeFromBackground = mGlobalVariable.bWasInBackground;
        // Returning from background while the service is still receiving means the group already
        // exists. In any other state the flag is cleared so startToTransfer creates the group
        // again.
        if (bIsResumeFromBackground) {
            if (mCCFManagerService != null
                    && mCCFManagerService.ServiceState() == FileTransferService.CCFManagerServiceState.SERVICE_RECEIVER_RECEIVING) {
                bIsStoreWifiAPConfig = true;
            } else {
                bIsStoreWifiAPConfig = false;
            }
        }
        super.onResume();
        // Adding the observer here and removing it in onPause limits UI updates to when the
        // activity is in the foreground.
        mModel.addObserver(this);

        // Registering here is paired with the unregister in onPause, so the @Subscribe handlers
        // only run while the activity is resumed.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStart() {

        ZenLogger.appendLog("ReceiveActivity", "onStart");

        super.onStart();

        // The service is started on every onStart; it is stopped only when the activity is
        // finishing or after an internal session error.
        doStartService();
    }

    @Override
    public void onPause() {

        ZenLogger.appendLog("ReceiveActivity", "onPause");

        SharedPreferences settings = getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // commit() writes the preference synchronously before the activity pauses.
        editor.putBoolean("ShowDisableMobileNetworkAlert", bDisableMobileNetworkAlert);
        editor.commit();

        /*
         * When receiver is finished and exit, it will disable the inspire asus observer
         * and tear down the service.
         */

        if (this.isFinishing() == true) {

            // Stop to observe inspire asus observer.
            mGlobalVariable.enableInspireAsusObserver(false, this);


            // This teardown is reached whenever the activity finishes, for example after
            // onDialogConfirmed or a SESSION_INTERNAL_ERROR event calls finish().
            if (mCCFManagerService != null) {
                mCCFManagerService.disconnect();
                // true is passed when finishing, while the background case below passes false.
                mCCFManagerService.destroyGroup(true);

                doStopService();
            }
        }

        /*
         * Pause by background and we will destroy p2p connection
         * if receiver is not receiving.
         */
        if (mGlobalVariable.bWasInBackground == true) {

            // An active receive is left running in the background; in every other service state
            // the connection and group are dropped. onResume then clears bIsStoreWifiAPConfig so
            // that startToTransfer can rebuild the group.
            if (mCCFManagerService != null
                    && mCCFManagerService.ServiceState() != FileTransferService.CCFManagerServiceState.SERVICE_RECEIVER_RECEIVING) {
                // Disallow service run in background
                mCCFManagerService.disconnect();
                mCCFManagerService.destroyGroup(false);
            }
        }

        // Unregistering before super.onPause() means no events are handled once the activity has
        // started pausing.
        EventBus.getDefault().unregister(this);
        mModel.deleteObserver(this);

        super.onPause();
    }

    @Override
    protected void onStop() {
        ZenLogger.appendLog("ReceiveActivity", "onStop");

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        ZenLogger.appendLog("ReceiveActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Every key written here except "save.data.recreate" is read back in onCreate.
        outState.putBoolean("save.data.recreate", true);
        outState.putBoolean("save.data.Alert.Dismiss", bDisableMobileNetworkAlertDismiss);
        outState.putString("save.data.receive.info", mReceiveInfo);
        outState.putParcelable("save.data.uimodel", mModel);
        outState.putBoolean("save.data.wifiap.config", bIsStoreWifiAPConfig);
    }

/*
 * Ui implement
 */
    private void init() {
        TextView textViewColorful = (TextView) findViewById(R.id.code_colorful);
        // The coloured strip covers the status bar plus the action bar. For example, 72 + 168 px
        // gives a 240 px tall view.
        int statusH = Utils.getStatusBarHeight(this);
        int actionbarH = Utils.getActionBarHeight(this);
        textViewColorful.setHeight(statusH + actionbarH);

        // setBackground exists only from JELLY_BEAN on, so older versions use the deprecated
        // setter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            textViewColorful.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } else {
            textViewColorful.setBackground(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        // Hide any UI that's not really needed for the moment...
        ((TextView) findViewById(R.id.receive_empty_view)).setVisibility(View.GONE);

        mWaitingView = (RelativeLayout) findViewById(R.id.waiting_device_view);
        mRecordListView = (LinearLayout) findViewById(R.id.record_fragment_container);

        mReceiverNameView = (TextView) findViewById(R.id.receiver_name);
        // The check counts the bytes of the default encoding, not characters. For example, a name
        // of 20 bytes shows only its first 6 characters.
        if (Utils.getCurrentDeviceName(this).getBytes().length > 18) {
            mReceiverNameView.setText("" + Utils.getCurrentDeviceName(this).substring(0, 6));
        } else {
            mReceiverNameView.setText("" + Utils.getCurrentDeviceName(this));
        }

        // Set click listener to button.
        mBtnCancelAll = (Button) findViewById(R.id.button_cancel);
        // The activity itself handles the click in onClick.
        mBtnCancelAll.setOnClickListener(this);
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        /*
         * When the back button clicked, showing a dialog to alarm that
         * the task will be broken while file was not receiving successfully.
         */

        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // The back key is consumed so it never closes the activity directly; closing only
            // happens through onDialogConfirmed.
            fnShowExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancel:
                // The button is disabled before cancelling so repeated taps cannot issue a second
                // CancelReceiving. updateStateInternal enables it again for state 21.
                mBtnCancelAll.setEnabled(false); //Disable Cancel button to avoid redundant exception
                /*
                 * cancel file receiving through CCFManager
                 */
                FlurryParams = new HashMap<String, String>();
                FlurryParams.put("id", "btn_cancelall");
                mGlobalVariable.logFlurryEvent(String.format("ReceiveActivity - %s",
                                "Click btn"),
                        FlurryParams);
                // Without a bound service the click is logged but nothing is cancelled.
                if (mCCFManagerService != null) {
                    mCCFManagerService.CancelReceiving();
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                FlurryParams = new HashMap<String, String>();
                FlurryParams.put("id", "home");
                mGlobalVariable.logFlurryEvent(String.format("ReceiveActivity - %s",
                                "Click btn"),
                        FlurryParams);

                // Home first pops fragments off the back stack; the exit dialog appears only when
                // the stack is empty.
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                } else {
                    fnShowExitDialog();
                }

                // Only home is reported as handled; any other item returns false.
                ret = true;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Show an exit dialog to alert users for canceling all receiving tasks.
     */
    public void fnShowExitDialog() {
        // No dialog is shown once the activity is already finishing, for example after a confirmed
        // exit.
        if (!isFinishing()) {
            ExitDialogFragment exitDialog = ExitDialogFragment.newInstance(ReceiveActivity.DIALOG_TAG_EXIT,
                    getResources().getString(R.string.app_name),
                    getResources().getString(R.string.alert_exit_middle_of_receiving));
            exitDialog.show(getFragmentManager(), ReceiveActivity.DIALOG_TAG_EXIT);
        }
    }

    /**
     * The tag is ignored because this activity shows only one dialog.
     */
    @Override
    public void onDialogConfirmed(String tag) {
        FlurryParams = new HashMap<String, String>();
        FlurryParams.put("Confirmed", "true");
        mGlobalVariable.logFlurryEvent(String.format("ReceiveActivity - %s",
                        "Show exit dialog"),
                FlurryParams);
        mGlobalVariable.logFlurryEvent(String.format("ReceiveActivity - %s",
                "Cancel receiving"));
        // finish() makes onPause see isFinishing(), which disables the observer, disconnects,
        // destroys the group and stops the service.
        finish();
    }

    @Override
    public void onDialogDenied(String tag) {
        FlurryParams = new HashMap<String, String>();
        FlurryParams.put("Confirmed", "false");
        mGlobalVariable.logFlurryEvent(String.format("ReceiveActivity - %s",
                        "Show exit dialog"),
                FlurryParams);
    }

    //Use to update the Ui when model changed
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void updateStateInternal(UIStateModel mModel) {


        // This receives the parameter, which shadows the field of the same name. States 21 and 22
        // differ only in the cancel button being enabled and in 22 hiding the overflow image. All
        // other values show the waiting screen.
        switch (mModel.mDisplayState) {
            case 21:
                mWaitingView.setVisibility(View.GONE);

                // The sender ID is kept in mReceiveInfo so it is saved with the instance state and
                // used in the "receiving from" title.
                mReceiveInfo = mModel.mRemoteID;

                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.show();
                    actionBar.setTitle(
                            String.format(getString(R.string.receiving_from),
                                    mReceiveInfo));
                    actionBar.setIcon(android.R.color.transparent);
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }

                RelativeLayout mColorBgLayout = (RelativeLayout) findViewById(R.id.color_bg_layout);
                if (mColorBgLayout != null) {
                    mColorBgLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }
                mBtnCancelAll.setVisibility(View.VISIBLE);
                // Re-enables the button after onClick disabled it.
                mBtnCancelAll.setEnabled(true);

                mRecordListView.setBackgroundColor(Color.WHITE);
                mRecordListView.setVisibility(View.VISIBLE);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    //noinspection deprecation
                    findViewById(R.id.color_bg_layout).setBackgroundDrawable(null);
                } else {
                    findViewById(R.id.color_bg_layout).setBackground(null);
                }

                TextView bottomMask = (TextView) findViewById(R.id.bottom_mask);
                if (bottomMask != null) {
                    bottomMask.setVisibility(View.VISIBLE);
                }

                break;

            case 22:
                mWaitingView.setVisibility(View.GONE);

                mReceiveInfo = mModel.mRemoteID;

                ActionBar actionBarStart = getSupportActionBar();
                if (actionBarStart != null) {
                    actionBarStart.show();
                    actionBarStart.setTitle(String.format(getString(R.string.receiving_from),
                            mReceiveInfo));
                    actionBarStart.setIcon(android.R.color.transparent);
                    actionBarStart.setDisplayHomeAsUpEnabled(true);
                }

                ImageView mImgView = (ImageView) findViewById(R.id.mark_ellipes_vert_imgView);
                if (mImgView != null) {
                    mImgView.setVisibility(View.GONE);
                }

                RelativeLayout mColorBgLayout2 = (RelativeLayout) findViewById(R.id.color_bg_layout);
                if (mColorBgLayout2 != null) {
                    mColorBgLayout2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }
                mBtnCancelAll.setVisibility(View.VISIBLE);
                // The session has ended, so the cancel button stays visible but cannot be pressed.
                mBtnCancelAll.setEnabled(false);

                mRecordListView.setBackgroundColor(Color.WHITE);
                mRecordListView.setVisibility(View.VISIBLE);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    //noinspection deprecation
                    findViewById(R.id.color_bg_layout).setBackgroundDrawable(null);
                } else {
                    findViewById(R.id.color_bg_layout).setBackground(null);
                }

                TextView bottomMaskStart = (TextView) findViewById(R.id.bottom_mask);
                if (bottomMaskStart != null) {
                    bottomMaskStart.setVisibility(View.VISIBLE);
                }

                mReceiveInfo = mModel.mRemoteID;

                break;
            default:
                /*
                 * Show the network hint while waiting for a sender
                 */
                if (GlobalVariable.MODE_LAN == ((GlobalVariable) getApplicationContext()).getMode()) {
                    WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
                    WifiInfo wifiInfo = wm.getConnectionInfo();
                    if (wifiInfo != null) {
                        try {
                            if (!Utils.isShareLinkSSID(wifiInfo.getSSID())) {
                                String mCurrentNetworkSSID = wifiInfo.getSSID();
                                TextView atvDownload = (TextView) findViewById(R.id.atvDownload);
                                if (atvDownload != null) {
                                    String aWarning = "";
                                    // The force-LAN notice is placed before the network text. For
                                    // example, both strings are joined when the flag is set and a
                                    // network is connected.
                                    if (mGlobalVariable.mNeedShowForceToLanMode == true) {
                                        aWarning = getResources().getString(R.string.receive_hint_force_lan);
                                    }
                                    // An SSID equal to "0x" or a network ID of -1 is treated as no
                                    // network, so the no-network text is used instead of the SSID.
                                    if (mCurrentNetworkSSID.compareTo("0x") == 0 || wifiInfo.getNetworkId() == -1) {
                                        aWarning = aWarning + getResources().getString(R.string.receive_hint_no_network);
                                    } else {
                                        aWarning = aWarning + getResources().getString(R.string.receive_hint_current_network, mCurrentNetworkSSID);
                                    }
                                    atvDownload.setText(aWarning);
                                }
                            }
                        } catch (Throwable ex) {
                            ;
                        }
                    }
                } else if (GlobalVariable.MODE_ANDROID == ((GlobalVariable) getApplicationContext()).getMode()) {
                    // In MODE_ANDROID the hint is fixed text about the hotspot, centred.
                    TextView atvDownload = (TextView) findViewById(R.id.atvDownload);
                    if (atvDownload != null) {
                        atvDownload.setText(getResources().getString(R.string.receive_hint_hotspot));
                        atvDownload.setGravity(Gravity.CENTER);
                    }
                }


                ActionBar mActionBar = getSupportActionBar();
                if (mActionBar != null) {
                    mActionBar.show();
                    // Title and up arrow are set explicitly because states 21 and 22 may have
                    // changed the action bar.
                    mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
                    mActionBar.setTitle(getString(R.string.receive_title));
                    mActionBar.setIcon(android.R.color.transparent);
                    mActionBar.setDisplayHomeAsUpEnabled(true);
                } else {
                    Log.w("ReceiveActivity", "can't get action bar");
                }

                ((TextView) findViewById(R.id.receive_empty_view)).setVisibility(View.GONE);
                // The waiting view is shown, and the record list, cancel button and bottom mask
                // are hidden, undoing what states 21 and 22 set.
                mWaitingView.setVisibility(View.VISIBLE);
                mRecordListView.setVisibility(View.GONE);
                mBtnCancelAll.setVisibility(View.GONE);

                TextView bottomMaskwait = (TextView) findViewById(R.id.bottom_mask);
                if (bottomMaskwait != null) {
                    bottomMaskwait.setVisibility(View.GONE);
                }

                break;
        }

    }

    @Override
    public void update(Observable observable, Object data) {

        // Only model objects are handled; notifications with any other data are ignored.
        if (data instanceof UIStateModel)
        {
            final UIStateModel mModel = (UIStateModel) data;
            // Observable may notify from a non-UI thread, so the view changes are posted to the UI
            // thread.
            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  updateStateInternal(mModel);
                              }
                          }
            );
        }

    }

    @Override
    protected void startToTransfer() {

        // Nothing is done while the app is in the background. The group is created later, when
        // onResume clears the flag and this runs again.
        Log.w("ReceiveActivity", "WifiConfiguration:onStcLibPrepared");
        if (mGlobalVariable.bWasInBackground) {
            Log.d("ReceiveActivity", "ReceiveActivity, libprepared after user tried to go to background");
        } else if (null != mCCFManagerService) {
            // The flag is set before the group is created, so a second call does not create
            // another group.
            if (!bIsStoreWifiAPConfig) {
                bIsStoreWifiAPConfig = true;

                /*
                 *  Based on the current mode(LAN or WifiDirect), create the Pure PC group
                 *  or the WiFiDirect FileTransferGroup.
                 */
                if (GlobalVariable.MODE_LAN == ((GlobalVariable) getApplicationContext()).getMode()) {
                    mCCFManagerService.createGroupPC(Utils.getCurrentDeviceName(this));
                } else {
                    mCCFManagerService.createGroup(Utils.getCurrentDeviceName(this), bIsResumeFromBackground);
                }
            }

            // Sync the UI state with the service state.
            if (FileTransferService.CCFManagerServiceState.SERVICE_RECEIVER_RECEIVING == mCCFManagerService.ServiceState()) {
                mModel.mRemoteID = mCCFManagerService.getRemoteID();
                mModel.setDisplayState(21);
            } else if (FileTransferService.CCFManagerServiceState.SERVICE_RECEIVER_FINISH == mCCFManagerService.ServiceState()) {
                mModel.mRemoteID = mCCFManagerService.getRemoteID();
                mModel.setDisplayState(22);
            } else {
                mModel.setDisplayState(20);
            }
        }
    }

    @Override
    public ArrayList<ShareItem> getRecords() {
        // Returns null while no service is bound, so callers must handle null.
        return mCCFManagerService != null ? mCCFManagerService.getCurrentReceivingList() : null;
    }

    /*
     * Cancels the receiving task for the specified file.
     */
    @Subscribe
    public void onEvent(CancelEvt aEvt) {
        // Only the single file with this UniqueID is rejected; CancelReceiving in onClick cancels
        // them all.
        if (mCCFManagerService != null) {
            mCCFManagerService.rejectReceiving(aEvt.UniqueID);
        }
    }

    @Subscribe
    public void onEvent(ReceivingSessionEvt sessionEvt) {
        if (ReceivingSessionEvt.ReceivingSessionState.SESSION_START == sessionEvt.mSessionState) {
            Log.d("ReceivingSessionEvt", "SESSION_START");
            // The sender ID is set before the state changes, so observers render the title with
            // it.
            mModel.mRemoteID = sessionEvt.mReceivingFrom;
            mModel.setDisplayState(21);
        } else if (ReceivingSessionEvt.ReceivingSessionState.SESSION_END == sessionEvt.mSessionState) {
            Log.d("ReceivingSessionEvt", "SESSION_END");
            // The remote ID is not updated here, so the title keeps the sender recorded at session
            // start.
            mModel.setDisplayState(22);
        } else if (ReceivingSessionEvt.ReceivingSessionState.SESSION_INTERNAL_ERROR == sessionEvt.mSessionState) {
            // Stop to observe inspire asus observer and tear down the service.
            mGlobalVariable.enableInspireAsusObserver(false, this);
            if (mCCFManagerService != null) {
                mCCFManagerService.disconnect();
                mCCFManagerService.destroyGroup(true);
                doStopService();
            }
            finish();
        }
    }

    @Subscribe
    public void onEvent(WifiAPStateChangedEvt APEvt) {
        // A disabled access point is rebuilt only while the activity is not finishing and the
        // service is bound.
        if (APEvt.mWifiAPState == ConstantValue.AP_STATE_DISABLED &&
                isFinishing() == false &&
                mCCFManagerService != null) {
            /*
             *  Based on the current mode(LAN or WifiDirect), create the Pure PC group
             *  or the WiFiDirect FileTransferGroup.
             */
            if (GlobalVariable.MODE_LAN == ((GlobalVariable) getApplicationContext()).getMode()) {
                mCCFManagerService.createGroupPC(Utils.getCurrentDeviceName(this));
            } else {
                // Unlike startToTransfer, this always passes true as the second createGroup
                // argument.
                mCCFManagerService.createGroup(Utils.getCurrentDeviceName(this), true);
            }
        }
    }
}
