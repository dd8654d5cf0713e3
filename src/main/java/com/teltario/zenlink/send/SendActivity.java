/*
 * Runs the sending side of a local file transfer. It turns the launching intent into a
 * SendingItems list, shows the receivers that the bound mCCFManagerService discovers, and hands
 * the items to that service once the user taps a receiver. Service progress arrives as EventBus
 * SendingSessionEvt and SendingTimeoutEvt events; onEvent writes them into the UIStateModel, whose
 * display-state codes 20 to 25 reach update() as an Observer, which redraws status, progress and
 * the receiver row on the UI thread (state 22 finishes the activity). Model and EventBus
 * registration are paired between onResume and onPause. Alongside this, onStart connects a Google
 * Play services client whose first connection checks location settings and may prompt for GPS,
 * while ripple and dot animations loop during scanning and sending.
 */
package com.teltario.zenlink.send;

import static com.teltario.zenlink.ccf.FileTransferService.CCFManagerServiceState.SERVICE_SENDER_CCFDISCOVERING;
import static com.teltario.zenlink.ccf.FileTransferService.CCFManagerServiceState.SERVICE_SENDER_SCANNING;
import static com.teltario.zenlink.ccf.FileTransferService.CCFManagerServiceState.SERVICE_SENDER_SENDING;
import static com.teltario.zenlink.ccf.FileTransferService.CCFManagerServiceState.SERVICE_SENDER_WAITING;
import static com.teltario.zenlink.datastructure.SendingSessionEvt.SendingSessionState.SESSION_CONNECTING;
import static com.teltario.zenlink.datastructure.SendingSessionEvt.SendingSessionState.SESSION_DISMISS_CONNECTIONTIMEOUT_DIALOG;
import static com.teltario.zenlink.datastructure.SendingSessionEvt.SendingSessionState.SESSION_END;
import static com.teltario.zenlink.datastructure.SendingSessionEvt.SendingSessionState.SESSION_HAVE_SEND_FILE_LIST;
import static com.teltario.zenlink.datastructure.SendingSessionEvt.SendingSessionState.SESSION_PROGRESS;
import static com.teltario.zenlink.datastructure.SendingSessionEvt.SendingSessionState.SESSION_START;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.log4zenlink.ZenLogger;
import com.teltario.zenlink.GlobalVariable;
import com.teltario.zenlink.R;
import com.teltario.zenlink.ccf.AbstractServiceUsingActivity;
import com.teltario.zenlink.datastructure.ConstantValue.ContentType;
import com.teltario.zenlink.datastructure.DiscoveredReceiver;
import com.teltario.zenlink.datastructure.FailoverDiscoveredSession;
import com.teltario.zenlink.datastructure.MultipleTypeItem;
import com.teltario.zenlink.datastructure.SendingItem;
import com.teltario.zenlink.datastructure.SendingItems;
import com.teltario.zenlink.datastructure.SendingSessionEvt;
import com.teltario.zenlink.datastructure.SendingTimeoutEvt;
import com.teltario.zenlink.receive.UIStateModel;
import com.teltario.zenlink.utils.ChangelogDialogFragment;
import com.teltario.zenlink.utils.ExitDialogFragment;
import com.teltario.zenlink.utils.LayoutUtils;
import com.teltario.zenlink.utils.PermissionUtils;
import com.teltario.zenlink.utils.ReflectionApis;
import com.teltario.zenlink.utils.Utils;
import com.teltario.zenlink.utils.ZenLoggerUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as listener for views, dialogs, permission results, the Google Play services client and the
 * location settings check, and as Observer of its UIStateModel. It works through the service
 * connection of AbstractServiceUsingActivity, chiefly mCCFManagerService, which may be null until
 * bound.
 */
