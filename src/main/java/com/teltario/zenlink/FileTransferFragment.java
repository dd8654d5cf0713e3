/*
 * Runs the file-transfer screen: a one-page pager holding send and receive buttons, a pincode
 * panel for receiving from a PC, a progress view with pulsing shadows, and a history list filled
 * by a cursor loader over HistoryDB. WebRtcService is bound in onResume when the activity intent
 * action starts with the sendfile prefix, or in receiveFileWithPincode once a code of six or more
 * characters is given. The connection callback then either calls receive(mRoomId) or restores the
 * sending view. Service callbacks are posted to the UI thread to update progress, file details and
 * error dialogs. mIsBound and mWebRtcService are shared by binding, onPause and onSendFileFinish,
 * and onSendFileFinish resets the intent action so the next resume does not bind again.
 */
package com.teltario.zenlink;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.zenlink.datastructure.ConstantValue;
import com.teltario.zenlink.datastructure.SendingItem;
import com.teltario.zenlink.ga.GoogleAnalyticsBase;
import com.teltario.zenlink.history.FileHistoryCardStyleAdapter;
import com.teltario.zenlink.history.HistoryDB;
import com.teltario.zenlink.history.ShareLinkAbstractCursorLoader;
import com.teltario.zenlink.history.ShareLinkCursorAdapter;
import com.teltario.zenlink.multicustompicker.PickerActivity;
import com.teltario.zenlink.receive.ReceiveActivity;
import com.teltario.zenlink.utils.PermissionUtils;
import com.teltario.zenlink.utils.SafOperationUtility;
import com.teltario.zenlink.utils.Utils;
import com.teltario.zenlink.utils.WifiConfigurationUtils;
import com.teltario.zenlink.utils.YesNoDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as loader callback for history, text watcher for the pincode field, click listener for
 * every button, listener for WebRtcService and callback target of the history card adapter. The
 * host must implement OnUpdateMainUIActionListener (checked in onAttach) and be a
 * ShareLinkActivity (cast in onActivityCreated).
 */