public class SendActivity extends AbstractServiceUsingActivity
        implements View.OnClickListener, ChangelogDialogFragment.OnChangelogDialogFragmentListener,
        ExitDialogFragment.ExitDialogActionListener,
        PermissionUtils.Listener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<LocationSettingsResult>, LocationListener, Observer {

    /**
     * True when the platform build type string is exactly "user"; evaluated once when the class
     * loads.
     */
    public static final boolean isUser = android.os.Build.TYPE.equals("user");
    /**
     * Index of the tapped receiver in mReceivers, -1 while none is chosen. Being static it
     * outlives any single instance in the process, which is why onDestroy resets it and
     * onSaveInstanceState stores it.
     */
    private static int mSelectedServerPos = -1;
    /**
     * Name of the chosen receiver, used in the connecting and timeout texts and given to
     * SendingItems.setReceiver; onDestroy sets it to null while a restore defaults it to "".
     */
    private static String mSelectedServerName = "";

    private GlobalVariable mGlobalVariable;
    private TextView textViewColorful;
    private RelativeLayout mRippleLayout;
    private LinearLayout lReceiving;
    private TextView mSenderNameView;
    private TextView mStatusView;
    private TextView mCompletenessView;

    /**
     * Observable holder of the display state, progress and receivers; onEvent and
     * doStcLibPreparedThing write to it and update() reads it back on the UI thread.
     */
    private UIStateModel mModel;
    private Button mBtnStop;
    private ChangelogDialogFragment changelogDialogFragment;

    /**
     * Receivers shown in the row. update() replaces it with the model's receivers, and it is
     * indexed by the position that getReceiverItemView stores as each item view's id.
     */
    private DiscoveredReceiver mReceivers;
    private SendingItems mSendingItems;

    /**
     * Display state restored from the saved bundle; doStcLibPreparedThing checks it for 23 to
     * bring back the connecting text instead of the scanning one.
     */
    private int mCurrentUIState = 20;

    /**
     * Set by startSendAnimation; while true, state 21 and handler message 2 don't rebuild the
     * sending row, and onCreate skips restarting the ripples.
     */
    private boolean flagSendAnimaing = false;
    /**
     * Once a receiver is tapped, ripple sets stop restarting themselves, scan updates in update()
     * and message 1 are ignored, and onResume redraws the sending dots.
     */
    private boolean bReceiverSelected = false;
    /**
     * Guards refreshGroupList so the group list is refreshed once per activity, also across
     * recreation because the flag is saved in the bundle.
     */
    private boolean bIsStoreWifiAPConfig = false;
    /**
     * Set when the connection timeout dialog is built and cleared when an event dismisses it;
     * onCreate shows the dialog again if it was still set before recreation.
     */
    private boolean bConnectionTimeout = false;
    /**
     * Makes logTransferringTimeForFlurry report at most once, also across recreation.
     */
    private boolean bSaveTransferringTime = false;
    /**
     * True after onCreate handled a launching intent. It sends the next doStcLibPreparedThing into
     * the group-creation branch whatever the service state, and that call clears it.
     */
    private boolean bWaitingToSend;

    /**
     * Receiver names drawn at the last redraw; null forces startScanAnimation to rebuild the row.
     */
    private ArrayList<String> mLastReceivers = null;
    /**
     * Last size text from Utils.getTransferringStatus; kept as is when a progress update carries a
     * total size of 0.
     */
    private String mTransferringStatus = "";
    private Context mContext;
    /**
     * Path of the latest uri that checkUri resolved to a file; saved and restored with the
     * instance state.
     */
    private String mPathString = null;
    /**
     * Scan timeout message built by loadTimeoutText and handed to the ChangelogDialogFragment.
     */
    private String mtimeoutText;
    /**
     * Scratch sets that getRippleAnimation and getPointAnim replace on every call; a numbered set
     * keeps the three objects it was built with, so later reassignment does not change it.
     */
    private AnimatorSet setX = null;
    private AnimatorSet setY = null;
    private AnimatorSet setFade = null;
    /**
     * Looping per-view sets. Ripples use set1 to set7; getPointAnim later replaces set1 to set4
     * with dot animations, and onPause cancels whichever of those four is current.
     */
    private AnimatorSet set1 = null;
    private AnimatorSet set2 = null;
    private AnimatorSet set3 = null;
    private AnimatorSet set4 = null;
    private AnimatorSet set5 = null;
    private AnimatorSet set6 = null;
    private AnimatorSet set7 = null;
    private AnimatorSet set8 = null;
    private boolean mPermissionGranted; // Flag indicating whether the file transfer permissions have been granted.
    private AlertDialog mPermissionSettingsDialog;

    /**
     * Parameter map for logged events; each logging site builds a fresh map before filling it.
     */
    private HashMap<String, String> FlurryParams;
    protected Boolean mRequestingLocationUpdates;
    protected LocationRequest mLocationRequest;
    protected LocationSettingsRequest mLocationSettingsRequest;
    protected GoogleApiClient mGoogleApiClient;
    /**
     * True from the moment a location settings check is requested until onActivityResult receives
     * request code 1; while true, onConnected starts no further check.
     */
    private boolean bHasPopoutLocationSettingDialog = false;

    /**
     * Builds the screen, restores or initialises the selection and animation flags, parses the
     * launching intent into mSendingItems and prepares the location settings request. A
     * NullPointerException while parsing ends the activity before the location objects are built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("DDS", "SendActivity onCreate");

        // Set up the window layout
        setContentView(R.layout.activity_send);

        mContext = getApplicationContext();

        // The application object is the GlobalVariable; it supplies the log folder, shared flags
        // and the item list for the multi-type action.
        mGlobalVariable = (GlobalVariable) getApplicationContext();
        // init log writter
        ZenLogger.initLogger(mGlobalVariable.getLogFolderPath(), "Log");
        ZenLogger.disableLog();
        ZenLogger.appendLog("SendActivity", "onCreate");

        bWaitingToSend = false;

        // Layout mode 1002 from LayoutUtils locks the screen to portrait; any other mode leaves
        // orientation to the system.
        if (LayoutUtils.getMode(mContext) == 1002) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // Config action bar
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
            actionBar.setTitle(getString(R.string.app_name));

            actionBar.setIcon(android.R.color.transparent);
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.show();
        } else {
            Log.w("SendActivity", "can't get action bar");
        }

        // Initial UI components
        init();

        // Create UI state model
        mModel = new UIStateModel();

        // On recreation the selection, animation, timeout and path values come back from the
        // bundle, with the UI state defaulting to 20.
        if (savedInstanceState != null) {
            mSelectedServerPos = savedInstanceState.getInt(SAVE_SELECTED_SERVER_POS, -1);
            mSelectedServerName = savedInstanceState.getString(SAVE_SELECTED_SERVER_NAME, "");
            bReceiverSelected = savedInstanceState.getBoolean(SAVE_RECEIVER_SELECTED, false);
            flagSendAnimaing = savedInstanceState.getBoolean(SAVE_FLAG_SEND_ANIMAION, false);
            bIsStoreWifiAPConfig = savedInstanceState.getBoolean(SAVE_WIFIAP_CONFIG, false);
            mCurrentUIState = savedInstanceState.getInt(SAVE_CURRENT_UI_STATE, 20);
            bConnectionTimeout = savedInstanceState.getBoolean(SAVE_CONNECTIONTIMEOUT, false);
            bSaveTransferringTime = savedInstanceState.getBoolean(SAVE_TRANSFERINGTIME, false);
            mPathString = savedInstanceState.getString(SAVE_PATHSTRING, null);
        } else {
            // Only a fresh start registers this activity with mGlobalVariable as observer; onPause
            // unregisters it once the activity is finishing.
            mGlobalVariable.enableInspireAsusObserver(true, this);

            startRippleAnimation();
            Log.d("SendActivity", "onCreate() first-create SendActivity");
        }

        // With no send animation running and no receiver chosen the ripple rings are started,
        // which also covers recreation where the fresh-start branch above did not run.
        if (!flagSendAnimaing && -1 == mSelectedServerPos) {
            startRippleAnimation();
        }

        // mSendingItems must exist before handleIntent fills it. A NullPointerException while
        // reading the intent's extras shows the unsupported-file toast and finishes the activity.
        try {
            mSendingItems = new SendingItems();

            Intent i = getIntent();
            if (i != null) {
                handleIntent(i);

                // Set even when handleIntent already finished the activity, so the first
                // doStcLibPreparedThing takes the group-creation branch.
                bWaitingToSend = true;
            }
        } catch (NullPointerException e) {
            Log.e("SendActivity", "NullPointerException at parsing mSendingItems !!!");
            ZenLogger.appendLog("SendActivity", "Parsing mSendingItems Exception. e.message=" + e.getMessage());
            e.printStackTrace();
            ZenLoggerUtils.saveLog(mGlobalVariable);
            Toast.makeText(mContext, R.string.file_not_supported, Toast.LENGTH_LONG).show();
            stopSelf();
            return;
        }


        // Logs the page view and sets the shared bNeedRecordAvailableAction flag on the
        // application object.
        mGlobalVariable.logFlurryEvent(String.format("SendActivity - %s", "View Send page"));
        mGlobalVariable.bNeedRecordAvailableAction = true;

        // A connection timeout dialog that was up before recreation is shown again.
        if (bConnectionTimeout) {
            showConnectionTimeoutDialog();
        }

        // createLocationRequest must run before buildLocationSettingsRequest, which reads
        // mLocationRequest; the client itself connects in onStart.
        mRequestingLocationUpdates = false;
        buildGoogleApiClient();
        createLocationRequest();
        buildLocationSettingsRequest();
    }

    /**
     * Turns the package names in the "intent.key.package.name" extra into APK items using each
     * package's installed source path. Unknown packages are logged and skipped and unreadable
     * files are dropped, so the result can be empty; handleIntent treats empty as unsupported.
     */
    ArrayList<SendingItem> handleShareRimSendApkIntent(Intent i) {
        ArrayList<SendingItem> retItems;
        retItems = new ArrayList<SendingItem>();

        ArrayList<String> pkNames = (ArrayList<String>) i.getSerializableExtra("intent.key.package.name");
        for (String pkageSent : pkNames) {
            Log.d("SendActivity", pkageSent);
            String srcString = null;
            try {
                // sourceDir is the path of the installed APK file; only files this process can
                // read become items.
                srcString = getApplicationContext().getPackageManager().getPackageInfo(pkageSent, 0).applicationInfo.sourceDir;

                File aSrcFile = new File(srcString);
                if (aSrcFile.canRead()) {
                    SendingItem item = new SendingItem(ContentType.TYPE_APK, Uri.fromFile(aSrcFile));
                    retItems.add(item);
                }
            } catch (PackageManager.NameNotFoundException e) {
                ZenLogger.appendLog("SendActivity", "getPackageManager().getPackageInfo Exception. e.message="
                        + e.getMessage());
                e.printStackTrace();
                ZenLoggerUtils.saveLog(mGlobalVariable);
            }
        }

        return retItems;
    }


    /**
     * Builds audio items from one of three shapes of EXTRA_STREAM: a ClipData, a list of uris when
     * "intent.key.from.main" is true, or a single uri. Private app files are skipped. The list and
     * single forms also drop uris checkUri can't resolve and return null when nothing remains,
     * while the ClipData form returns a possibly empty list.
     */
    ArrayList<SendingItem> handleShareRimSendMiltiMusicIntent(Intent i) {
        Bundle extras = i.getExtras();
        ArrayList<SendingItem> retItems;
        retItems = new ArrayList<SendingItem>();
        if (extras.get(Intent.EXTRA_STREAM) instanceof ClipData) {
//ClipData
            ClipData clipData = (ClipData) extras.get(Intent.EXTRA_STREAM);
            for (int j = 0; j < clipData.getItemCount(); j++) {
                Uri selectedUri = clipData.getItemAt(j).getUri();
                if (isAppPrivateFile(selectedUri)) {
                    continue;
                }
                Log.w("SendActivity", "URi is" + selectedUri.toString());
                Log.w("SendActivity", "mediaID is " + selectedUri.getPathSegments().get(3));
                SendingItem item = new SendingItem(ContentType.TYPE_AUDIO, selectedUri);
                retItems.add(item);
            }
        } else if (extras.getBoolean("intent.key.from.main", false)) {
//AudioMulti
            ArrayList<Uri> arrayUri = (ArrayList<Uri>) extras.get(Intent.EXTRA_STREAM);
            for (Uri uri : arrayUri) {
                String aPathString = checkUri(uri);
// filter all unreachable file
                if (null != aPathString && !isAppPrivateFile(uri)) {
                    SendingItem item = new SendingItem(ContentType.TYPE_AUDIO, uri);
                    retItems.add(item);
                }
            }
            // An empty result becomes null, which handleIntent handles like an empty list.
            if (0 == retItems.size()) {
                retItems = null;
            }
        } else {
            Uri aUri = (Uri) extras.get(Intent.EXTRA_STREAM);
            String aPathString = checkUri(aUri);
            if (null != aPathString && !isAppPrivateFile(aUri)) {
// filter all unreachable file
                SendingItem item = new SendingItem(ContentType.TYPE_AUDIO, aUri);
                retItems.add(item);
            } else {
                retItems = null;
            }
        }
        return retItems;
    }

    ArrayList<SendingItem> handleShareRimSendMiltiGalleryIntent(Intent i) {
        ContentType shareLinkType;
        Bundle extras = i.getExtras();
        ArrayList<SendingItem> retItems;
        retItems = new ArrayList<SendingItem>();
        ArrayList<Uri> uriStringArray = (ArrayList<Uri>) extras.get(Intent.EXTRA_STREAM);
        for (Uri selectedUri : uriStringArray) {
            if (isAppPrivateFile(selectedUri)) {
                continue;
            }

            Log.w("SendActivity", "URi is" + selectedUri.toString());
            Log.w("SendActivity", "mediaID is " + selectedUri.getPathSegments().get(3));

            if (selectedUri.getPathSegments().get(1).equals("video")) {
                shareLinkType = ContentType.TYPE_VIDEO;

            } else {
                shareLinkType = ContentType.TYPE_IMAGE;
            }
            SendingItem item = new SendingItem(shareLinkType, selectedUri);
            retItems.add(item);
        }
        return retItems;
    }

    /**
     * Builds items from mGlobalVariable.mMultipleTypeItemList, copying each entry's content type
     * and picker type. It is all or nothing: the first uri checkUri can't resolve makes the whole
     * result null, while an empty source list gives an empty list. Private files are not filtered
     * here.
     */
    ArrayList<SendingItem> handleShareRimSendMultiTypeIntent(Intent i) {
        ContentType shareLinkType;
        ArrayList<SendingItem> retItems;
        retItems = new ArrayList<SendingItem>();
        for (MultipleTypeItem item : mGlobalVariable.mMultipleTypeItemList) {
            shareLinkType = item.getContentType();
            int pickerType = item.getPickerType();
            Uri uri = item.getUri();
// filter all unreachable file
            String aPathString = checkUri(uri);
            if (null != aPathString) {
                SendingItem sendingItem = new SendingItem(shareLinkType, uri);
                sendingItem.setPickerType(pickerType);
                retItems.add(sendingItem);
            } else {
                retItems = null;
                break;
            }
        }
        return retItems;
    }

    /**
     * Only file-scheme uris with a path are tested; content uris and null input count as not
     * private and go on to the other checks.
     */
    private boolean isAppPrivateFile(Uri uri) {
        if (null == uri || null == uri.getScheme() || !"file".equalsIgnoreCase(uri.getScheme())
                || null == uri.getPath()) {
            return false;
        }
        return isAppPrivateFile(new File(uri.getPath()));
    }

    /**
     * Compares canonical paths, so symbolic links and ".." segments are resolved before the prefix
     * test. With data folder /d/app, /d/app/files/x is private and /d/app2/x is not, because the
     * separator is appended before startsWith. If either path can't be resolved the file counts as
     * private.
     */
    private boolean isAppPrivateFile(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * check someuri is reachable or not
     * @param uri the uri want to check
     *
     * @return String String if uri is reachable uri, be a absolute path in storage.
     * null, if uri is unReachable uri
     */
    String checkUri(Uri uri) {
        // Every call resolves its own uri; mPathString keeps the last resolved path. uri and its
        // scheme must be non-null.
        String retString = null;
        {
            // For a content uri the MediaStore DATA column supplies a path, accepted only if that
            // file exists; a missing column, null path or null cursor yields null. A file uri is
            // returned as is without an existence test, and any other scheme yields null.
            if (0 == uri.getScheme().compareToIgnoreCase("content")) {
                Cursor c = getContentResolver().query(uri, null, null, null, null);
                if (c != null) {
                    c.moveToFirst();
                    if (-1 == c.getColumnIndex(MediaStore.MediaColumns.DATA)) {
                        c.close();
                    } else {
                        String path = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
                        if (null == path) {
                            c.close();
                        } else {
                            File f = new File(path);
                            if (f.exists()) {
                                Uri data = Uri.fromFile(f);
                                mPathString = data.getPath();
                                retString = data.getPath();
                            }
                        }
                    }
                } else {
                    Log.d("SendActivity", "uri = " + uri);
                    Log.d("SendActivity", "Can not get the uri in content resolver !");
                }
            } else if (0 == uri.getScheme().compareToIgnoreCase("file")) {
                // File uris also update mPathString, so it follows whichever uri was resolved
                // last.
                mPathString = uri.getPath();
                retString = uri.getPath();
            }
        }
        return retString;
    }

    /**
     * Callback for checkLocationSettings. It acts only when the settings need changing and the GPS
     * provider is off: a resolvable status launches the system prompt under request code 1, and an
     * unresolvable one shows GPSNotAvailableDialog directly. Success only logs.
     */
    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                Log.i("SendActivity", "All location settings are satisfied.");
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                Log.i("SendActivity", "Location settings are not satisfied. Show the user a dialog to upgrade " +
                        "location settings ");
                try {
                    LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        // GPS OFF
                        status.startResolutionForResult(this, 1);
                    }
                } catch (IntentSender.SendIntentException e) {
                    Log.i("SendActivity", "PendingIntent unable to execute request.");
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Log.i("SendActivity", "Location settings are inadequate, and cannot be fixed here. Dialog " +
                        "not created.");
                LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // GPS OFF
                    AlertDialog dialog = GPSNotAvailableDialog();
                    dialog.show();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the location prompt started in onResult; its return clears the pending
        // flag so a later connection may check again, and a cancel shows the GPS dialog.
        switch (requestCode) {
            case 1:
                bHasPopoutLocationSettingDialog = false;
                switch (resultCode) {
                    case RESULT_CANCELED:
                        AlertDialog dialog = GPSNotAvailableDialog();
                        dialog.show();
                        break;
                }
                break;
        }
    }

    /**
     * OK opens the system location settings and finishes this activity; Cancel only closes the
     * dialog.
     */
    private AlertDialog GPSNotAvailableDialog() {
        AlertDialog warningDialog = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(R.string.turn_on_gps_request)
                .setMessage(R.string.location_settings_not_satisfied)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        turnGPSOnIntent();
                        stopSelf();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        return warningDialog;
    }

    private void turnGPSOnIntent() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Asks for high-accuracy updates every 10000 ms, accepting them as often as every 5000 ms;
     * this request feeds the settings check built in buildLocationSettingsRequest.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.i("SendActivity", "Building GoogleApiClient");
        // This activity receives both connection callbacks and failures; connect() is called in
        // onStart.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Checks permissions before super.onResume, then registers with the model and EventBus;
     * onPause undoes both, so model and bus updates reach the screen only between these two calls.
     */
    @Override
    protected void onResume() {
        Log.d("DDS", "SendActivity onResume");

        // Make sure we still have the required permissions.
        // If we lost permissions, bail out of the Activity (just like if the user hit 'Home').
        if (mPermissionGranted && !PermissionUtils.hasPermissions(mContext, PermissionUtils.LOCAL_FILE_TRANSFER_PERMISSIONS)) {
            finish();
            return;
        }

        // Make sure we have all the permissions required to perform a Local File Transfer to other phones.
        if ((mPermissionSettingsDialog == null || !mPermissionSettingsDialog.isShowing())
                && PermissionUtils.checkPermissions(this, PermissionUtils.LOCAL_FILE_TRANSFER_PERMISSIONS)) {
            // Runs only when no settings dialog is showing and the permissions are present; it
            // clears mShareDirectly and runs doStcLibPreparedThing, which starts scanning or
            // mirrors the service state.
            mShareDirectly = false;
            mPermissionGranted = true; // The permission required for a Local File Transfer has been granted.
            // Names longer than 18 bytes in the platform encoding are cut to their first 6
            // characters: a 20-byte name shows 6 characters, an 18-byte name is shown whole.
            if (Utils.getCurrentDeviceName(this).getBytes().length > 18) {
                mSenderNameView.setText("" + Utils.getCurrentDeviceName(this).substring(0, 6));
            } else {
                mSenderNameView.setText("" + Utils.getCurrentDeviceName(this));
            }
            doStcLibPreparedThing();
        }

        ZenLogger.appendLog("SendActivity", "onResume");

        super.onResume();


        mModel.addObserver(this);

        EventBus.getDefault().register(this);


        // After recreation in the middle of a send the dots restart; sequences run 4 down to 1
        // from point_1 to point_4 at 83 ms steps, the reverse of startSendAnimation's order.
        if (bReceiverSelected) {
            getPointAnim(R.id.point_1, 0, 4).start();
            getPointAnim(R.id.point_2, 83, 3).start();
            getPointAnim(R.id.point_3, 166, 2).start();
            getPointAnim(R.id.point_4, 249, 1).start();

            lReceiving.setVisibility(View.VISIBLE);
            disableView();
        }

        // A transfer that ended while the app was in the background closes the activity on return;
        // the service flag is cleared first so this happens once.
        if (null != mCCFManagerService && mCCFManagerService.bEndTransferringInBackground) {
            mCCFManagerService.bEndTransferringInBackground = false;
            finish();
        }
    }

    @Override
    protected void onPause() {
        Log.d("SendActivity", "SendActivity onPause 1");

        ZenLogger.appendLog("SendActivity", "onPause");
        super.onPause();

        // Cancels whichever animations currently occupy set1 to set4, ripple or dot.
        set1.cancel();
        set2.cancel();
        set3.cancel();
        set4.cancel();

        // Only a real finish tears things down: the service's timing fields are reset, the group
        // is left and the service stopped.
        if (isFinishing()) {
            mGlobalVariable.enableInspireAsusObserver(false, this);
            if (null != mCCFManagerService) {
                mCCFManagerService.startTransDate = null;
                mCCFManagerService.connectingSec = -1;
                mCCFManagerService.leaveGroup();
                doStopService();
            }
        }

        // If the app went to the background while the service was still scanning, the service
        // disconnects and leaves its group.
        if (mGlobalVariable.bWasInBackground &&
                null != mCCFManagerService && SERVICE_SENDER_SCANNING ==
                mCCFManagerService.ServiceState()) {
            mCCFManagerService.disconnect();
            mCCFManagerService.leaveGroup();
        }

        // Dismiss the permission settings dialog if it is showing.
        if (mPermissionSettingsDialog != null && mPermissionSettingsDialog.isShowing()) {
            mPermissionSettingsDialog.dismiss();
        }

        Log.d("DDS", "SendActivity onPause 2");

        // Unregisters what onResume registered, so no event reaches a paused activity.
        EventBus.getDefault().unregister(this);
        mModel.deleteObserver(this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // user touches the home button of action bar and wants to exit the app
                fnShowExitDialog();
                ret = true;
                break;
        }
        return ret;
    }


    /**
     * Turns the launching intent into items in mSendingItems, picking a parser by action. On
     * unsupported or unreachable input it finishes the activity and returns early, mostly after
     * the unsupported-file toast; the multi-type action finishes without a toast. An action that
     * matches no branch adds nothing and still clears the intent.
     */
    void handleIntent(Intent i) {
        ArrayList<SendingItem> retItems;
        ContentType shareLinkType;
        Bundle extras = i.getExtras();
        retItems = new ArrayList<SendingItem>();
        Uri uri = null;
        boolean isShareMultipleTypeIntent = "zenlink.action.send.multiple.type".equals(i.getAction()) ? true : false;
        boolean isShareApkIntent = "zenlink.action.send.apk".equals(i.getAction()) ? true : false;
        boolean isAudioIntent = "zenlink.action.send.audio".equals(i.getAction()) ? true : false;
        boolean isShareMusicIntent = "zenlink.action.send.music".equals(i.getAction()) ? true : false;
        boolean isShareGallerIntent = "zenlink.action.send.gallery".equals(i.getAction()) ? true : false;

        if (isShareMultipleTypeIntent) {
            retItems = handleShareRimSendMultiTypeIntent(i);
            if (null == retItems || 0 == retItems.size()) {
                stopSelf();
                return;
            } else {
                mSendingItems.addAll(retItems);
            }
        } else if (isShareApkIntent) {
            retItems = handleShareRimSendApkIntent(i);
            if (null == retItems || 0 == retItems.size()) {
                Toast.makeText(mContext, R.string.file_not_supported, Toast.LENGTH_LONG).show();
                stopSelf();
                return;
            } else {
                mSendingItems.addAll(retItems);
            }
        } else if (isAudioIntent) {
            // The path from the "intent.key.file.path" extra is checked only for being
            // app-private, not for existence.
            String aPathString = i.getStringExtra("intent.key.file.path");
            File aFile = new File(aPathString);
            if (isAppPrivateFile(aFile)) {
                Toast.makeText(mContext, R.string.file_not_supported, Toast.LENGTH_LONG).show();
                stopSelf();
                return;
            }
            SendingItem item = new SendingItem(ContentType.TYPE_AUDIO, Uri.fromFile(aFile));
            mSendingItems.add(item);
        } else if (isShareMusicIntent) {
            retItems = handleShareRimSendMiltiMusicIntent(i);
            if (null == retItems || 0 == retItems.size()) {
                Toast.makeText(mContext, R.string.file_not_supported, Toast.LENGTH_LONG).show();
                stopSelf();
                return;
            } else {
                mSendingItems.addAll(retItems);
            }
        } else if (isShareGallerIntent) {
            retItems = handleShareRimSendMiltiGalleryIntent(i);

            if (null == retItems || 0 == retItems.size()) {
                Toast.makeText(mContext, R.string.file_not_supported, Toast.LENGTH_LONG).show();
                stopSelf();
                return;
            } else {
                mSendingItems.addAll(retItems);
            }
        } else if (Intent.ACTION_SEND.equals(i.getAction())) {
            SendingItem item = null;
            Log.w("SendActivity", "In ACTION_SEND, intent type is: " + i.getType());

            // A single share is read from the stream extra first, then plain text, then HTML text;
            // the first extra present wins.
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                uri = (Uri) extras.get(Intent.EXTRA_STREAM);

                // App-private file uris produce no item, which leads to the toast and finish
                // below.
                if (isAppPrivateFile(uri)) {
                    Log.d("SendActivity", "uri = " + uri);
                } else if (isDownloadsDocument(uri)) {
                    String id = uri.getPathSegments().get(1);
                    uri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    if (null != checkUri(uri)) {
                        item = new SendingItem(ContentType.TYPE_FILE, uri);
                    }
                } else if (isContactsDocument(uri)) {
                    String vcardContent = createVcardByExport(uri);
                    uri = Utils.writeIntoFile(getApplicationContext(), vcardContent, "Contacts", "vcf");
                    if (null != checkUri(uri)) {
                        item = new SendingItem(ContentType.TYPE_FILE, uri);
                    }
                } else if (isBugReport(i.getType())) {
                    uri = parseBugReport(uri);
                    if (null != checkUri(uri)) {
                        item = new SendingItem(ContentType.TYPE_FILE, uri);
                    }
                } else if (uri instanceof Uri) {
                    Log.d("SendActivity", "URi is " + uri.toString());

                    try {
                        if (uri.getPathSegments().get(1).equals("video")) {
                            shareLinkType = ContentType.TYPE_VIDEO;
                            item = new SendingItem(shareLinkType, uri);
                        } else if (uri.getPathSegments().get(1).equals("images")) {
                            shareLinkType = ContentType.TYPE_IMAGE;
                            item = new SendingItem(shareLinkType, uri);
                        } else if (uri.getPathSegments().get(1).equals("audio")) {
                            shareLinkType = ContentType.TYPE_AUDIO;
                            item = new SendingItem(shareLinkType, uri);
                        } else if (null != checkUri(uri)) {
                            shareLinkType = ContentType.TYPE_FILE;
                            item = new SendingItem(shareLinkType, uri);
                        } else {
                            try {
                                // Opening and closing the stream only probes that the resolver can
                                // serve the uri; FileNotFoundException leaves item null.
                                InputStream is = getContentResolver().openInputStream(uri);
                                if (null != is) {
                                    try {
                                        is.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    shareLinkType = ContentType.TYPE_FILE;
                                    item = new SendingItem(shareLinkType, uri);
                                }
                            } catch (FileNotFoundException e) {
                                Log.d("SendActivity", "uri = " + uri);
                                Log.d("SendActivity", "Can not get the uri in content resolver !");
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                        Log.e("SendActivity", "IndexOutOfBoundsException at parsing uri !!!");
                        ZenLogger.appendLog("SendActivity", "parsing uri Exception. e.message=" + e.getMessage());
                        e.printStackTrace();
                        ZenLoggerUtils.saveLog(mGlobalVariable);
                        if (null != checkUri(uri)) {
                            shareLinkType = ContentType.TYPE_FILE;
                            item = new SendingItem(shareLinkType, uri);
                        } else {
                            try {
                                InputStream is = getContentResolver().openInputStream(uri);
                                if (null != is) {
                                    try {
                                        is.close();
                                    } catch (IOException e1) {
                                        e1.printStackTrace();
                                    }
                                    shareLinkType = ContentType.TYPE_FILE;
                                    item = new SendingItem(shareLinkType, uri);
                                }
                            } catch (FileNotFoundException e2) {
                                Log.d("SendActivity", "uri = " + uri);
                                Log.d("SendActivity", "Can not get the uri in content resolver !");
                            }
                        }

                    }
                }
            } else if (extras.containsKey(Intent.EXTRA_TEXT)) {
                String content = extras.getString(Intent.EXTRA_TEXT);
                // getString returns null for a non-String value such as a styled CharSequence, so
                // toString() supplies the text instead.
                if (content == null) content = extras.get(Intent.EXTRA_TEXT).toString();

                String subject = extras.getString(Intent.EXTRA_SUBJECT);
                String extension = "txt";
                int httpIndex = content.indexOf("http");

                if (-1 != httpIndex) {
                    String link = content.substring(content.indexOf("http"));
                    if (link.compareTo(content) == 0) {
                        //content is only "http ..." string, save as "html"
                        extension = "html";
                    }
                }

                uri = Utils.writeIntoFile(getApplicationContext(), content, subject, extension);
                if (null != checkUri(uri)) {
                    shareLinkType = ContentType.TYPE_FILE;
                    item = new SendingItem(shareLinkType, uri);
                }
            } else if (extras.containsKey(Intent.EXTRA_HTML_TEXT)) {
                String content = extras.getString(Intent.EXTRA_HTML_TEXT);
                String subject = extras.getString(Intent.EXTRA_SUBJECT);

                uri = Utils.writeIntoFile(getApplicationContext(), content, subject, "txt");
                if (null != checkUri(uri)) {
                    shareLinkType = ContentType.TYPE_FILE;
                    item = new SendingItem(shareLinkType, uri);
                }
            } else {
                Log.e("SendActivity", "From ACTION_SEND, there is no field of EXTRA_STREAM, EXTRA_TEXT, EXTRA_HTML_TEXT");
            }

            // check whether item is available or not
            if (item != null) {
                mSendingItems.add(item);
            } else {
                Toast.makeText(mContext, R.string.file_not_supported, Toast.LENGTH_LONG).show();
                stopSelf();
                return;
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(i.getAction())) {
            Log.w("SendActivity", "In ACTION_SEND_Multiple, intent type is: " + i.getType());
            // Each uri is classified as in the single share, but one unsupported uri finishes the
            // whole activity, after the earlier uris were already added.
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                ArrayList<Parcelable> uriArray = (ArrayList<Parcelable>) extras.get(Intent.EXTRA_STREAM);
                for (Parcelable p : uriArray) {
                    SendingItem item = null;
                    // Every parcelable is read through its string form and parsed again as a Uri.
                    uri = Uri.parse(p.toString());
                    if (isAppPrivateFile(uri)) {
                        Log.d("SendActivity", "uri = " + uri);
                    } else if (isDownloadsDocument(uri)) {
                        String id = uri.getPathSegments().get(1);
                        uri = ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                        if (null != checkUri(uri)) {
                            shareLinkType = ContentType.TYPE_FILE;
                            item = new SendingItem(shareLinkType, uri);
                        }
                    } else if (uri instanceof Uri) {
                        Log.w("SendActivity", "URi is " + uri.toString());
                        try {
                            if (uri.getPathSegments().get(1).equals("video")) {
                                shareLinkType = ContentType.TYPE_VIDEO;
                                item = new SendingItem(shareLinkType, uri);
                            } else if (uri.getPathSegments().get(1).equals("images")) {
                                shareLinkType = ContentType.TYPE_IMAGE;
                                item = new SendingItem(shareLinkType, uri);
                            } else if (uri.getPathSegments().get(1).equals("audio")) {
                                shareLinkType = ContentType.TYPE_AUDIO;
                                item = new SendingItem(shareLinkType, uri);
                            } else if (0 == uri.getScheme().compareToIgnoreCase("content")) {
                                if (null != checkUri(uri)) {
                                    shareLinkType = ContentType.TYPE_FILE;
                                    item = new SendingItem(shareLinkType, uri);
                                } else {
                                    try {
                                        InputStream is = getContentResolver().openInputStream(uri);
                                        if (null != is) {
                                            try {
                                                is.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            shareLinkType = ContentType.TYPE_FILE;
                                            item = new SendingItem(shareLinkType, uri);
                                        }
                                    } catch (FileNotFoundException e) {
                                        Log.d("SendActivity", "uri = " + uri);
                                        Log.d("SendActivity", "Can not get the uri in content resolver !");
                                    }
                                }
                            } else if (0 == uri.getScheme().compareToIgnoreCase("file")) {
                                File aFile = new File(uri.getPath());
                                if (aFile.isDirectory()) {
                                    shareLinkType = ContentType.TYPE_FOLDER;
                                    item = new SendingItem(shareLinkType, uri);
                                    item.setPickerType(extras.getInt("intent.key.picker.type", -1));
                                } else {
                                    shareLinkType = ContentType.TYPE_FILE;
                                    item = new SendingItem(shareLinkType, uri);
                                }
                            } else {
                                shareLinkType = ContentType.TYPE_FILE;
                                item = new SendingItem(shareLinkType, uri);
                            }
                        } catch (IndexOutOfBoundsException e) {
                            Log.e("SendActivity", "IndexOutOfBoundsException at parsing uri !!!");
                            ZenLogger.appendLog("SendActivity", "parsing uri Exception. e.message=" + e.getMessage());
                            e.printStackTrace();
                            ZenLoggerUtils.saveLog(mGlobalVariable);
                            if (null != checkUri(uri)) {
                                shareLinkType = ContentType.TYPE_FILE;
                                item = new SendingItem(shareLinkType, uri);
                            } else {
                                Log.d("SendActivity", "uri = " + uri);
                                Log.d("SendActivity", "Can not get the uri in content resolver !");
                            }
                        }
                    }

                    // check whether item is available or not
                    if (item != null) {
                        mSendingItems.add(item);
                    } else {
                        Toast.makeText(mContext, R.string.file_not_supported, Toast.LENGTH_LONG).show();
                        stopSelf();
                        return;
                    }
                }
            } else {
                Log.e("SendActivity", "From ACTION_SEND_MULTIPLE, there is no field of EXTRA_STREAM");

                Toast.makeText(mContext, R.string.file_not_supported, Toast.LENGTH_LONG).show();
                stopSelf();
                return;
            }
        } else if ("com.teltario.intent.backuprestore".equals(i.getAction())) {
            SendingItem item = null;
            String path = "";
            path = extras.getString("path");
            if (path != null && !isAppPrivateFile(new File(path))) {
                File aFile = new File(path);
                uri = Uri.fromFile(aFile);
                // We just send a folder
                if (aFile.isDirectory()) {
                    shareLinkType = ContentType.TYPE_FOLDER;
                    item = new SendingItem(shareLinkType, uri);
                    item.setPickerType(-1);
                } else {
                    Log.e("SendActivity", "ERROR in INTENT_BACKUP_RESTORE !!!");
                    Log.e("SendActivity", "The item of path should be a folder");
                }
            }

            // check whether item is available
            if (item != null) {
                mSendingItems.add(item);
                mSendingItems.bFromASUSBackup = true;
            } else {
                Toast.makeText(mContext, R.string.file_not_supported, Toast.LENGTH_LONG).show();
                stopSelf();
                return;
            }
        }

        // Reached only when no branch returned early; the activity's intent is cleared.
        this.setIntent(null);
    }

    /**
     * Matches by authority; a null authority gives false because the constant is the receiver of
     * equals. The same holds for isContactsDocument.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isContactsDocument(Uri uri) {
        return "com.android.contacts".equals(uri.getAuthority());
    }

    /**
     * A null MIME type gives false; the match ignores case.
     */
    public static boolean isBugReport(String MIMEType) {
        return "application/vnd.android.bugreport".equalsIgnoreCase(MIMEType);
    }

    /**
     * Reads the whole stream into a String in 4096-byte chunks, decoding each chunk with the
     * platform charset. Any exception is logged and gives null, which is then passed on to
     * Utils.writeIntoFile.
     */
    protected String createVcardByExport(Uri uri) {
        String result = null;
        try {
            InputStream is = getContentResolver().openInputStream(uri);
            byte[] buffer = new byte[4096];
            int n;
            StringBuffer sb = new StringBuffer();
            while ((n = is.read(buffer)) != -1) {
                sb.append(new String(buffer, 0, n));
            }
            result = sb.toString();
        } catch (Exception e) {
            Log.e("SendActivity", "Failed to read a contact:");
            ZenLogger.appendLog("SendActivity", "read a contact Exception. e.message=" + e.getMessage());
            e.printStackTrace();
            ZenLoggerUtils.saveLog(mGlobalVariable);
        }

        return result;
    }

    /**
     * Copies the shared report into the app data folder under the uri's last path part, leading
     * slash included: path /reports/br.zip gives name "/br.zip" and file <dataDir>/br.zip. Copy
     * errors are logged and the file uri is returned whether or not the copy succeeded.
     */
    private Uri parseBugReport(Uri uri) {
        String name = uri.getPath().substring(uri.getPath().lastIndexOf("/"));
        File extractedFile = new File(this.getApplicationInfo().dataDir + name);

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {

            inputStream = getContentResolver().openInputStream(uri);
            outputStream = new FileOutputStream(extractedFile);

            byte[] buffer = new byte[1024];

            int length = 0;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
        } catch (FileNotFoundException e) {
            ZenLogger.appendLog("SendActivity", "parseBugReport Exception. e.message=" + e.getMessage());
            e.printStackTrace();
            ZenLoggerUtils.saveLog(mGlobalVariable);
        } catch (IOException e) {
            ZenLogger.appendLog("SendActivity", "parseBugReport Exception. e.message=" + e.getMessage());
            e.printStackTrace();
            ZenLoggerUtils.saveLog(mGlobalVariable);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    ZenLogger.appendLog("SendActivity", "parseBugReport Exception. e.message=" + e.getMessage());
                    e.printStackTrace();
                    ZenLoggerUtils.saveLog(mGlobalVariable);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    ZenLogger.appendLog("SendActivity", "parseBugReport Exception. e.message=" + e.getMessage());
                    e.printStackTrace();
                    ZenLoggerUtils.saveLog(mGlobalVariable);
                }
            }
        }

        return Uri.fromFile(extractedFile);
    }

    /**
     * Settles whether the network may be used before starting the service, then connects the
     * location client.
     */
    @Override
    protected void onStart() {
        ZenLogger.appendLog("SendActivity", "onStart");

        super.onStart();

        // A system property starting with "1" turns on the CTA choice: a remembered choice is read
        // from ZenLinkPrefsFile and a refusal finishes the activity, otherwise showCTADialog asks.
        // Any other value allows the network.
        String CTA_Property = ReflectionApis.getSystemProperty("persist.sys.cta.security");
        if (CTA_Property.toLowerCase().startsWith("1")) {
            // Process CTA disclaimer dialog
            if (mRememberCTA) {
                // Do not show dialog; use settings user last choose.
                mAllowNetwork = getSharedPreferences("ZenLinkPrefsFile", MODE_PRIVATE).getBoolean("cta.use.network", false);
                if (!mAllowNetwork) {
                    // This Activity will be finished and the ZenLink will not be launched.
                    finish();
                    return;
                }
            } else {
                // Show dialog and let user choose.
                showCTADialog(); // Show dialog
            }
        } else {
            // CTA_Property=0, don't need to show CTA-dialog for CTA-device
            mAllowNetwork = true;
        }

        // When the dialog is shown instead, its positive button starts and binds the service
        // itself.
        if (mAllowNetwork) {
            doStartService();
        }
        // Connects on every start; the first successful connection leads to checkLocationSettings
        // through onConnected.
        mGoogleApiClient.connect();
    }

    /**
     * Hands the result to PermissionUtils with this activity as its Listener, the route by which
     * onPermissionDenied is reached.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        PermissionUtils.onRequestPermissionResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onStop() {
        ZenLogger.appendLog("SendActivity", "onStop");

        super.onStop();
    }

    /**
     * Drops listeners and resets the static selection so a later instance starts with no receiver
     * chosen.
     */
    @Override
    protected void onDestroy() {
        Log.e("SendActivity", "onDestroy");
        ZenLogger.appendLog("SendActivity", "onDestroy");

        deinit();


        mSelectedServerPos = -1;
        mSelectedServerName = null;

        super.onDestroy();
    }


    /**
     * Only calls finish(); callers return right after it because finish() does not stop the
     * current method.
     */
    private void stopSelf() {
        finish();
    }

    /**
     * Writes the keys that onCreate reads back; the UI state stored is the model's current display
     * state, not mCurrentUIState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("save.data.recreate", true);
        outState.putBoolean(SAVE_RECEIVER_SELECTED, bReceiverSelected);
        outState.putBoolean(SAVE_FLAG_SEND_ANIMAION, flagSendAnimaing);
        outState.putInt(SAVE_SELECTED_SERVER_POS, mSelectedServerPos);
        outState.putString(SAVE_SELECTED_SERVER_NAME, mSelectedServerName);
        outState.putBoolean(SAVE_WIFIAP_CONFIG, bIsStoreWifiAPConfig);
        outState.putInt(SAVE_CURRENT_UI_STATE, mModel.mDisplayState);
        outState.putBoolean(SAVE_CONNECTIONTIMEOUT, bConnectionTimeout);
        outState.putBoolean(SAVE_TRANSFERINGTIME, bSaveTransferringTime);
        outState.putString(SAVE_PATHSTRING, mPathString);
    }

    /**
     * Finds the views and fills their first texts. The header view is sized to status bar plus
     * action bar height with a transparent background, using setBackgroundDrawable below API 16,
     * where setBackground is not available.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void init() {
        textViewColorful = (TextView) findViewById(R.id.text_clor);
        int statusH = Utils.getStatusBarHeight(this);
        int actionbarH = Utils.getActionBarHeight(this);
        textViewColorful.setHeight(statusH + actionbarH);

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            textViewColorful.setBackgroundDrawable(new ColorDrawable(0));
        } else {
            textViewColorful.setBackground(new ColorDrawable(0));
        }
        textViewColorful.setVisibility(View.VISIBLE);


        mRippleLayout = (RelativeLayout) findViewById(R.id.rl_ripple);
        lReceiving = (LinearLayout) findViewById(R.id.ll_receiving);
        lReceiving.setOnClickListener(this);

        // An empty SSID selects the timeout message without a network name.
        loadTimeoutText("");

        mReceivers = new DiscoveredReceiver();

        mSenderNameView = (TextView) findViewById(R.id.sender_name);
        if (Utils.getCurrentDeviceName(this).getBytes().length > 18) {
            mSenderNameView.setText("" + Utils.getCurrentDeviceName(this).substring(0, 6));
        } else {
            mSenderNameView.setText("" + Utils.getCurrentDeviceName(this));
        }

        mStatusView = (TextView) findViewById(R.id.status);
        mStatusView.setGravity(Gravity.CENTER);

        mStatusView.setVisibility(View.VISIBLE);
        mStatusView.setText(getResources().getString(R.string.send_scanning_a));
        mStatusView.setSingleLine(false);

        mCompletenessView = (TextView) findViewById(R.id.completeness);

        mBtnStop = (Button) findViewById(R.id.btn_stop);
        mBtnStop.setOnClickListener(this);

    }

    /**
     * A null or empty SSID picks the message without a network; any other value is formatted into
     * the message that names it.
     */
    private void loadTimeoutText(String aCurrentSSID) {
        mtimeoutText = "";
        if (null == aCurrentSSID || 0 == aCurrentSSID.compareTo("")) {
            mtimeoutText = String.format(getString(R.string.send_scan_timeout_dialog_contentWOap));
        } else {
            mtimeoutText = String.format(getString(R.string.send_scan_timeout_dialog_contentWap), aCurrentSSID);
        }
    }


    /**
     * Removing listeners stops the loops, since each numbered set restarts itself from its end
     * listener; with mRippleLayout null the ripple listeners also skip their restart.
     */
    private void deinit() {
        textViewColorful = null;
        mRippleLayout = null;
        lReceiving.setOnClickListener(null);

        if (setX != null)
            setX.removeAllListeners();
        if (setY != null)
            setY.removeAllListeners();
        if (setFade != null)
            setFade.removeAllListeners();
        if (set1 != null)
            set1.removeAllListeners();
        if (set2 != null)
            set2.removeAllListeners();
        if (set3 != null)
            set3.removeAllListeners();
        if (set4 != null)
            set4.removeAllListeners();
        if (set5 != null)
            set5.removeAllListeners();
        if (set6 != null)
            set6.removeAllListeners();
        if (set7 != null)
            set7.removeAllListeners();
        if (set8 != null)
            set8.removeAllListeners();

        mBtnStop.setOnClickListener(null);
    }

    /**
     * The id is the position getReceiverItemView gave the tapped view, so it indexes mReceivers;
     * the name becomes the receiver of the items before the connection starts.
     */
    private void sendToPeerInternal(int id) {
        mSelectedServerPos = id;
        String peerName = mReceivers.getName(id);
        mSelectedServerName = peerName;
        mSendingItems.setReceiver(peerName);
        onReceiverSelected(id);
    }

    /**
     * The stop button cancels any running send and finishes; any other view routed here is treated
     * as a receiver item whose id is its position. Every click is logged with its action.
     */
    @Override
    public void onClick(View v) {
        String clickAction = "";
        switch (v.getId()) {
            case R.id.btn_stop: {
                Log.d("SendActivity", "click btn stop");
                clickAction = "click btn_stop";
                this.notifyServiceStopBtnClicked();
                stopSelf();
                break;
            }

            default: {
                String receiverName = (String) v.getTag();
                Log.d("SendActivity", "click receiver : " + receiverName + ", id : "
                        + v.getId());
                clickAction = "click receiver : " + receiverName;
                this.sendToPeerInternal(v.getId());
                break;
            }
        }
        FlurryParams = new HashMap();
        FlurryParams.put("id", clickAction);
        mGlobalVariable.logFlurryEvent(String.format("SendActivity - %s", "Click btn"), FlurryParams);
    }

    /**
     * Locks the row, shows state 25, stops the device broadcaster and connects by receiver type.
     * Type 1 joins the receiver's group by the SSID that Utils.NameToSSID derives from its name;
     * if joining fails, state 22 finishes the activity and a toast reports it. Type 2 sends
     * through the failover session. Other types stop after state 25. mCCFManagerService must be
     * bound here.
     */
    public void onReceiverSelected(int id) {
        bReceiverSelected = true;
        mGlobalVariable.availableAction++;

        disableView();
        mModel.setDisplayState(25);

        mCCFManagerService.stopDeviceBroadcaster();
        // mSelectedServerPos equals id here, since sendToPeerInternal sets it just before calling.
        if (1 == mReceivers.getReceiverType(mSelectedServerPos)) {
//ssid
            Log.d("SendActivity", "onReceiverSelected: RECEIVER_TYPE_SSID");

            ScanResult scanResult = mReceivers.getScanResult(id);
            if (scanResult != null) {
                Log.d("SendActivity", "onReceiverSelected: RECEIVER_TYPE_SSID, SSID = " + scanResult.SSID
                        + ", BSSID = " + scanResult.BSSID);
            }

            boolean bJoinNetwork = mCCFManagerService.joinGroup(Utils.NameToSSID(mSelectedServerName));
            if (bJoinNetwork) {
                // Items reach the service before the animation starts and, for failover, before
                // sendViaFailover is called.
                passSendInfoToService();
                startSendAnimation();
            } else {
                mModel.setDisplayState(22);

                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, getString(R.string.file_wifi_connection_reason_code_33),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        } else if (2 == mReceivers.getReceiverType(mSelectedServerPos)) {
//failover
            Log.d("SendActivity", "onReceiverSelected: RECEIVER_TYPE_FAILOVER");

            passSendInfoToService();
            startSendAnimation();
            mCCFManagerService.sendViaFailover(mReceivers.getFailoverSession(id));
        }
    }

    /**
     * Clearing mLastReceivers forces the next startScanAnimation to rebuild the row.
     */
    private void disableView() {
        mLastReceivers = null;
        lReceiving.setClickable(false);
    }

    /**
     * Back asks for confirmation instead of leaving at once.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            fnShowExitDialog();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Seven rings start 500 ms apart. Each cycle lasts 3501 ms, the scale part being the longest,
     * and restarts with no delay, so the rings keep their 500 ms spacing until a receiver is
     * chosen.
     */
    private void startRippleAnimation() {
        getRippleAnimation(R.id.iv_ripple_0, 0, 1).start();
        getRippleAnimation(R.id.iv_ripple_1, 500, 2).start();
        getRippleAnimation(R.id.iv_ripple_2, 1000, 3).start();
        getRippleAnimation(R.id.iv_ripple_3, 1500, 4).start();
        getRippleAnimation(R.id.iv_ripple_4, 2000, 5).start();
        getRippleAnimation(R.id.iv_ripple_5, 2500, 6).start();
        getRippleAnimation(R.id.iv_ripple_6, 3000, 7).start();

    }

    /**
     * Builds one ring cycle: scale grows from 1 to 12 over 3500 ms and snaps to 0 in 1 ms, while
     * alpha rises from 0.3 to 0.7 over 2333 ms and fades to 0 over 1167 ms, finishing together.
     * The end listener brings the ring to the front and restarts with no delay while no receiver
     * is chosen and mRippleLayout is set. Sequences 1 to 8 fill set1 to set8; any other returns
     * set1 unchanged.
     */
    private AnimatorSet getRippleAnimation(int pointID, int delay, int sequence) {
        final ImageView mPhoto = (ImageView) findViewById(pointID);

        ObjectAnimator inX = ObjectAnimator.ofFloat(mPhoto, "scaleX", 1, 12);
        inX.setDuration(3500);
        inX.setInterpolator(new LinearInterpolator());
        ObjectAnimator inY = ObjectAnimator.ofFloat(mPhoto, "scaleY", 1, 12);
        inY.setDuration(3500);
        inY.setInterpolator(new LinearInterpolator());
        ObjectAnimator outX = ObjectAnimator.ofFloat(mPhoto, "scaleX", 12, 0);
        outX.setDuration(1);
        ObjectAnimator outY = ObjectAnimator.ofFloat(mPhoto, "scaleY", 12, 0);
        outY.setDuration(1);

        ObjectAnimator animFadein = ObjectAnimator.ofFloat(mPhoto, "alpha", 0.3f, 0.7f);
        animFadein.setDuration(2333);
        ObjectAnimator animFadeOut = ObjectAnimator.ofFloat(mPhoto, "alpha", 0.7f, 0.0f);
        animFadeOut.setDuration(1167);

        // The scratch sets are replaced on every call; the numbered set built below captures these
        // new objects.
        setX = new AnimatorSet();
        setX.playSequentially(inX, outX);

        setY = new AnimatorSet();
        setY.playSequentially(inY, outY);

        setFade = new AnimatorSet();
        setFade.play(animFadeOut).after(animFadein);

        switch (sequence) {
            case 1:
                set1 = new AnimatorSet();
                set1.playTogether(setFade, setX, setY);
                set1.setStartDelay(delay);

                set1.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mPhoto.setVisibility(View.VISIBLE);
                        if (!bReceiverSelected && null != mRippleLayout) {
                            mRippleLayout.bringChildToFront(mPhoto);
                            mRippleLayout.postInvalidate();
                            set1.setStartDelay(0);
                            set1.start();
                        }
                    }

                });

                return set1;
            case 2:
                set2 = new AnimatorSet();
                set2.playTogether(setFade, setX, setY);
                set2.setStartDelay(delay);

                set2.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mPhoto.setVisibility(View.VISIBLE);
                        if (!bReceiverSelected && null != mRippleLayout) {
                            mRippleLayout.bringChildToFront(mPhoto);
                            mRippleLayout.postInvalidate();
                            set2.setStartDelay(0);
                            set2.start();
                        }
                    }

                });

                return set2;
            case 3:
                set3 = new AnimatorSet();
                set3.playTogether(setFade, setX, setY);
                set3.setStartDelay(delay);

                set3.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mPhoto.setVisibility(View.VISIBLE);
                        if (!bReceiverSelected && null != mRippleLayout) {
                            mRippleLayout.bringChildToFront(mPhoto);
                            mRippleLayout.postInvalidate();
                            set3.setStartDelay(0);
                            set3.start();
                        }
                    }

                });

                return set3;
            case 4:
                set4 = new AnimatorSet();
                set4.playTogether(setFade, setX, setY);
                set4.setStartDelay(delay);

                set4.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mPhoto.setVisibility(View.VISIBLE);
                        if (!bReceiverSelected && null != mRippleLayout) {
                            mRippleLayout.bringChildToFront(mPhoto);
                            mRippleLayout.postInvalidate();
                            set4.setStartDelay(0);
                            set4.start();
                        }
                    }

                });

                return set4;
            case 5:
                set5 = new AnimatorSet();
                set5.playTogether(setFade, setX, setY);
                set5.setStartDelay(delay);

                set5.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mPhoto.setVisibility(View.VISIBLE);
                        if (!bReceiverSelected && null != mRippleLayout) {
                            mRippleLayout.bringChildToFront(mPhoto);
                            mRippleLayout.postInvalidate();
                            set5.setStartDelay(0);
                            set5.start();
                        }
                    }

                });

                return set5;

            case 6:
                set6 = new AnimatorSet();
                set6.playTogether(setFade, setX, setY);
                set6.setStartDelay(delay);

                set6.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mPhoto.setVisibility(View.VISIBLE);
                        if (!bReceiverSelected && null != mRippleLayout) {
                            mRippleLayout.bringChildToFront(mPhoto);
                            mRippleLayout.postInvalidate();
                            set6.setStartDelay(0);
                            set6.start();
                        }
                    }

                });

                return set6;
            case 7:
                set7 = new AnimatorSet();
                set7.playTogether(setFade, setX, setY);
                set7.setStartDelay(delay);

                set7.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mPhoto.setVisibility(View.VISIBLE);
                        if (!bReceiverSelected && null != mRippleLayout) {
                            mRippleLayout.bringChildToFront(mPhoto);
                            mRippleLayout.postInvalidate();
                            set7.setStartDelay(0);
                            set7.start();
                        }
                    }

                });

                return set7;
            case 8:
                set8 = new AnimatorSet();
                set8.playTogether(setFade, setX, setY);
                set8.setStartDelay(delay);

                set8.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mPhoto.setVisibility(View.VISIBLE);
                        if (!bReceiverSelected && null != mRippleLayout) {
                            mRippleLayout.bringChildToFront(mPhoto);
                            mRippleLayout.postInvalidate();
                            set8.setStartDelay(0);
                            set8.start();
                        }
                    }

                });

                return set8;
            default:
                return set1;

        }

    }

    /**
     * Left margin between receiver icons: the width minus (2n + 1) half-icon widths, split over n
     * gaps. Portrait uses the screen width, landscape the measured width of view_left. With width
     * 1080 px, n 2 and a 300 px icon: (1080 - 5 * 300 / 2) / 2 = (1080 - 750) / 2 = 165.
     */
    private int getReceiverMargins(int receiverCount) {
        int width = 0;
        int ReceiverIconWidthPx = Utils.dpToPixel(
                150, mContext);
        int display_mode = this.getResources().getConfiguration().orientation;
        if (Configuration.ORIENTATION_PORTRAIT == display_mode) {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            width = dm.widthPixels;
        } else if (Configuration.ORIENTATION_LANDSCAPE == display_mode) {
            View left = findViewById(R.id.view_left);
            width = left.getMeasuredWidth();
        }

        int ret = (width - (receiverCount * 2 + 1) * ReceiverIconWidthPx / 2)
                / receiverCount;

        return ret;
    }

    /**
     * Inflates a clickable receiver item whose id is its position and whose tag is its name, the
     * two values onClick reads back. Items after the first get a left margin from
     * getReceiverMargins for 4, 3 or 2 receivers under layout mode 1000, 1001 or 1002; other modes
     * keep the layout's margins. Icon and name play the pop-up animations.
     */
    private View getReceiverItemView(int position, ViewGroup parent, String receiverName) {
        Animation amBallPopup = AnimationUtils.loadAnimation(this, R.anim.ball_popup);
        Animation amNamePopup = AnimationUtils.loadAnimation(this, R.anim.name_popup);

        View v = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.receiver_item_horizontal, parent, false);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
        if (0 != position) {
            switch (LayoutUtils.getMode(this)) {
                case 1000:
                    lp.setMargins(getReceiverMargins(4), 0, 0, 0);
                    break;
                case 1001:
                    lp.setMargins(getReceiverMargins(3), 0, 0, 0);
                    break;
                case 1002:
                    lp.setMargins(getReceiverMargins(2), 0, 0, 0);
                    break;
            }
        }

        v.setLayoutParams(lp);
        v.setId(position);
        v.setTag(receiverName);
        v.setClickable(true);
        v.setOnClickListener(this);
        ImageView iv = (ImageView) v.findViewById(R.id.receiver_image_item);

        iv.startAnimation(amBallPopup);
        TextView tv = (TextView) v.findViewById(R.id.receiver_name_item);
        tv.setText(receiverName);
        tv.startAnimation(amNamePopup);
        return v;
    }

    /**
     * Same layout, not clickable, showing the chosen receiver's name; bAnim decides whether the
     * pop-up animations play.
     */
    private View getReceivingItemView(ViewGroup parent, boolean bAnim) {
        Animation amBallPopup = AnimationUtils.loadAnimation(this, R.anim.ball_popup);
        Animation amNamePopup = AnimationUtils.loadAnimation(this, R.anim.name_popup);

        View v = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.receiver_item_horizontal, parent, false);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
        v.setLayoutParams(lp);
        v.setClickable(false);

        ImageView iv = (ImageView) v.findViewById(R.id.receiver_image_item);

        if (bAnim)
            iv.startAnimation(amBallPopup);
        iv.setClickable(false);

        TextView tv = (TextView) v.findViewById(R.id.receiver_name_item);
        tv.setText(mSelectedServerName);

        if (bAnim)
            tv.startAnimation(amNamePopup);
        tv.setClickable(false);

        return v;
    }

    /**
     * Returns true when the row needs redrawing: either list is null, the sizes differ, or a name
     * differs at the same index. ["A","B"] against ["A","B"] gives false; against ["B","A"] gives
     * true.
     */
    private boolean compareReceiverList(ArrayList<String> aReceivers) {
        boolean bRet = true;
        if (null != mLastReceivers && null != aReceivers && mLastReceivers.size() == aReceivers.size()) {
            bRet = false;
            for (int i = 0; i < mLastReceivers.size(); i++) {
                if (0 != mLastReceivers.get(i).compareTo(aReceivers.get(i))) {
                    bRet = true;
                    break;
                }
            }
        }
        return bRet;
    }

    /**
     * Redraws the receiver row from mReceivers only when the names changed. With at least one
     * receiver the hint text appears; with none, the existing row is left as it was. Each redraw
     * logs the receiver count.
     */
    private void startScanAnimation() {
        int receiverCount;
        int i;

        ArrayList<String> receivers = new ArrayList<String>();
        for (i = 0; i < mReceivers.size(); i++) {
            receivers.add(mReceivers.getName(i));
        }

        receiverCount = receivers.size();

        if (receiverCount > 0) {
            mStatusView.setVisibility(View.VISIBLE);
            mStatusView.setText(String.format(getString(R.string.send_scan_hint)));
        }

        if (compareReceiverList(receivers)) {
            mLastReceivers = receivers;

            switch (receiverCount) {
                case 0:
                    break;
                default:
                    lReceiving.setClickable(false);
                    lReceiving.removeAllViews();

                    FlurryParams = new HashMap();
                    FlurryParams.put("count", String.valueOf(receiverCount));
                    mGlobalVariable.logFlurryEvent(String.format("SendActivity - %s", "Scanned receiver count"), FlurryParams);

                    for (i = 0; i < receiverCount; i++) {
                        View v = getReceiverItemView(i, lReceiving, receivers.get(i));
                        lReceiving.addView(v);
                    }
                    break;
            }
        }
    }

    /**
     * Replaces the row with the chosen receiver and starts the four dots 200 ms apart; with
     * exactly one receiver the replacement item shows no pop-up animation.
     */
    private void startSendAnimation() {
        flagSendAnimaing = true;
        lReceiving.setClickable(false);
        lReceiving.removeAllViews();
        if (1 != mReceivers.size()) {
            lReceiving.addView(getReceivingItemView(lReceiving, true));
        } else {
            lReceiving.addView(getReceivingItemView(lReceiving, false));
        }

        getPointAnim(R.id.point_1, 0, 1).start();
        getPointAnim(R.id.point_2, 200, 2).start();
        getPointAnim(R.id.point_3, 400, 3).start();
        getPointAnim(R.id.point_4, 600, 4).start();

    }

    /**
     * One dot cycle grows and fades in over 400 ms, holds for keep + 200 ms, then shrinks and
     * fades out over 200 ms. For sequence s, alpha is 0.23 * s, scale 0.55 + 0.11 * s and keep (4
     * - s) * 200. s 1 gives alpha 0.23, scale 0.66, an 800 ms hold and a 1400 ms cycle; s 4 gives
     * alpha 0.92, scale 0.99, a 200 ms hold and an 800 ms cycle.
     */
    private AnimatorSet getPointAnim(int imageID, int delay, float sequence) {
        final View point = findViewById(imageID);
        float alpha = 0.23f * sequence;
        float scale = 0.55f + 0.11f * sequence;
        int keep = (4 - (int) sequence) * 200;
        Log.w("SendActivity", "alpha = " + alpha + " keep " + keep);

        ObjectAnimator inX = ObjectAnimator.ofFloat(point, "scaleX", 0, scale);
        inX.setDuration(400);
        inX.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator inY = ObjectAnimator.ofFloat(point, "scaleY", 0, scale);
        inY.setDuration(400);
        inY.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(point, "alpha", 0, alpha);
        fadeIn.setDuration(400);

        // All three hold animators set alpha, so in setX and setY they only fill the time between
        // growing and shrinking.
        ObjectAnimator keepx = ObjectAnimator.ofFloat(point, "alpha", alpha);
        keepx.setDuration(keep + 200);
        ObjectAnimator keepy = ObjectAnimator.ofFloat(point, "alpha", alpha);
        keepy.setDuration(keep + 200);
        ObjectAnimator keepf = ObjectAnimator.ofFloat(point, "alpha", alpha);
        keepf.setDuration(keep + 200);

        ObjectAnimator outX = ObjectAnimator.ofFloat(point, "scaleX", scale, 0);
        outX.setDuration(200);
        outX.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator outY = ObjectAnimator.ofFloat(point, "scaleY", scale, 0);
        outY.setDuration(200);
        outY.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(point, "alpha", alpha, 0);
        fadeOut.setDuration(200);


        setX = new AnimatorSet();
        setX.playSequentially(inX, keepx, outX);

        setY = new AnimatorSet();
        setY.playSequentially(inY, keepy, outY);

        setFade = new AnimatorSet();
        setFade.playSequentially(fadeIn, keepf, fadeOut);

        // Unlike the ripples, the end listener restarts the dot set unconditionally with its
        // original start delay, so a dot repeats until deinit removes the listener or the set
        // field is replaced. Any other sequence returns set1 unchanged.
        switch ((int) sequence) {
            case 1:
                set1 = new AnimatorSet();
                set1.setStartDelay(delay);
                set1.playTogether(setX, setY, setFade);

                set1.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        point.setVisibility(View.VISIBLE);
                        set1.setStartDelay(delay);
                        set1.start();
                    }

                });

                return set1;
            case 2:
                set2 = new AnimatorSet();
                set2.setStartDelay(delay);
                set2.playTogether(setX, setY, setFade);

                set2.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        point.setVisibility(View.VISIBLE);
                        set2.setStartDelay(delay);
                        set2.start();
                    }

                });

                return set2;
            case 3:
                set3 = new AnimatorSet();
                set3.setStartDelay(delay);
                set3.playTogether(setX, setY, setFade);

                set3.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        point.setVisibility(View.VISIBLE);
                        set3.setStartDelay(delay);
                        set3.start();
                    }

                });

                return set3;
            case 4:
                set4 = new AnimatorSet();
                set4.setStartDelay(delay);
                set4.playTogether(setX, setY, setFade);

                set4.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        point.setVisibility(View.VISIBLE);
                        set4.setStartDelay(delay);
                        set4.start();
                    }

                });

                return set4;
            default:
                return set1;

        }

    }


    /**
     * Does nothing once finishing; the fragment reports the choice back through onDialogConfirmed
     * or onDialogDenied.
     */
    public void fnShowExitDialog() {
        if (isFinishing()) {
            return;
        }

        ExitDialogFragment exitDialog = ExitDialogFragment.newInstance("TAG_SEND_ACTIVITY",
                getResources().getString(R.string.cta_title), getResources().getString(R.string.alert_exit_middle_of_transferring));
        exitDialog.show(getFragmentManager(), "TAG_SEND_ACTIVITY");

    }

    /**
     * Logs the confirmed exit and the back press, then finishes; onPause then stops the service
     * because isFinishing is true.
     */
    @Override
    public void onDialogConfirmed(String tag) {
        FlurryParams = new HashMap();
        FlurryParams.put("Confirmed", "true");
        mGlobalVariable.logFlurryEvent(String.format("SendActivity - %s", "Show exit dialog"), FlurryParams);

        FlurryParams = new HashMap();
        FlurryParams.put("id", "press back btn");
        mGlobalVariable.logFlurryEvent(String.format("SendActivity - %s", "Click btn"), FlurryParams);

        finish();
    }

    @Override
    public void onDialogDenied(String tag) {
        FlurryParams = new HashMap();
        FlurryParams.put("Confirmed", "false");
        mGlobalVariable.logFlurryEvent(String.format("SendActivity - %s", "Show exit dialog"), FlurryParams);
    }

    /**
     * Hands the whole item list to the service; sendToPeerInternal has already set its receiver.
     */
    private void passSendInfoToService() {
        mCCFManagerService.addSendingItems(mSendingItems);
    }

    /**
     * Without a bound service the stop button only finishes the activity.
     */
    private void notifyServiceStopBtnClicked() {
        if (mCCFManagerService != null)
            mCCFManagerService.CancelSending();
    }

    /**
     * Reports total and connecting times once. It needs startTransDate, set on state 23, and a
     * connectingSec of 0 or more, set on the first progress update. Started at t and ended at t +
     * 65000 ms, the total is 65 s, bucketed by Utils.getTransferringTimeRange. The service fields
     * are reset afterwards whether or not anything was logged.
     */
    private void logTransferringTimeForFlurry() {
        if (null != mCCFManagerService && bSaveTransferringTime == false) {
            bSaveTransferringTime = true;
            if (null != mCCFManagerService.startTransDate && -1 < mCCFManagerService.connectingSec) {
                Date endTransDate = new Date(System.currentTimeMillis());
                long diff = endTransDate.getTime() - mCCFManagerService.startTransDate.getTime();
                if (0 < diff) {
                    FlurryParams = new HashMap();
                    FlurryParams.put("Total transferring time", Utils.getTransferringTimeRange(TimeUnit.MILLISECONDS.toSeconds(diff)));
                    FlurryParams.put("Connecting time", Utils.getTransferringTimeRange(mCCFManagerService.connectingSec));
                    mGlobalVariable.logFlurryEvent("File transferring time (by range)", FlurryParams);
                }
            }
            mCCFManagerService.startTransDate = null;
            mCCFManagerService.connectingSec = -1;
        }
    }

    /**
     * Observer callback from the model. It acts only when the notification's argument is a
     * UIStateModel and draws inside runOnUiThread, because onEvent may post from another thread.
     * The local mModel shadows the field.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof UIStateModel) {
            final UIStateModel mModel = (UIStateModel) data;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (mModel.mDisplayState) {
                        // State 21: on the first progress after state 23, the seconds since
                        // startTransDate become connectingSec, so 4500 ms gives 4. Progress -1
                        // leaves the text alone, values are capped at 100, and 57 prints as the
                        // size text followed by "  (57%)".
                        case 21:
                            if (null != mCCFManagerService) {
                                if (-1 == mCCFManagerService.connectingSec && null != mCCFManagerService.startTransDate) {
                                    Date endTransDate = new Date(System.currentTimeMillis());
                                    long diff = endTransDate.getTime() - mCCFManagerService.startTransDate.getTime();
                                    if (0 < diff) {
                                        mCCFManagerService.connectingSec = TimeUnit.MILLISECONDS.toSeconds(diff);
                                    }
                                }
                            }


                            mStatusView.setVisibility(View.VISIBLE);
                            mStatusView.setText(String.format(getString(R.string.send_connecting), mSelectedServerName));

                            mCompletenessView.setVisibility(View.VISIBLE);

                            if (!flagSendAnimaing)
                                startSendAnimation();

                            lReceiving.setClickable(false);

                            if (-1 != mModel.mProgress) {
                                int completeness = mModel.mProgress;
                                if (completeness > 100)
                                    completeness = 100;
                                if (0 != mModel.mTotalSize) {
                                    mTransferringStatus = Utils.getTransferringStatus(mModel.mTotalSize, mModel.mSendSize);
                                }
                                mCompletenessView.setText(mTransferringStatus + "  (" + completeness + "%)");
                            }
                            break;

                        // State 22 logs the timing and finishes the activity.
                        case 22:
                            logTransferringTimeForFlurry();
                            stopSelf();
                            break;

                        // State 23 starts the transfer clock once and shows step 2 of 3.
                        case 23:
                            if (null != mCCFManagerService) {
                                if (null == mCCFManagerService.startTransDate) {
                                    mCCFManagerService.startTransDate = new Date(System.currentTimeMillis());
                                }
                            }

                            mStatusView.setVisibility(View.VISIBLE);
                            mStatusView.setText("(2/3) " +  String.format(getString(R.string.send_prepare_connecting)));
                            break;


                        case 24:
                            mStatusView.setVisibility(View.VISIBLE);
                            mStatusView.setText(String.format(getString(R.string.send_connecting), mSelectedServerName));
                            break;


                        case 25:
                            mStatusView.setVisibility(View.VISIBLE);
                            mStatusView.setText("(1/3) " + String.format(getString(R.string.send_prepare_scanning)));
                            break;

                        // Any other state, 20 included, refreshes the scan status and receiver
                        // row, but only before a receiver is chosen.
                        default:
                            if (!bReceiverSelected) {
                                mStatusView.setVisibility(View.VISIBLE);
                                mStatusView.setText(mModel.mInfoString);

                                if (null != mModel.mReceivers) {
                                    mReceivers = mModel.mReceivers;
                                }

                                mCompletenessView.setVisibility(View.INVISIBLE);
                                startScanAnimation();
                            }
                            break;

                    }
                }
            });
        }
    }

    /**
     * Runs on the posting thread, since no thread mode is given; it only writes to mModel, and
     * update() does the drawing on the UI thread.
     */
    @Subscribe
    public void onEvent(SendingSessionEvt sessionEvt) {
        // Discovery results count only while the service is scanning. The first result becomes the
        // model's receiver set; later ones replace its SSID list and add the first failover
        // session they carry. Once any receiver is known, a showing scan timeout dialog is closed.
        if (SESSION_START == sessionEvt.mSessionState) {
            if (null != mCCFManagerService && mCCFManagerService.ServiceState() == SERVICE_SENDER_SCANNING) {
                mModel.mInfoString = getResources().getString(R.string.send_scanning_a);

                if (null != sessionEvt.mReceivers) {

                    if (null == mModel.mReceivers) {
                        mModel.mReceivers = sessionEvt.mReceivers;
                    } else {
                        List<ScanResult> ssids = sessionEvt.mReceivers.getFoundSSID();
                        List<FailoverDiscoveredSession> failover = sessionEvt.mReceivers.getFoundFailoverDiscoveredSessions();
                        if (null != ssids) {
                            mModel.mReceivers.setFoundSSID(ssids);
                        }
                        if (null != failover) {
                            mModel.mReceivers.addFoundFailOverSession(failover.get(0));
                        }
                    }

                    mModel.setDisplayState(20);
                    if (null != mModel.mReceivers && 0 < mModel.mReceivers.size()) {
                        this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (null != changelogDialogFragment && null != changelogDialogFragment.getDialog() &&
                                        changelogDialogFragment.getDialog().isShowing())
                                    changelogDialogFragment.dismiss();
                            }
                        });
                    }
                }
            } // end of ServiceState()
        } else if (SESSION_CONNECTING == sessionEvt.mSessionState) {
            // Moves to step 2 of 3 only while the service is in SERVICE_SENDER_CCFDISCOVERING; the
            // service must be bound here.
            if (mCCFManagerService.ServiceState() == SERVICE_SENDER_CCFDISCOVERING) {
                mModel.setDisplayState(23);
            }
        } else if (SESSION_PROGRESS == sessionEvt.mSessionState) {
            mModel.setProgress(sessionEvt.mProgress, sessionEvt.mTotalSize, sessionEvt.mSendSize);
            mModel.setDisplayState(21);

        } else if (SESSION_END == sessionEvt.mSessionState) {
            mModel.setDisplayState(22);

        } else if (SESSION_HAVE_SEND_FILE_LIST == sessionEvt.mSessionState) {
            mModel.setDisplayState(24);
        } else if (SESSION_DISMISS_CONNECTIONTIMEOUT_DIALOG == sessionEvt.mSessionState) {
            // bConnectionTimeout is cleared only when the dialog was showing, so a recreated
            // activity won't show it again. Every connection posts this event, timeout or not.
            if (mConnectionTimeoutDialog != null && mConnectionTimeoutDialog.isShowing()) {
                mConnectionTimeoutDialog.dismiss();
                bConnectionTimeout = false;
            }
        }
    }

    /**
     * Runs on the main thread. A find-AP timeout builds a new dialog fragment each time but loads
     * its text only while no earlier fragment exists, so later timeouts reuse the first text; a
     * null SSID or "0x" counts as no network. The dialog shows only if no receiver has been found
     * and the activity is not finishing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SendingTimeoutEvt timeoutEvt) {
        if (SendingTimeoutEvt.SendingTimeoutEnum.TIMEOUT_FIND_AP == timeoutEvt.mSendingTimeout) {
            if (null == changelogDialogFragment) {
                if (null != timeoutEvt.mCurrentNetworkSSID && 0 != timeoutEvt.mCurrentNetworkSSID.compareTo("0x")) {
                    loadTimeoutText(timeoutEvt.mCurrentNetworkSSID);
                } else {
                    loadTimeoutText(null);
                }
            }
            changelogDialogFragment = ChangelogDialogFragment.newInstance(mtimeoutText,
                    getResources().getString(R.string.send_scan_timeout_dialog_recheck));

            if (!isFinishing() && (null == mModel.mReceivers ||
                    (mModel.mReceivers != null && 0 >= mModel.mReceivers.size()))) {
                changelogDialogFragment.show(getFragmentManager(), "changelogdialog");
                mGlobalVariable.logFlurryEvent(String.format("SendActivity - %s", "Show scan timeout dialog"));
            }
        } else if (SendingTimeoutEvt.SendingTimeoutEnum.TIMOUT_CONNECTION == timeoutEvt.mSendingTimeout) {
            showConnectionTimeoutDialog();
        }
    }

    /**
     * Built once and then reused; building it sets bConnectionTimeout, which survives recreation.
     * It can't be cancelled, and OK finishes the activity.
     */
    private void showConnectionTimeoutDialog() {
        if (null == mConnectionTimeoutDialog) {
            mGlobalVariable.logFlurryEvent(String.format("SendActivity - %s", "Show connection timeout dialog"));
            bConnectionTimeout = true;
            String timeoutMessage = String.format(getResources().getString(R.string.connection_timeout_content), mSelectedServerName);
            mConnectionTimeoutDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.connection_timeout_title)
                    .setMessage(timeoutMessage)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            stopSelf();
                        }
                    })
                    .create();
        }

        mConnectionTimeoutDialog.show();
    }

    /**
     * Repeats the onResume preparation unless mShareDirectly is set; onResume clears that flag
     * once permissions are granted.
     */
    @Override
    protected void startToTransfer() {
        if (!mShareDirectly)
            doStcLibPreparedThing();
    }

    /**
     * Brings model and service into line. It skips everything once the app went to the background
     * and does nothing before the service is bound. A service still in a receiver state has its
     * receiving cancelled and group destroyed first. With no intent pending and the service not
     * scanning, the model mirrors the service state: waiting 20, discovering 23, sending 21 with
     * the remote id, anything else 22, which finishes the activity.
     */
    private void doStcLibPreparedThing() {
        if (mGlobalVariable.bWasInBackground) {
            Log.d("DDS", "SendActivity, libprepared after user tried to go to background");
            return;
        }

        if (null != mCCFManagerService) {
            Log.d("DDS", "SendActivity state = " + mCCFManagerService.ServiceState());

            boolean bStartFromShareActivity = false;

            // A leftover receiving session is torn down, and refreshGroupList is then told the
            // send came from a share.
            if (Utils.isReceiver(mCCFManagerService.ServiceState())) {
                Log.d(LOGC, "wrong state = " + mCCFManagerService.ServiceState() + ", disconnecting previous process");
                mCCFManagerService.CancelReceiving();
                mCCFManagerService.destroyGroup(true);
                bStartFromShareActivity = true;
            }

            if (!bWaitingToSend && SERVICE_SENDER_SCANNING != mCCFManagerService.ServiceState()) {
                // Change result state by other state

                if (SERVICE_SENDER_WAITING == mCCFManagerService.ServiceState()) {
                    mModel.setDisplayState(20);
                } else if (SERVICE_SENDER_CCFDISCOVERING == mCCFManagerService.ServiceState()) {
                    mModel.setDisplayState(23);
                } else if (SERVICE_SENDER_SENDING == mCCFManagerService.ServiceState()) {
                    mModel.setDisplayState(21);
                    mModel.setRemoteID(mCCFManagerService.getRemoteID());
                } else {
                    mModel.setDisplayState(22);
                }
            } else {


                // create p2p group initial.
                if (!bIsStoreWifiAPConfig) {
                    // The group list is refreshed with the device name once; the pending-intent
                    // flag is cleared so later calls mirror the service state instead.
                    bIsStoreWifiAPConfig = true;
                    mCCFManagerService.refreshGroupList(Utils.getCurrentDeviceName(this), bStartFromShareActivity);
                }

                bWaitingToSend = false;

                // A connecting screen saved before recreation is restored; otherwise the scanning
                // text is shown.
                if (mCurrentUIState == 23) {
                    mModel.setDisplayState(23);
                } else {
                    mModel.mInfoString = getResources().getString(R.string.send_scanning_a);
                    mModel.setDisplayState(20);
                }
            }
        }
    }

    @Override
    public void onChangelogDialogFragmentConfirmed() {
    }

    @Override
    public void onChangelogDialogFragmentDismissed() {
    }

    /**
     * Replaces any earlier CTA dialog. The checkbox sets mRememberCTA, and when it is set either
     * button stores the choice in ZenLinkPrefsFile. Allowing starts and binds the service;
     * refusing finishes the activity. The dialog can't be cancelled, so one button must be chosen.
     */
    private void showCTADialog() {
        if (mCTADialog != null) {
            mCTADialog.dismiss();
            mCTADialog = null;
        }

        View v = View.inflate(this, R.layout.dont_ask_again_layout, null);
        CheckBox checkbox = (CheckBox) v.findViewById(R.id.checkbox);
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mRememberCTA = isChecked;
            }
        });

        mCTADialog = new AlertDialog.Builder(this)
                .setView(v)
                .setTitle(R.string.cta_title)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setCancelable(false)
                .setPositiveButton(R.string.cta_using_network, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mAllowNetwork = true;

                        FlurryParams = new HashMap();
                        FlurryParams.put("Confirmed", "true");
                        mGlobalVariable.logFlurryEvent(String.format("SendActivity - %s", "Show CTA dialog"), FlurryParams);

                        // If the user checked the “Don't ask again” checkbox,
                        // The ZenLink will remember the last choice
                        if (mRememberCTA) {
                            SharedPreferences settings = getSharedPreferences("ZenLinkPrefsFile", MODE_PRIVATE);
                            settings.edit().putBoolean("cta.remember.settings", true).commit();
                            settings.edit().putBoolean("cta.use.network", mAllowNetwork).commit();
                        }

                        doStartService();
                        doBindService();
                    }
                })
                .setNegativeButton(R.string.cta_not_use_network, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mAllowNetwork = false;

                        FlurryParams = new HashMap();
                        FlurryParams.put("Confirmed", "false");
                        mGlobalVariable.logFlurryEvent(String.format("SendActivity - %s", "Show CTA dialog"), FlurryParams);

                        // If the user checked the “Don't ask again” checkbox,
                        // The ZenLink will remember the last choice
                        if (mRememberCTA) {
                            SharedPreferences settings = getSharedPreferences("ZenLinkPrefsFile", MODE_PRIVATE);
                            settings.edit().putBoolean("cta.remember.settings", true).commit();
                            settings.edit().putBoolean("cta.use.network", mAllowNetwork).commit();
                        }
                        finish();
                    }
                }).show();
    }

    @Override
    public void onChangelogDialogFragmentShareClicked() {
    }

    @Override
    public void onChangelogDialogFragmentDownloadClicked() {
    }

    /**
     * Acts only when the user chose never to ask again: a settings dialog is built once, its
     * actions calling PermissionUtils.gotoSettings or finishing, and shown unless it already is.
     * Other denials do nothing here.
     */
    @Override
    public void onPermissionDenied(boolean neverAskAgain) {
        if (neverAskAgain) {
            if (mPermissionSettingsDialog == null) {
                mPermissionSettingsDialog = PermissionUtils.createPermissionSettingsDialog(
                        new ContextThemeWrapper(this, R.style.SettingsDialogTheme),
                        1,
                        new Runnable() {
                            @Override
                            public void run() {
                                PermissionUtils.gotoSettings(mContext);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
            }

            if (!mPermissionSettingsDialog.isShowing()) {
                mPermissionSettingsDialog.show();
            }
        }
    }

    /**
     * The flag is set before the asynchronous check so onConnected asks for no second one; the
     * result arrives in onResult.
     */
    protected void checkLocationSettings() {
        bHasPopoutLocationSettingDialog = true;
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(
                        mGoogleApiClient,
                        mLocationSettingsRequest
                );
        result.setResultCallback(this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d("SendActivity", "Connection fail");
    }

    /**
     * Each connection checks settings unless a check is still pending, and onStart connects every
     * time the activity starts.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d("SendActivity", "Connection onConnected");
        if (!bHasPopoutLocationSettingDialog) {
            checkLocationSettings();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d("SendActivity", "Connection Suspended");
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("SendActivity", "Connection Changed");
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; changing one in only one place loses
     * that value on recreation.
     */
    private static final String SAVE_RECEIVER_SELECTED = "save.data.receiver.selected";
    private static final String SAVE_FLAG_SEND_ANIMAION = "save.data.flag.send.animation";
    private static final String SAVE_SELECTED_SERVER_POS = "save.data.selected.server.pos";
    private static final String SAVE_SELECTED_SERVER_NAME = "save.data.selected.server.name";
    private static final String SAVE_WIFIAP_CONFIG = "save.data.wifiap.config";
    private static final String SAVE_CURRENT_UI_STATE = "save.data.current.uistate";
    private static final String SAVE_CONNECTIONTIMEOUT = "save.data.senderconnection.timeout";
    private static final String SAVE_TRANSFERINGTIME = "save.data.saving.transferringtime";
    private static final String SAVE_PATHSTRING = "save.data.saving.pathstring";

    /**
     * The handler is created together with the activity on the main thread, so messages sent
     * through this Messenger run there.
     */
    Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Message-driven UI updates. what 1 shows the scanning text from resource arg1 and redraws
     * receivers before a choice; 2 shows resource arg1 with the receiver name, starts the sending
     * row if needed, locks the row when obj is true and shows arg2 as a percentage capped at 100,
     * -1 meaning no change; 4 finishes; 10 is ignored.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (!bReceiverSelected) {
                        mStatusView.setVisibility(View.VISIBLE);
                        mStatusView.setText(getResources().getString(msg.arg1));

                        mCompletenessView.setVisibility(View.INVISIBLE);
                        startScanAnimation();
                    }
                    break;

                case 2:
                    mStatusView.setVisibility(View.VISIBLE);
                    mStatusView.setText(String.format(getString(msg.arg1), mSelectedServerName));

                    mCompletenessView.setVisibility(View.VISIBLE);

                    if (!flagSendAnimaing)
                        startSendAnimation();

                    // obj must carry a Boolean for message 2.
                    boolean sending = (Boolean) msg.obj;
                    if (sending) {
                        lReceiving.setClickable(false);
                    }

                    if (-1 != msg.arg2) {
                        int completeness = msg.arg2;
                        if (completeness > 100)
                            completeness = 100;

                        mCompletenessView.setText(completeness + " %");
                    }

                    break;

                case 4:
                    stopSelf();
                    break;

                case 10:
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