public class FileTransferFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, TextWatcher, View.OnClickListener,
        WebRtcService.RTCListener,
        FileHistoryCardStyleAdapter.AdapterInterface {

    // WebRtcService
    private WebRtcService mWebRtcService = null;
    /**
     * True once a bind is recorded: from bindService's result in onResume, or in
     * onServiceConnected. Cleared by onPause, onSendFileFinish and onServiceDisconnected, and used
     * to decide whether unbindService may be called.
     */
    private boolean mIsBound = false;
    /**
     * Picks the branch in onServiceConnected (restore sending view, or call receive) and the
     * direction of startTransferAnim. Set true by the sendfile branch of onResume and false before
     * a receive bind.
     */
    private boolean mIsSendFile = false;
    /**
     * Pincode handed to WebRtcService.receive; set by receiveFileWithPincode, and by
     * onActivityResult before it calls that method.
     */
    private String mRoomId;
    private Context mContext;
    private GoogleAnalyticsBase mAnalyticsBase;

    /**
     * Pages of the pager; only the inflated file_transfer_layout is added. The pager adapter holds
     * this same list, so its destroy empties it too.
     */
    private ArrayList<View> mViews;
    private FileTransferPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private View mContentView;
    private ProgressBar mProgress;
    private TextView mFileName;
    private TextView mFilePath;
    private ImageView mFileIcon;
    private ImageView mCancelButton;
    private EditText mP2pPinCode;
    private ProgressBar mP2pProgressBar;
    private ImageView mShadow, mShadow2, mShadow3;
    private ImageView mShadowIcon;
    private LinearLayout mP2pReceiveView, mTransferActionView,
    mTransferProgressView;
    private RelativeLayout mP2pSend, mP2pReceive;
    private ImageView mP2pReceiveButton, mP2pReceiveCancel;
    private ImageView mP2pQrCodeButton;
    private RelativeLayout mSendButton;
    private RelativeLayout mReceiveButton;

    private LinearLayout mProgressView;
    /**
     * Assigned in onActivityCreated; the resume, click, finish and service callbacks that use it
     * rely on that having run first.
     */
    private ShareLinkActivity mActivity;
    private OnUpdateMainUIActionListener mCallback;

    private ListView mListView;
    private ShareLinkCursorAdapter mListItemAdapter = null;
    /**
     * Created with a null cursor in onCreate; onLoadFinished and onLoaderReset swap its cursor.
     */
    private FileHistoryCardStyleAdapter mCardListAdapter = null;
    private TextView mTextViewNoHistorys;

    private SharedPreferences mPrefs;
    private TextView mReceiveBtnMobile;
    private TextView mReceiveBtnPc;
    /**
     * Created in onCreate, closed and set to null in onStop, and created again in onStart. Each
     * loader created by onCreateLoader keeps the instance current at that time.
     */
    private HistoryDB mHistoryDB;
    /**
     * Built once on first need and reused; later taps only show it again.
     */
    private AlertDialog mWriteSettingsDialog;
    /**
     * True while the PC pincode panel is open. onSendFileFinish reads it to decide whether the
     * panel must be collapsed.
     */
    public boolean isShowingReceiveEditText = false;

    /**
     * Keeps the context for later use and casts it to the UI callback interface. A host that does
     * not implement the interface fails here with a ClassCastException naming the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        try {
            mCallback = (OnUpdateMainUIActionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnUpdateMainActionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same preference file the DAU methods read. onResume writes initial_fragment into it.
        mPrefs = mContext.getApplicationContext().getSharedPreferences("ZenLinkPrefsFile",
                Context.MODE_PRIVATE);
        mHistoryDB = new HistoryDB(mContext);
        mCardListAdapter = new FileHistoryCardStyleAdapter(mContext, null, true,
                this);
        // Must exist before the next line, because sendDAUEvent reports through
        // mAnalyticsBase.sendEvents when the stored date differs from today.
        mAnalyticsBase = new GoogleAnalyticsBase(new Handler(), mContext);
        sendDAUEvent(mContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContentView = inflater
                .inflate(R.layout.fragment_first, container, false);
        // mContentView is assigned first because initContentView finds the pager and the progress
        // view inside it.
        initContentView();
        return mContentView;
    }

    /**
     * Inflates the single page, keeps the views the other methods toggle, and wires click and text
     * listeners. It then places the page in the pager found in mContentView.
     */
    @SuppressLint("InflateParams")
    private void initContentView() {
        mViews = new ArrayList<>();
        View rootView1 = LayoutInflater.from(mContext).inflate(
                R.layout.file_transfer_layout, null, false);

        mSendButton = (RelativeLayout) rootView1.findViewById(R.id.select_button_container);
        mSendButton.setOnClickListener(this);
        mReceiveButton = (RelativeLayout) rootView1
                .findViewById(R.id.receive_button_container);
        Log.w("FileTransferFragment", "mReceiveButton = " + mReceiveButton);
        mReceiveButton.setOnClickListener(this);
        mTransferActionView = (LinearLayout) rootView1.findViewById(R.id.transfer_action_view);
        mP2pSend = (RelativeLayout) rootView1.findViewById(R.id.p2p_send);
        mP2pReceive = (RelativeLayout) rootView1.findViewById(R.id.p2p_receive);
        mReceiveBtnMobile = (TextView) rootView1.findViewById(R.id.receive_btn_mobile);
        mReceiveBtnPc = (TextView) rootView1.findViewById(R.id.receive_btn_pc);
        mReceiveBtnPc.setOnClickListener(this);
        mP2pReceiveView = (LinearLayout) rootView1.findViewById(R.id.p2p_receive_view);
        mP2pPinCode = (EditText) rootView1.findViewById(R.id.p2p_pincode);
        mP2pPinCode.addTextChangedListener(this);
        mP2pReceiveButton = (ImageView) rootView1.findViewById(R.id.p2p_receive_button);
        mP2pReceiveButton.setOnClickListener(this);
        mP2pReceiveCancel = (ImageView) rootView1.findViewById(R.id.p2p_receive_cancel);
        mP2pReceiveCancel.setOnClickListener(this);
        mP2pQrCodeButton = (ImageView) rootView1.findViewById(R.id.p2p_qrcode_button);
        mP2pProgressBar = (ProgressBar) rootView1.findViewById(R.id.p2p_progress_bar);
        mTransferProgressView = (LinearLayout) rootView1.findViewById(R.id.transfer_progress_view);
        mShadow = (ImageView) rootView1.findViewById(R.id.shadow);
        mShadow2 = (ImageView) rootView1.findViewById(R.id.shadow2);
        mShadow3 = (ImageView) rootView1.findViewById(R.id.shadow3);
        mShadowIcon = (ImageView) rootView1.findViewById(R.id.shadow_icon);
        mFileIcon = (ImageView) rootView1.findViewById(R.id.file_icon);
        mFileName = (TextView) rootView1.findViewById(R.id.file_name);
        mFilePath = (TextView) rootView1.findViewById(R.id.file_path);
        mProgress = (ProgressBar) rootView1.findViewById(R.id.transfer_progress_bar);
        mCancelButton = (ImageView) rootView1.findViewById(R.id.p2p_cancel_button);
        mCancelButton.setOnClickListener(this);
        // The history and PC-send buttons are not kept in fields; they only need their click
        // listener.
        rootView1.findViewById(R.id.historyBtn).setOnClickListener(this);
        rootView1.findViewById(R.id.send_btn_pc).setOnClickListener(this);
        mViews.add(rootView1);
        mListView = (ListView) rootView1
                .findViewById(R.id.history_transfer_list);

        // The empty header and footer are added before setAdapter at 192, which older ListView
        // versions require.
        mListView.addHeaderView(new View(mContext));
        mListView.addFooterView(new View(mContext));

        mTextViewNoHistorys = (TextView) rootView1
                .findViewById(R.id.history_transfer_empty);
        // The adapter starts without a cursor; rows appear once loader 0 delivers one.
        mListView.setAdapter(mCardListAdapter);

        mSectionsPagerAdapter = new FileTransferPagerAdapter(mViews);
        // The pager and mProgressView come from fragment_first, not from the inflated page.
        mViewPager = (ViewPager) mContentView.findViewById(R.id.file_transfer_container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setCurrentItem(1);
        mProgressView = (LinearLayout) mContentView.findViewById(R.id.progress);
    }

    /**
     * From here on mActivity is usable. The host is asked to hide the action bar and show tabs,
     * and loader 0 starts reading history through onCreateLoader.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = (ShareLinkActivity) getActivity();
        mCallback.displayActionBar(false);
        mCallback.displayTab(true);
        getLoaderManager().initLoader(0, null, this); // load history db
    }

    /**
     * Recreates the database closed by the previous onStop before onResume restarts the loader, so
     * the new loader gets an open instance.
     */
    @Override
    public void onStart() {
        if (mHistoryDB == null) {
            mHistoryDB = new HistoryDB(mContext);
        }
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.w("FileTransferFragment", "onResume");
        super.onResume();
        // commit writes synchronously, so the stored start fragment is updated before the rest of
        // resume runs.
        mPrefs.edit().putString("initial_fragment", "tag_file_transfer").commit();
        mViewPager.setCurrentItem(1);

        if (mActivity.getActionBar() != null) {// Hide Action Bar Title
            mActivity.getActionBar().setTitle("");
        }

        // The page-level progress panel is hidden on every resume.
        mProgressView.setVisibility(View.GONE);

        Intent i = mActivity.getIntent();
        if (i == null || i.getAction() == null) {
            Log.e("FileTransferFragment", (i == null ? "intent" : "action") + " was null");
        } else if (i.getAction().startsWith("com.teltario.sharelink.sendfile")) {
            Log.w("FileTransferFragment",
                    "Send file now change to FileTransfer Fragment, "
                            + "receive action ACTION_REMOTE_SEND_FILE");
            // Set before binding so onServiceConnected takes the sending branch.
            mIsSendFile = true;
            // Binding starts only when no service is held. mIsBound is set with the bind, so a
            // pause before the connection still unbinds and the next resume binds again.
            if (mWebRtcService == null) {
                final Intent bindService = new Intent(mActivity,
                        WebRtcService.class);
                mIsBound = mActivity.bindService(bindService, mServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
            Log.e("FileTransferFragment", "mTransferProgressView is now " + mTransferProgressView.getVisibility());
            // The progress view is shown at zero right away; the bar advances only when
            // onConnectionStatusUpdate reports state 6.
            mTransferActionView.setVisibility(View.GONE);
            mTransferProgressView.setVisibility(View.VISIBLE);
            mProgress.setProgress(0);
            startTransferAnim(mIsSendFile);
        }
        // Reloads history on every resume, picking up the database reopened in onStart.
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Loops the outer shadows every 1200 ms with no end. When sending, shadow3 fades from 0.3 to 0
     * and shadow2 from 0.6 to 0. When receiving, they fade in from 0 to the same values. Each call
     * swaps the icon and backgrounds and starts two new animators.
     */
    private void startTransferAnim(boolean isSend) {
        int duration = 1200;
        Log.w("FileTransferFragment", "animation start, isSend= " + isSend);
        // Gives the shadows their resting alpha before the animators take over from their first
        // value.
        mShadow2.setAlpha(0.6f);
        mShadow3.setAlpha(0.3f);
        ObjectAnimator animAlpha;
        ObjectAnimator animAlpha2;
        if (isSend) {
            mShadowIcon.setImageResource(R.drawable.file_send_icon);
            mShadow.setBackgroundResource(R.drawable.icon_shadow);
            mShadow2.setBackgroundResource(R.drawable.icon_shadow2);
            mShadow3.setBackgroundResource(R.drawable.icon_shadow3);

            animAlpha = ObjectAnimator.ofFloat(mShadow3, "alpha", 0.3f, 0.0f);
            animAlpha2 = ObjectAnimator.ofFloat(mShadow2, "alpha", 0.6f, 0.0f);
        } else {
            mShadowIcon.setImageResource(R.drawable.file_receive_icon);
            mShadow.setBackgroundResource(R.drawable.icon_shadow_r);
            mShadow2.setBackgroundResource(R.drawable.icon_shadow2_r);
            mShadow3.setBackgroundResource(R.drawable.icon_shadow3_r);

            animAlpha = ObjectAnimator.ofFloat(mShadow3, "alpha", 0f, 0.3f);
            animAlpha2 = ObjectAnimator.ofFloat(mShadow2, "alpha", 0f, 0.6f);
        }

        // Animation.INFINITE equals ValueAnimator.INFINITE (-1), so the fade restarts without end.
        animAlpha.setRepeatCount(Animation.INFINITE);
        animAlpha.setDuration(duration);
        AnimatorSet shadow3Fade = new AnimatorSet();
        shadow3Fade.play(animAlpha);
        shadow3Fade.start();

        animAlpha2.setRepeatCount(Animation.INFINITE);
        animAlpha2.setDuration(duration);
        AnimatorSet shadow2Fade = new AnimatorSet();
        shadow2Fade.play(animAlpha2);
        shadow2Fade.start();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. Ids with no case fall to default and do nothing.
        switch (v.getId()) {

            case R.id.select_button_container:
                // Counts the daily send event, then sets the application flag
                // mSenderTurnOffHotspot before either branch below.
                sendDAUEventBySend(mContext);
                ((GlobalVariable) mContext.getApplicationContext()).mSenderTurnOffHotspot = true;

                WifiManager wifiManager = (WifiManager) mContext.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);

                // With the hotspot on, only a tip dialog is shown, and the picker is not opened.
                // The SSID fills both placeholders of the message.
                if (WifiConfigurationUtils.getWifiApEnabled(wifiManager)) {
                    WifiConfiguration wifiConfiguration = WifiConfigurationUtils
                            .getWifiConfiguration(wifiManager);
                    String strSSID = WifiConfigurationUtils
                            .getSSIDfromConfig(wifiConfiguration);
                    YesNoDialogFragment changeStorageDialog = YesNoDialogFragment
                            .newInstance("TAG_HOTSPOT_TIP",
                                    R.layout.dialog_yes_no_title_spinner,
                                    getResources().getString(R.string.dialog_hotspot_tip_title),
                                    getResources()
                                            .getString(R.string.dialog_hotspot_tip_content, strSSID, strSSID));
                    // The dialog is skipped while the activity is finishing, since a fragment
                    // transaction then may fail.
                    if (!mActivity.isFinishing())
                        changeStorageDialog.show(getFragmentManager(),
                                "TAG_HOTSPOT_TIP");
                } else {
                    Intent nearByIntent = new Intent();
                    nearByIntent.setClassName(mContext.getPackageName(), PickerActivity.class.getName());
                    // Method 1 opens the picker for the nearby-device path. The PC path at 364
                    // passes 0.
                    nearByIntent.putExtra("extra_file_transfer_method", 1);
                    startActivity(nearByIntent);
                }
                break;

            case R.id.receive_button_container:   // receive btn click,start receive activity
                sendDAUEventByReceive(mContext);
                SafOperationUtility utility = SafOperationUtility.getInstance(mContext);
                // Without storage permission, no receive screen opens and the host shows the
                // storage location dialog instead.
                if (utility.checkStoragePermission()) {
                    // The action string is set, but setClassName below fixes the target component,
                    // so ReceiveActivity is launched explicitly.
                    Intent receiveActivityMobile = new Intent(
                            "launch.receive.activity");
                    // With tethering on, the write-settings permission is required and the mode is
                    // MODE_ANDROID. Otherwise the mode is forced to MODE_LAN and the flag asks the
                    // receive screen to say so.
                    if (Utils.checkDeviceTethering(mContext)) {
                        if (PermissionUtils.hasWriteSettingsPermission(mContext)) {
                            Log.w("FileTransferFragment", "has write settings permission");
                            ((GlobalVariable) mContext.getApplicationContext()).setMode(GlobalVariable.MODE_ANDROID);
                            receiveActivityMobile.setClassName(mContext.getPackageName(),
                                    ReceiveActivity.class.getName());
                            receiveActivityMobile.putExtra("intent.key.from.main", true);
                            startActivity(receiveActivityMobile);
                        } else {
                            Log.w("FileTransferFragment", "has no write settings permission");
                            if (mWriteSettingsDialog == null)
                                mWriteSettingsDialog = PermissionUtils
                                        .createWriteSettingsDialog(mContext);
                            // Checking isShowing keeps repeated taps from stacking the same
                            // dialog.
                            if (!mWriteSettingsDialog.isShowing())
                                mWriteSettingsDialog.show();
                        }
                    } else {
                        ((GlobalVariable) mContext.getApplicationContext()).mNeedShowForceToLanMode = true;
                        ((GlobalVariable) mContext.getApplicationContext()).setMode(GlobalVariable.MODE_LAN);
                        receiveActivityMobile.setClassName(mContext.getPackageName(),
                                ReceiveActivity.class.getName());
                        receiveActivityMobile.putExtra("intent.key.from.main", true);
                        startActivity(receiveActivityMobile);
                    }
                } else {
                    mCallback.onShowStorageLocationDialog(R.string.content_no_sd_card);
                }
                break;
            case R.id.send_btn_pc:   // send to a PC: the picker sends through RemoteSendActivity
                Intent remoteIntent = new Intent();
                remoteIntent.setClassName(mContext.getPackageName(), PickerActivity.class.getName());
                remoteIntent.putExtra("extra_file_transfer_method", 0);
                startActivity(remoteIntent);
                break;
            case R.id.receive_btn_pc:   // receive from a PC: show the pincode panel
                // Hides the two device buttons and enables the pincode controls that
                // receiveFileWithPincode disables.
                mP2pSend.setVisibility(View.GONE);
                mP2pReceive.setVisibility(View.GONE);
                mP2pPinCode.setEnabled(true);
                mP2pReceiveButton.setEnabled(true);
                mP2pQrCodeButton.setEnabled(true);
                // The alpha is reset because backKeyReset leaves this panel faded to 0.
                mP2pReceiveView.setAlpha(1.0f);
                mP2pReceiveView.setVisibility(View.VISIBLE);
                mP2pReceiveCancel.setEnabled(true);
                isShowingReceiveEditText = true;
                break;
            case R.id.p2p_receive_button:
                // Passes the typed text as is; receiveFileWithPincode does nothing for fewer than
                // six characters.
                receiveFileWithPincode(mP2pPinCode.getText().toString());
                break;
            case R.id.p2p_receive_cancel:
                backKeyReset();
                break;
            case R.id.p2p_cancel_button:
                Log.w("FileTransferFragment", "press cancel");
                // Cancel goes through the same teardown as a finished transfer, with isError false
                // so no error dialog appears.
                onSendFileFinish(false);
                break;
            case R.id.historyBtn:  // view history button click ,open history activity
                Intent intent_history = new Intent();
                intent_history.setClassName(mContext.getPackageName(), HistoryActivity.class.getName());
                startActivity(intent_history);
                break;
            default:
                break;
        }
    }

    /**
     * Hides the keyboard and spinner, then fades the pincode panel out over 400 ms. At its end the
     * panel is hidden, and mP2pSend slides back to translationX 0 while mP2pReceive fades in, also
     * over 400 ms. When that finishes, resetButtonStatus re-enables the main buttons.
     */
    public void backKeyReset() {
        mCallback.hideSoftInput();
        mP2pProgressBar.setVisibility(View.INVISIBLE);
        mP2pReceiveCancel.setEnabled(false);
        AnimatorSet setFade = new AnimatorSet();
        ObjectAnimator animFadeout_2 = ObjectAnimator.ofFloat(mP2pReceiveView, "alpha", 1.0f, 0.0f);
        animFadeout_2.setDuration(400);
        setFade.play(animFadeout_2);
        setFade.start();

        // The listener is added right after start, but the fade ends on a later frame, so
        // onAnimationEnd still reaches it.
        setFade.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mP2pReceiveView.setVisibility(View.GONE);
                mP2pSend.setVisibility(View.VISIBLE);
                mP2pReceive.setVisibility(View.VISIBLE);

                AnimatorSet setSwapXAndFade = new AnimatorSet();
                // With a single value the animator starts from the view's current translationX and
                // ends at 0.
                ObjectAnimator animSwapIn = ObjectAnimator
                        .ofFloat(mP2pSend, "translationX", 0.0f);
                animSwapIn.setDuration(400);
                ObjectAnimator animFadein = ObjectAnimator.ofFloat(mP2pReceive, "alpha", 0.0f, 1.0f);
                animFadein.setDuration(400);
                setSwapXAndFade.play(animFadein).with(animSwapIn);
                setSwapXAndFade.start();
                setSwapXAndFade.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        resetButtonStatus();
                    }
                });
            }

        });
        // Cleared at once, not when the animations end, so onSendFileFinish will not collapse the
        // panel a second time.
        isShowingReceiveEditText = false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Only an exact length of 6 lights the receive arrow. For example, "12345" and "1234567" leave
     * it idle, while "123456" turns it on. Clearing the field also lands here with length 0 and
     * sets it idle.
     */
    @Override
    public void afterTextChanged(Editable s) {
        Log.w("FileTransferFragment", "afterTextChanged: s = " + s.toString());
        if (s.toString().length() == 6) {
            mP2pReceiveButton.setBackgroundResource(R.drawable.edittext_bg);
            mP2pReceiveButton.setImageResource(R.drawable.arrow_receive_on);
            Log.w("FileTransferFragment", "set backgroud resource");
        } else {
            mP2pReceiveButton.setBackgroundColor(Color.TRANSPARENT);
            mP2pReceiveButton.setImageResource(R.drawable.arrow_receive_idle);
        }
    }

    @Override
    public void onPause() {
        Log.w("FileTransferFragment", "onPause");
        super.onPause();
        // Unbinds only a recorded bind, then drops the service reference. Pending status runnables
        // then return early, and the next resume with the sendfile action binds again.
        if (mIsBound) {
            Log.w("FileTransferFragment",
                    "warning, webRtcService haven't disconnected yet");
            mActivity.unbindService(mServiceConnection);
            Log.w("FileTransferFragment", "unbindService()");
            mIsBound = false;
            mWebRtcService = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        super.onStop();
        // Null-checked so a second stop does nothing. Between onStop and onStart, deleteItem
        // returns 0.
        if (mHistoryDB != null) {
            mHistoryDB.close();
            mHistoryDB = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Detaches the adapter from the pager and empties the shared page list before the list
        // reference is dropped.
        if (mSectionsPagerAdapter != null) {
            mSectionsPagerAdapter.destroy();
            mSectionsPagerAdapter = null;
        }
        if (mViews != null) {
            mViews.clear();
            mViews = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 2 must come with an intent whose extras hold "room". That value is then used
        // exactly like a typed pincode.
        if (resultCode == 2) {
            mRoomId = data.getExtras().getString("room"); // Get pincode from
            // qrcode
            Log.w("FileTransferFragment", "receive file with qrcode pincode "
                    + mRoomId);
            receiveFileWithPincode(mRoomId);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Status text changes are not used by this screen.
     */
    @Override
    public void onStatusChanged(String newStatus) {
    }

    @Override
    public void onConnectionStatusUpdate(final String status) {
        // With no activity attached, the update is dropped.
        if (getActivity() != null) {
            // The state is read with the update it belongs to: by the time the runnable runs, the
            // service may have moved on to state 6 while this status is still a candidate line.
            final int state = mWebRtcService == null ? 0 : mWebRtcService.getConnectionState();
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // A service cleared by onPause or onSendFileFinish means the update is stale,
                    // so it is ignored.
                    if (mWebRtcService == null) return;
                    switch (state) {
                        case 6:
                            // In state 6 the status must be decimal integer text, or parseInt
                            // throws on the UI thread. For example, status "42" with the bar at 40
                            // sets 42, and a repeated "42" is skipped by the check below.
                            int d = Integer.parseInt(status);
                            if (d != mProgress.getProgress()) {
                                Log.w("FileTransferFragment", "set progress = " + d + "   now progress = " + mProgress.getProgress());
                                mProgress.setProgress(d);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void onStartTransferFile(boolean isSender, final String name, long length, final String path,
                                    final ConstantValue.ContentType slType) {
        // Runs on the UI thread because it changes views.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.w("FileTransferFragment", "onStartTransferFile");
                mTransferActionView.setVisibility(View.GONE);
                mTransferProgressView.setVisibility(View.VISIBLE);
                // The animation direction comes from the fragment's mIsSendFile flag, which the
                // sendfile resume or the receive bind set.
                startTransferAnim(mIsSendFile);
                mFileName.setText(name);
                mFileName.setVisibility(View.VISIBLE);
                mFilePath.setText(path);
                mFilePath.setVisibility(View.VISIBLE);
                mP2pProgressBar.setVisibility(View.INVISIBLE);
                mTransferActionView.setVisibility(View.GONE);
                // Images and videos share the photo icon. TYPE_FILE and every unlisted type get
                // the generic file icon.
                switch (slType) {
                    case TYPE_IMAGE:
                        mFileIcon.setImageResource(R.drawable.photo_icon);
                        break;
                    case TYPE_VIDEO:
                        mFileIcon.setImageResource(R.drawable.photo_icon);
                        break;
                    case TYPE_FILE:
                        mFileIcon.setImageResource(R.drawable.download_icon_file);
                        break;
                    case TYPE_AUDIO:
                        mFileIcon.setImageResource(R.drawable.audio_icon);
                        break;
                    case TYPE_APK:
                        mFileIcon.setImageResource(R.drawable.apk_icon);
                        break;
                    default:
                        mFileIcon.setImageResource(R.drawable.download_icon_file);
                }
            }
        });
    }

    // Daily Active User
    public void sendDAUEvent(Context context) {
        // Sends the event at most once per value of GoogleAnalyticsBase.getDate. If the stored
        // "dau_file_transfer" date differs from today, today is written first and the event is
        // sent. Later calls with the same date are skipped.
        SharedPreferences settings = context
                .getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        String dateToday = GoogleAnalyticsBase.getDate();
        String usedDate = settings.getString("dau_file_transfer", "");
        Log.w("FileTransferFragment", "Last used date is " + usedDate
                + ", today is " + dateToday);

        if (!dateToday.equals(usedDate)) {
            editor.putString("dau_file_transfer", dateToday);
            // The date is committed before sending, so the day counts as reported even if
            // sendEvents then throws.
            editor.commit();
            mAnalyticsBase.sendEvents(context, "FileTransferFragment",
                    "File transfer", "Daily Active User", null,
                    null);
        }
    }

    /**
     * Same once-per-day check as sendDAUEvent, but under its own key, so the receive counter fires
     * independently of the general and send counters.
     */
    public void sendDAUEventByReceive(Context context) {
        SharedPreferences settings = context
                .getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        String dateToday = GoogleAnalyticsBase.getDate();
        String usedDate = settings.getString("dau_file_transfer_receive", "");
        Log.w("FileTransferFragment", "Last used date is " + usedDate
                + ", today is " + dateToday);

        if (!dateToday.equals(usedDate)) {
            editor.putString("dau_file_transfer_receive",
                    dateToday);
            editor.commit();
            mAnalyticsBase.sendEvents(context, "FileTransferFragment",
                    "File transfer - receive",
                    "Daily Active User", null, null);
            Log.i("FileTransferFragment", "Success send DAU event from receive");
        }
    }

    /**
     * Same as the receive variant, keyed on "dau_file_transfer_send" for the send button.
     */
    public void sendDAUEventBySend(Context context) {
        SharedPreferences settings = context
                .getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        String dateToday = GoogleAnalyticsBase.getDate();
        String usedDate = settings.getString("dau_file_transfer_send", "");
        Log.w("FileTransferFragment", "Last used date is " + usedDate
                + ", today is " + dateToday);

        if (!dateToday.equals(usedDate)) {
            editor.putString("dau_file_transfer_send", dateToday);
            editor.commit();
            mAnalyticsBase.sendEvents(context, "FileTransferFragment",
                    "File transfer - send",
                    "Daily Active User", null, null);
            Log.i("FileTransferFragment", "Success send DAU event from send");
        }
    }

    /**
     * Not used here; the transfer view is driven by onStartTransferFile and the progress updates.
     */
    @Override
    public void onStartSendFile() {
    }

    /**
     * Room and size details are not used by this screen.
     */
    @Override
    public void onSendFileReady(final String roomId, final int fileCount,
                                final long fileTotalSize) {
    }

    /**
     * Called by the service and by the cancel button. It disconnects the service, and only when a
     * bind is recorded does it also unbind, stop the service and drop the reference. If the
     * service was disconnected earlier, so mIsBound is false, only disconnectWebRtcService runs.
     * The UI is then reset on the UI thread.
     */
    @Override
    public void onSendFileFinish(final boolean isError) {
        Log.w("FileTransferFragment", "onSendFileFinish()");
        if (mWebRtcService != null) {
            Log.w("FileTransferFragment",
                    "mWebRtcService != null, disconnect it.");
            mWebRtcService.disconnectWebRtcService();
            if (mIsBound) {
                mActivity.unbindService(mServiceConnection);
                Intent bindService = new Intent(mActivity, WebRtcService.class);
                mActivity.stopService(bindService);
                mIsBound = false;
                mWebRtcService = null;
            }
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The error dialog is skipped while the activity is finishing; the view reset
                // below runs either way.
                if (isError && !mActivity.isFinishing()) {
                    new AlertDialog.Builder(mActivity)
                            .setTitle(R.string.error)
                            .setMessage(R.string.tips_upload_data_failed_content)
                            .setPositiveButton(R.string.confirm_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                        }
                                    }).show();
                }
                mTransferActionView.setVisibility(View.VISIBLE);
                mTransferProgressView.setVisibility(View.GONE);
                mP2pReceiveButton.setBackgroundColor(Color.TRANSPARENT);
                mP2pReceiveButton.setImageResource(R.drawable.arrow_receive_idle);
                // Collapses the pincode panel only if it is still open, so backKeyReset's
                // animations do not run on a hidden panel.
                if (isShowingReceiveEditText)
                    backKeyReset();
            }
        });
        // Runs on the calling thread, without waiting for the runnable. Replacing the action keeps
        // onResume's sendfile check from binding again.
        mActivity.getIntent().setAction(Intent.ACTION_MAIN);
    }

    /**
     * Stores the bound service and registers this fragment as its listener. Receiving calls
     * receive with mRoomId, which must already be set. Sending restores the progress view and file
     * details when the transfer state is 2 or higher, then reloads history.
     */
    public ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d("FileTransferFragment", "WebRtcService onServiceConnected");
            mWebRtcService = ((WebRtcService.WebRtcBinder) service).getService();
            mWebRtcService.setListener(FileTransferFragment.this);
            Log.d("FileTransferFragment", "setListener");
            // Also set here because the bindService call in receiveFileWithPincode does not record
            // its result.
            mIsBound = true;

            if (!mIsSendFile) {
                mWebRtcService.receive(mRoomId);
            } else {
                Log.w("FileTransferFragment", "mWebRtcService.getTransferState() = " + mWebRtcService.getTransferState());
                if (mWebRtcService.getTransferState() >= 2) {
                    Log.w("FileTransferFragment", "progress set visible");
                    mTransferActionView.setVisibility(View.GONE);
                    mTransferProgressView.setVisibility(View.VISIBLE);
                    startTransferAnim(mIsSendFile);
                    // The bar restarts at zero; the next state-6 update sets the real value.
                    mProgress.setProgress(0);
                    SendingItem item = mWebRtcService.getSendingFileInfo();
                    if (item != null) {
                        Log.w("FileTransferFragment", "show file info sending");
                        mFileName.setText(item.fileShowName);
                        mFileName.setVisibility(View.VISIBLE);
                        // The shown path comes from the service, not from the SendingItem.
                        mFilePath.setText(mWebRtcService.getSendingPath());
                        mFilePath.setVisibility(View.VISIBLE);
                        mP2pProgressBar.setVisibility(View.INVISIBLE);
                        mTransferActionView.setVisibility(View.GONE);
                        switch (item.mShareLinkType) {
                            case TYPE_IMAGE:
                                mFileIcon.setImageResource(R.drawable.photo_icon);
                                break;
                            case TYPE_VIDEO:
                                mFileIcon.setImageResource(R.drawable.photo_icon);
                                break;
                            case TYPE_FILE:
                                mFileIcon.setImageResource(R.drawable.download_icon_file);
                                break;
                            case TYPE_AUDIO:
                                mFileIcon.setImageResource(R.drawable.audio_icon);
                                break;
                            case TYPE_APK:
                                mFileIcon.setImageResource(R.drawable.apk_icon);
                                break;
                            default:
                                mFileIcon.setImageResource(R.drawable.download_icon_file);
                                break;
                        }
                    }
                }
            }
            // Refreshes history, since the service may have finished earlier transfers.
            getLoaderManager().restartLoader(0, null, FileTransferFragment.this);
        }

        // Only the bound flag is cleared; the service reference stays. onPause then skips
        // unbinding, and onSendFileFinish only calls disconnect on it.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.i("FileTransferFragment",
                    "ServiceConnection - onServiceDisconnected !");
            mIsBound = false;
        }
    };

    /**
     * Reads every history row from the HistoryDB it was given. Calling getCount inside
     * loadInBackground makes a SQLite cursor fill its window on the loader thread, not later on
     * the UI thread.
     */
    private static final class ShareLinkCursorLoader extends
            ShareLinkAbstractCursorLoader {
        private HistoryDB mHelper;

        public ShareLinkCursorLoader(Context context, HistoryDB db) {
            super(context);
            mHelper = db;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = mHelper.getAll();
            if (cursor != null)
                cursor.getCount();
            return cursor;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id and arguments are ignored; id 0 is the only loader. The current mHistoryDB is
        // captured, so the database reopened in onStart is used after a restart.
        return new ShareLinkCursorLoader(mContext, mHistoryDB);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // A null or empty cursor shows the empty-history text and hides the list.
        if (data == null || data.getCount() == 0) {
            mTextViewNoHistorys.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.INVISIBLE);
        } else {
            mTextViewNoHistorys.setVisibility(View.INVISIBLE);
            mListView.setVisibility(View.VISIBLE);
        }
        mCardListAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader's data is reset.
        mCardListAdapter.changeCursor(null);
    }

    @Override
    public void insertHistoryData(String name, String uri, int shareLinkType,
                                  String mimeType, String shareId, long size, String TXRX,
                                  int state) {
        Log.w("FileTransferFragment", "insert history");
        // Writes the row, then restarts loader 0 so the new entry appears.
        mHistoryDB.insertData(name, uri, shareLinkType, mimeType, shareId, size,
                TXRX, state);
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Serves prebuilt views from a list it shares with the fragment. instantiateItem adds a view
     * to the pager and returns that same view as its key, so isViewFromObject can compare by
     * identity. getItemPosition gives POSITION_NONE for any view no longer in the list.
     */
    private class FileTransferPagerAdapter extends PagerAdapter {
        private List<View> views;

        public FileTransferPagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public int getItemPosition(Object object) {
            int index = views.indexOf(object);
            if (index == -1) {
                index = POSITION_NONE;
            }
            return index;
        }

        /**
         * Detaches from the pager before emptying the list, so the pager does not ask for pages
         * that are gone. removeAll with the list itself empties it.
         */
        public void destroy() {
            mViewPager.setAdapter(null);
            views.removeAll(views);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }
    }

    @Override
    public int deleteItem(String shareId) {

        // Returns what HistoryDB.deleteData returns, or 0 while the database is closed between
        // onStop and onStart.
        int deleteData = 0;
        if (mHistoryDB != null) {
            deleteData = mHistoryDB.deleteData(shareId);
            Log.w("FileTransferFragment", "delete " + deleteData + " column");
        }
        return deleteData;
    }

    @Override
    public void reload() {
        // Reloads history through loader 0.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void openFile(ConstantValue.ContentType slType, String uriString,
                         String mimeType) {

        // Opening is handed entirely to Utils.openFile with the host activity.
        Utils.openFile(mActivity, slType, uriString, mimeType);
    }

    /**
     * Enables the send, receive and mobile/PC receive buttons. Called when backKeyReset's
     * animation ends and when a pincode is not found.
     */
    private void resetButtonStatus() {
        mSendButton.setEnabled(true);
        mReceiveButton.setEnabled(true);
        mReceiveBtnMobile.setEnabled(true);
        mReceiveBtnPc.setEnabled(true);
    }

    public void receiveFileWithPincode(String pincode) {
        // Codes shorter than six characters are ignored; six or more are accepted. For example,
        // "12345" does nothing, while "123456" joins the room.
        if (pincode.length() >= 6) {
            Log.w("FileTransferFragment", "join room and trigger data channel & progress UI");
            mCallback.hideSoftInput();
            mRoomId = pincode;
            // Clearing the field fires afterTextChanged with length 0, which sets the arrow idle.
            // The highlight at 893 and 894 is therefore applied after this line, not before.
            mP2pPinCode.setText("");
            mP2pPinCode.setEnabled(false);
            mP2pReceiveButton.setEnabled(false);
            mP2pQrCodeButton.setEnabled(false);
            mP2pProgressBar.setVisibility(View.VISIBLE);
            mP2pReceiveButton.setBackgroundResource(R.drawable.edittext_bg_bright);
            mP2pReceiveButton.setImageResource(R.drawable.arrow_receive_on);
            Log.w("FileTransferFragment", "receive file with pincode " + mRoomId);
            if (mWebRtcService != null) {
                // A service already past state 0 is disconnected first, then reused for the new
                // room.
                if (mWebRtcService.getTransferState() > 0) {
                    Log.d("FileTransferFragment", "Reset transfer state from " + mWebRtcService.getTransferState() + " to INIT");
                    mWebRtcService.disconnectWebRtcService();
                }
                mWebRtcService.receive(mRoomId);
            } else {
                // Cleared before binding so onServiceConnected takes the receive branch with
                // mRoomId.
                mIsSendFile = false;
                Intent i = new Intent(mActivity, WebRtcService.class);
                i.setAction("com.teltario.sharelink.receivefile");
                i.putExtra("pincode", mRoomId);
                // The service is both started, with the pincode in the intent, and bound. The bind
                // result is not stored; mIsBound is set in onServiceConnected.
                mActivity.startService(i);
                mActivity.bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Shows a retry dialog unless the activity is finishing. It re-enables the pincode input and
     * main buttons, and puts back the action view with the progress view, file name, cancel button
     * and spinner hidden. The pincode panel itself stays open for another attempt.
     */
    @Override
    public void onPincodeNotFound() {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!mActivity.isFinishing()) {
                    new AlertDialog.Builder(mActivity)
                            .setTitle(R.string.tips_approve_room_failed_title)
                            .setMessage(R.string.tips_approve_room_failed_content)
                            .setPositiveButton(R.string.confirm_retry,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                        }
                                    }).show();
                }
                mCallback.hideSoftInput();
                mP2pPinCode.setEnabled(true);
                mP2pReceiveButton.setEnabled(true);
                mP2pQrCodeButton.setEnabled(true);
                resetButtonStatus();
                mTransferActionView.setVisibility(View.VISIBLE);
                mTransferProgressView.setVisibility(View.GONE);
                mFileName.setVisibility(View.GONE);
                mCancelButton.setVisibility(View.GONE);
                mTransferActionView.setVisibility(View.VISIBLE);
                mP2pProgressBar.setVisibility(View.INVISIBLE);
                // The arrow returns to idle to match the emptied field.
                mP2pReceiveButton.setBackgroundColor(Color.TRANSPARENT);
                mP2pReceiveButton.setImageResource(R.drawable.arrow_receive_idle);
            }
        });
    }
}
