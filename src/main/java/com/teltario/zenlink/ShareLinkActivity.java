/*
 * Runs the app's main tabbed screen and connects it to share intents, broadcasts, a bound
 * messaging service and storage-location setup. onCreate builds the tab host and adds the text and
 * chat tabs only when Play services are usable. It sends incoming share intents on to SendActivity
 * and registers mReceiver for connectivity, text-inspect and receive-by-message broadcasts.
 * onResume sends the user to the setup wizard or the permission check, or else binds the service
 * whose callback feeds login state and device lists back into the tab fragments. The storage
 * dialogs and onActivityResult work together: custom path, then an optional tutorial, then the
 * document-tree picker and a persisted URI grant. State is shared through the inherited mPrefs,
 * mAzureService and mUserIcon fields.
 */
package com.teltario.zenlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.teltario.zenlink.azure.IAzureServiceCallback;
import com.teltario.zenlink.azure.Registration;
import com.teltario.zenlink.azure.TextTransferItem;
import com.teltario.zenlink.ccf.FileTransferService;
import com.teltario.zenlink.datastructure.ConstantValue;
import com.teltario.zenlink.ga.GoogleAnalyticsBase;
import com.teltario.zenlink.history.HistoryDB;
import com.teltario.zenlink.multicustompicker.PickerActivity;
import com.teltario.zenlink.saf.DocumentFile;
import com.teltario.zenlink.send.SendActivity;
import com.teltario.zenlink.utils.BaseDialogFragmentActionListener;
import com.teltario.zenlink.utils.ChangeLog;
import com.teltario.zenlink.utils.ChangelogDialogFragment;
import com.teltario.zenlink.utils.CustomStorageDialogFragment;
import com.teltario.zenlink.utils.LayoutUtils;
import com.teltario.zenlink.utils.PermissionUtils;
import com.teltario.zenlink.utils.SafOperationUtility;
import com.teltario.zenlink.utils.SafTutorialActivity;
import com.teltario.zenlink.utils.SignOutDialogFragment;
import com.teltario.zenlink.utils.Utils;
import com.teltario.zenlink.utils.YesNoDialogFragment;
import com.teltario.zenlink.views.ColorfulLinearLayout;
import com.teltario.zenlink.views.FragmentTabHost;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Besides the activity role, it receives callbacks from the dialog fragments and tab fragments it
 * shows, so most public methods here are entry points called by those fragments rather than by the
 * activity itself.
 */
public class ShareLinkActivity extends AbstractShareLinkActivity implements
        View.OnLongClickListener,
        AdapterView.OnItemClickListener, OnUpdateMainUIActionListener,
        BaseDialogFragmentActionListener, ChangelogDialogFragment.OnChangelogDialogFragmentListener,
        CustomStorageDialogFragment.OnCustomStorageDialogFragmentListener {
    private final static String TAG = "ShareLinkActivity";
    private FragmentManager mFM;
    private InputMethodManager mIMM;
    private ActionBar mActionBar;
    private FragmentTabHost mTabHost;
    private FrameLayout mTabContent;
    private TabWidget mTabWidget;
    private ImageView mTabBadge;
    /**
     * Value of the "uIntentid" extra from the last share intent passed to SendActivity; saved
     * under "save.data.intent" so a recreated activity does not start the same share again.
     */
    private String mProcessedIntentId;
    /**
     * Opened lazily just before each write and closed and nulled right after it, so it is normally
     * null between uses; onStop closes it if something left it open.
     */
    private TextTransferDB mTextTransferDB;
    private GoogleAnalyticsBase mAnalyticsBase;
    private ConnectivityManager mCM;
    /**
     * Set before starting the permission-check activity, so the next onResume that still lacks
     * permissions finishes instead of starting the check again.
     */
    private boolean mCheckingPermission;
    /**
     * Path last chosen in the custom storage dialog; the document-tree result (request 42) uses it
     * to decide whether the SAF warning is still needed.
     */
    private String mStorageLocation;
    /**
     * True when the last device list from the service was non-null; it is passed to the chat
     * fragment as its network status.
     */
    private boolean mIsDeviceListAvailable;
    /**
     * Built once on first need and reused; onPause dismisses it.
     */
    private AlertDialog mWriteSettingsDialog;
    private GlobalVariable mGlobalVariable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launcher start on top of an existing task must not open a second instance
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        // The application object is cast to GlobalVariable; it holds the shared sender flags and
        // is passed to helpers that need a context.
        mGlobalVariable = ((GlobalVariable) getApplicationContext());
        // Stays "" on a fresh start; on recreation it becomes the saved id, which can be null if
        // no share was forwarded or the key is missing. The check further down handles both cases.
        String registeredIntentId = "";
        if (savedInstanceState != null) {
            registeredIntentId = savedInstanceState.getString("save.data.intent");

        } else {
            // Runs only on the first creation, not when the activity is recreated from saved
            // state.
            mGlobalVariable.initUserFeedback();
        }
        mFM = getFragmentManager();
        mIMM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mCM = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (LayoutUtils.getMode(getApplicationContext()) == 1002) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ColorfulLinearLayout.setContentView(this, R.layout.main, R.color.primary_theme_foreground);
        ColorfulLinearLayout.changeStatusBarColor(this, R.color.primary_theme_foreground);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mAnalyticsBase = new GoogleAnalyticsBase(new Handler(), getApplicationContext());
        // Must follow the construction of mAnalyticsBase, because the event is sent through it.
        sendNewUserEvent();
        mTabContent = (FrameLayout) findViewById(R.id.tabcontent);
        mTabHost = (FragmentTabHost) findViewById(R.id.tabhost);
        mTabWidget = (TabWidget) findViewById(android.R.id.tabs);


        // setup has to run before any addTab, because the host needs the fragment manager and
        // content container to attach tab fragments.
        mTabHost.setup(this, getFragmentManager(), R.id.tabcontent);
        // Sub-screens cover the tab fragments; leaving the last one builds the current tab's view
        // again, whose onActivityCreated shows the tab row and hides the toolbar.
        mFM.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (mFM.getBackStackEntryCount() == 0) {
                    Fragment tab = mFM.findFragmentByTag(mTabHost.getCurrentTabTag());
                    // Detaching and reattaching the same fragment destroys and rebuilds its view
                    // without replacing the fragment instance.
                    mFM.beginTransaction().detach(tab).attach(tab).commit();
                }
            }
        });
        View fileTabView;
        View textTabView;
        View chatTabView;
        View settingsTabView;
        // All four indicators use the same layout; only the icon differs, and the chat tab reuses
        // the text-transfer icon.
        fileTabView = LayoutInflater.from(this).inflate(R.layout.tab_indicator_icon, null);
        ((ImageView) fileTabView.findViewById(android.support.design.R.id.icon))
                .setImageResource(R.drawable.ic_tab_file);

        textTabView = LayoutInflater.from(this).inflate(R.layout.tab_indicator_icon, null);
        ((ImageView) textTabView.findViewById(android.support.design.R.id.icon))
                .setImageResource(R.drawable.ic_tab_text);
        // Only the text tab's indicator has its badge kept; setTabBadge shows or hides this view.
        mTabBadge = (ImageView) textTabView.findViewById(R.id.badge);

        chatTabView = LayoutInflater.from(this).inflate(R.layout.tab_indicator_icon, null);
        ((ImageView) chatTabView.findViewById(android.support.design.R.id.icon))
                .setImageResource(R.drawable.ic_tab_text);

        settingsTabView = LayoutInflater.from(this).inflate(R.layout.tab_indicator_icon, null);
        ((ImageView) settingsTabView.findViewById(android.support.design.R.id.icon))
                .setImageResource(R.drawable.ic_tab_settings);

        // The order of addTab sets the child indexes in mTabWidget: with GMS the order is file 0,
        // text 1, chat 2, settings 3, and checkTabHost depends on indexes 1 and 2.
        mTabHost.addTab(mTabHost.newTabSpec("tag_file_transfer")
                .setIndicator(fileTabView), FileTransferFragment.class, null);
        // isCNSKU is tested first, so checkPlayServices is not called on those builds and the text
        // and chat tabs are left out.
        boolean isGmsAvailable = !Utils.isCNSKU() && checkPlayServices();
        if (isGmsAvailable) {
            mTabHost.addTab(mTabHost.newTabSpec("tag_text_transfer").setIndicator(textTabView),
                    TextTransferFragment.class, null);
            mTabHost.addTab(mTabHost.newTabSpec("tag_chat").setIndicator(chatTabView),
                    ChatFragment.class, null);
        }
        mTabHost.addTab(mTabHost.newTabSpec("tag_settings").setIndicator(settingsTabView),
                ShareLinkSettings.class, null);
        // Reopens the tab tag stored under "initial_fragment", falling back to the file-transfer
        // tab.
        mTabHost.setCurrentTabByTag(mPrefs.getString("initial_fragment", "tag_file_transfer"));
        // Runs after all tabs exist; with GMS it hides either the text tab or the chat tab,
        // depending on the theme preference.
        checkTabHost(isGmsAvailable);

        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayShowTitleEnabled(true);
        } else {
            Log.w(TAG, "can't get action bar");
        }

        Intent receivedIntent = getIntent();
        String intentAction = receivedIntent.getAction();
        // Switching on a null String throws NullPointerException, so a missing action is turned
        // into "" first.
        if (intentAction == null) {
            intentAction = "";
        }

        switch (intentAction) {
            case "com.teltario.zenlink.texttransferinspect":
                mTabHost.setCurrentTabByTag("tag_text_transfer");
                break;
            case Intent.ACTION_SEND_MULTIPLE:
            case Intent.ACTION_SEND:
            case "com.teltario.intent.backuprestore":
                if (PermissionUtils.hasWriteSettingsPermission(this)) {
                    // The copy keeps the action, data and extras of the share; only its target
                    // component is changed to SendActivity.
                    Intent intent = new Intent(receivedIntent);

                    intent.setClassName(getPackageName(), SendActivity.class.getName());
                    String intentId = intent.getStringExtra("uIntentid");
                    // Skip intents that were already forwarded before a restart
                    if (registeredIntentId == null
                            || !registeredIntentId.equals(intentId)) {
                        startActivity(intent);
                    }
                    if (intentId != null) {
                        // This becomes the value saved in onSaveInstanceState, which the duplicate
                        // check compares against after a restart.
                        mProcessedIntentId = new String(intentId);
                    }
                    // Clears the activity's stored intent so later getIntent calls no longer
                    // return this share.
                    setIntent(null);
                } else {
                    // Without the write-settings permission the share is not forwarded at all;
                    // only the dialog is shown.
                    showWriteSettingsDialog();
                }
                break;
        }
        FileTransferService.saveWifiConfigWhenFirstOpenApp(mGlobalVariable);
        // One receiver handles all four actions; onReceive switches on the action string.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.teltario.zenlink.texttransferinspect");
        intentFilter.addAction("com.teltario.zenlink.loginstatusupdate");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("com.teltario.sharelink.recievefilebymessage");
        // Only this app's broadcasts may pick the room to join; the system's connectivity change
        // still reaches the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, intentFilter, ConstantValue.BROADCAST_PERMISSION, null);
            // A second, unprotected registration lets the system connectivity broadcast through on
            // older versions. unregisterReceiver in onDestroy removes every filter registered for
            // mReceiver at once.
            registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // Binder callback handed to the service when it is bound; the service reports login
        // changes and device-list results through it.
        mAzureCallback = new IAzureServiceCallback.Stub() {
            @Override
            public void onSendMessageResult(boolean isSuccess) throws RemoteException {

            }

            @Override
            public void onLoginStatusChanged(boolean isConnected) throws RemoteException {
                // A disconnect here can send the user to LoginActivity and finish this screen; see
                // updateLoginStatusUI.
                updateLoginStatusUI(isConnected);
            }

            @Override
            public void onQueryDeviceList(List<Registration> list) throws RemoteException {
                if (list != null) {
                    Log.w(TAG, "get device list: \n");
                    for (Registration reg : list) {
                        Log.i(TAG, "device: \"" + reg.deviceName + "\", type: \"" + reg.deviceType + "\", id: \"" + reg.deviceUniqueId + "\"");
                    }
                }
                // A null list is still passed on, and updateDeviceList treats it as no devices
                // available.
                updateDeviceList(list);
            }
        };
    }


    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        String action = newIntent.getAction() == null ? "" : newIntent.getAction();
        if (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SEND_MULTIPLE)) {
            if (PermissionUtils.hasWriteSettingsPermission(this)) {
                Intent intent = new Intent(newIntent);

                String aIntentId = intent.getStringExtra("uIntentid");
                intent.setClassName(getPackageName(), SendActivity.class.getName());
                // Read once here and again into a copy below; the field ends up holding the extra,
                // or null when it is absent.
                mProcessedIntentId = intent.getStringExtra("uIntentid");
                startActivity(intent);
                if (aIntentId != null) {
                    mProcessedIntentId = new String(aIntentId);
                }
                setIntent(null);
            } else {
                showWriteSettingsDialog();
            }

        }
        // Actions starting with this prefix become the current intent, so later getIntent calls
        // return them.
        if (action.startsWith("com.teltario.sharelink.sendfile")) {
            setIntent(newIntent);
        }
    }

    /**
     * Creates the dialog on first use and shows it only if it is not already on screen, so
     * repeated share intents never stack dialogs.
     */
    private void showWriteSettingsDialog() {
        if (mWriteSettingsDialog == null) {
            mWriteSettingsDialog = PermissionUtils.createWriteSettingsDialog(this);
        }
        if (!mWriteSettingsDialog.isShowing()) {
            mWriteSettingsDialog.show();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPrefs.edit();
        boolean showSetupWizard = mPrefs.getBoolean("setup_wizard", true);
        boolean registered = mPrefs.getBoolean("registered", false);
        boolean isRegisterInterrupt = mPrefs.getBoolean("com.teltario.zenlink.device.name.change", false);
        if (!isFinishing()
                && (showSetupWizard || (!registered && !isRegisterInterrupt))) {
            Log.d(TAG, "onResume showSetupWizard " + showSetupWizard);
            Intent intent = new Intent(getApplicationContext(), SetupWizardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // The wizard is started in a new task and this activity finishes, so it does not stay
            // behind it.
            finish();
        } else if (PermissionUtils.hasPermissions(this, PermissionUtils.GENERAL_PERMISSIONS)) {
            Log.d(TAG, "onResume - permissions granted");
            mCheckingPermission = false;
            // Paired with mainScreenPause in onPause.
            GlobalVariable.mainScreenResume();
            // Binding here means the service connection is made again on every resume that passes
            // the checks.
            bindAzureService();
            ChangeLog cl = new ChangeLog(this);
            if (cl.firstRunEver()) {
            } else if (cl.firstRunNewVersion()) {
            }
            // When storage access is not available, the user is asked to pick a location; the
            // dialog's OK button opens the settings tab.
            if (!SafOperationUtility.getInstance(this).checkStoragePermission()){
                onShowStorageLocationDialog(R.string.dialog_message_saf);
            }
        } else {
            // Example: first resume without permissions sets the flag and opens the check; if the
            // user comes back still without them, the flag is true and the activity finishes.
            if (!mCheckingPermission) {
                mCheckingPermission = true;
                PermissionUtils.startPermissionCheckActivity(this);
            } else {
                finish();
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // After the tutorial the user goes straight to the system folder picker, whose
                    // result comes back as request 42.
                    Intent safAuthorityIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(safAuthorityIntent, 42);
                }
                break;
            case 42:
                if (resultCode == Activity.RESULT_OK) {
                    Uri treeUri = data.getData();
                    Log.d(TAG,"---SAF -uri--"+treeUri.toString());
                    DocumentFile rootFile = DocumentFile.fromTreeUri(this, treeUri);
                    if (rootFile != null) {
                        final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

                        // A persisted grant keeps read and write access to the chosen tree after
                        // the app restarts.
                        getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                        if (!rootFile.canRead() || !rootFile.canWrite()) {
                            Log.e(TAG, "rootFile cannot write. Ask user to choose another storage location.");
                        } else {
                            Log.e(TAG, "rootFile can write. update storage location");
                            // Checks the location from the custom storage dialog again now that a
                            // tree is granted. If a SAF dialog is still needed, the user is warned
                            // and offered the storage dialog once more.
                            boolean is_showSafDialog = SafOperationUtility.getInstance(this).isNeedToShowSafDialog(mStorageLocation);
                            if (!is_showSafDialog) {
                                updateSaveLocationUI();
                            } else {
                                AlertDialog warningDialog = new AlertDialog.Builder(this, R.style.MyTheme_AlertDialog)
                                        .setCancelable(true)
                                        .setIconAttribute(android.R.attr.alertDialogIcon)
                                        .setTitle(R.string.dialog_title_saf)
                                        .setMessage(R.string.dialog_message_saf)
                                        .setPositiveButton(R.string.bt_receive_settings,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        CustomStorageDialogFragment customStorageDialog =
                                                        CustomStorageDialogFragment.newInstance(true);
                                                        // Guards against showing a fragment dialog on an
                                                        // activity that is already finishing.
                                                        if (!ShareLinkActivity.this.isFinishing()) {
                                                            customStorageDialog.show(getFragmentManager(), "customStorage");
                                                        }
                                                    }
                                                })
                                        .create();
                                warningDialog.show();
                                // change divider color
                                int _defaultDividerId = getResources().getIdentifier("titleDivider", "id", "android");
                                View _defaultDivider = warningDialog.findViewById(_defaultDividerId);

                                if (_defaultDivider != null) {
                                    _defaultDivider.setBackgroundColor(getResources().getColor(R.color.sub_theme_background));
                                }

                                // change title text color
                                int _defaultTextViewId = getResources().getIdentifier("android:id/alertTitle", null, null);
                                if (_defaultTextViewId != 0) {
                                    TextView alert = (TextView) warningDialog.findViewById(_defaultTextViewId);
                                    alert.setTextColor(Color.BLACK);
                                }
                            }
                        }
                    } else {
                        Log.e(TAG, "root file is null");
                    }
                }
                break;
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.w(TAG, "onOptionsItemSelected");
                ChatFragment cF = (ChatFragment) mFM.findFragmentByTag("tag_chat");
                ShareLinkSettings sF = (ShareLinkSettings) mFM
                        .findFragmentByTag("tag_settings");
                if (mActionBar.isShowing() && cF != null && cF.isResumed()) {
                    cF.unselect();
                    onTextTransferItemSelected(false);
                } else {
                    hideSoftInput();
                    mFM.popBackStack();
                }
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long click, so no further long-click handling runs.
        return true;
    }

    @Override
    public void setTabBadge(int count) {
        if (count > 0) {
            mTabBadge.setVisibility(View.VISIBLE);
            mTabBadge.setImageResource(R.drawable.ic_tab_text_badge);
        } else {
            mTabBadge.setVisibility(View.GONE);
        }
    }

    @Override
    public void checkTabHost(boolean isGmsAvailable) {
        if (isGmsAvailable) {
            int theme = mPrefs.getInt("text_transfer_theme", 1);

            switch (theme) {
                case 0:
                    mTabWidget.getChildAt(1).setVisibility(View.GONE);
                    mTabWidget.getChildAt(2).setVisibility(View.VISIBLE);
                    break;
                case 1:
                    mTabWidget.getChildAt(1).setVisibility(View.VISIBLE);
                    mTabWidget.getChildAt(2).setVisibility(View.GONE);
                    break;
            }
            setTabBadge(mPrefs.getInt("text_transfer_badge", 0));
        }
    }

    /**
     * Uses its own preferences file, not mPrefs. The first call sends the new-user event and
     * stores false with a blocking commit, so the event goes out once per install of that file.
     */
    private void sendNewUserEvent() {
        SharedPreferences settings = getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        boolean newUser = settings.getBoolean("new_user", true);
        if (newUser) {
            mAnalyticsBase.sendEvents(getApplicationContext(), "ShareLinkActivity", "New User", "Newly Connected", null, null);
            editor.putBoolean("new_user", false);
            editor.commit();
            newUser = settings.getBoolean("new_user", true);
        }
    }

    @Override
    public void hideSoftInput() {
        View focusView = this.getCurrentFocus();
        if (focusView != null) {
            mIMM.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

    /**
     * Resets the item's state to 0 and sends it through the resend path, which updates its stored
     * row instead of inserting a new one.
     */
    public void onResendRequest(TextTransferItem ttItem) {
        ttItem.state = 0;
        sendTextTransferRequest(ttItem, true);
    }

    /**
     * The item is always stored, even when the service is not bound; the send itself is skipped in
     * that case. A resend broadcasts the update action so views can refresh, and afterwards
     * selection mode is closed and the keyboard hidden.
     */
    public void sendTextTransferRequest(TextTransferItem item, boolean resend) {
        if (mTextTransferDB == null) {
            mTextTransferDB = new TextTransferDB(this);
        }
        if (resend) {
            mTextTransferDB.updateHistory(item);
            sendBroadcast(new Intent("com.teltario.zenlink.texttransferupdate"));
        } else {
            mTextTransferDB.insertData(item);
        }
        // The database is closed and nulled right after the write, so no handle stays open between
        // requests.
        mTextTransferDB.close();
        mTextTransferDB = null;
        if (mAzureService != null) {
            try {
                mAzureService.sendMessage(item);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        onTextTransferItemSelected(false);
        hideSoftInput();
    }

    /**
     * Selected shows the toolbar with a back arrow and an empty title and hides the tab row;
     * unselected does the reverse. Nothing happens when there is no action bar.
     */
    public void onTextTransferItemSelected(boolean selected) {
        if (mActionBar != null) {
            if (selected) {
                displayActionBar(true);
                mActionBar.setTitle("");
                mActionBar.setDisplayHomeAsUpEnabled(true);
                mActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
                displayTab(false);
            } else {
                mActionBar.setDisplayHomeAsUpEnabled(false);
                displayActionBar(false);
                displayTab(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        FileTransferFragment ff = (FileTransferFragment) mFM.findFragmentByTag("tag_file_transfer");
        if (ff != null && ff.isResumed() && ff.isShowingReceiveEditText) {
            ff.backKeyReset();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Hiding also clears the title and the up arrow, so the next show starts empty until a caller
     * sets a title.
     */
    public void displayActionBar(boolean display) {
        if (mActionBar != null) {
            if (display) {

                mActionBar.setDisplayHomeAsUpEnabled(true);
                mActionBar.show();
            } else {
                mActionBar.hide();
                mActionBar.setTitle("");
                mActionBar.setDisplayHomeAsUpEnabled(false);

            }
        }
    }

    /**
     * The tab row is disabled, made fully transparent and removed from layout together, so a
     * hidden row neither shows nor takes input.
     */
    public void displayTab(boolean display) {
        if (mTabWidget != null) {
            mTabWidget.setEnabled(display);
            mTabWidget.setAlpha(display ? 1f : 0f);
            mTabWidget.setVisibility(display ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The current name is pushed only while the service is bound; otherwise the change is not
     * sent.
     */
    public void onDeviceNameChanged() {
        if (mAzureService != null) {
            try {
                mAzureService.updateDeviceName(Utils.getCurrentDeviceName(this));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the cached mUserIcon when set. Otherwise it loads the saved "profile.png" from the
     * stored path and crops it to a circle. When there is no path, or the file cannot be loaded,
     * it returns the default circle icon and starts a download, which replaces mUserIcon later.
     */
    public Drawable getCurrentUserIcon() {
        if (mUserIcon == null) {
            String path = mPrefs.getString("user_profile_pic", "");
            if (path.compareTo("") != 0) {
                Bitmap bitmap = Utils.loadImageFromStorage(path, "profile.png");
                if (bitmap != null) {
                    mUserIcon = new BitmapDrawable(getResources(), Utils.getCircleBitmap(bitmap));
                } else {
                    Log.e(TAG, "cannot get profile icon cache");
                    mUserIcon = Utils.getCircleDrawable(this, R.drawable.ic_user);
                    loadProfilePic();
                }
            } else {
                Log.e(TAG, "cannot get profile icon cache");
                mUserIcon = Utils.getCircleDrawable(this, R.drawable.ic_user);
                loadProfilePic();
            }
        }
        return mUserIcon;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mWriteSettingsDialog != null) {
            // Dismissed while paused; showWriteSettingsDialog shows the same instance again the
            // next time it is needed.
            mWriteSettingsDialog.dismiss();
        }
        GlobalVariable.mainScreenPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate as registeredIntentId to avoid starting the same share twice.
        outState.putString("save.data.intent", mProcessedIntentId);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mTextTransferDB != null) {
            mTextTransferDB.close();
            mTextTransferDB = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate can finish and return before registering the receiver, so here unregistering
        // may throw IllegalArgumentException, which is logged.
        try {
            unregisterReceiver(mReceiver);
        } catch(IllegalArgumentException e) {
            Log.w(TAG, "Receiver not registered.", e);
        }
        unbindAzureService();
    }

    private void updateNetworkStatus(boolean connected) {
        // Only the new-text fragment is told, and only while it is resumed; other screens get
        // network state through the device list.
        Log.d(TAG, "updateNetworkStatus connected = " + connected);
        NewTextFragment ntF = (NewTextFragment) mFM.findFragmentByTag("tag_new_text");
        if (ntF != null && ntF.isResumed()) {
            ntF.updateNetworkStatus(connected);
        }
    }

    /**
     * Returns null when the service is not bound or the remote call fails, so callers must handle
     * null.
     */
    public List<Registration> getDeviceList() {
        if (mAzureService != null) {
            try {
                return mAzureService.getDeviceList();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Does not return the list. Results reach this class through onQueryDeviceList of
     * mAzureCallback, and the query is only made while bound and authenticated.
     */
    public void queryDeviceList() {
        if (mAzureService != null) {
            if (isAuthenticated()) {
                try {
                    mAzureService.queryDeviceList();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Disconnected and no name change in progress: setup_wizard is cleared, and LoginActivity
     * starts in a fresh task while this screen finishes. In all other cases, including while
     * finishing, the profile picture is fetched if none was stored and the device list is
     * requested.
     */
    protected void updateLoginStatusUI(boolean isConnected) {
        boolean isRegisterInterrupt = mPrefs.getBoolean("com.teltario.zenlink.device.name.change", false);
        if (!isFinishing()
                && !isConnected && !isRegisterInterrupt) {
            Log.w(TAG, "updateLoginStatusUI Launch login activity");
            mPrefs.edit().putBoolean("setup_wizard", false).commit();
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            if (mPrefs.getString("user_profile_pic", null) == null) {
                loadProfilePic();
            }
            queryDeviceList();
        }
    }

    /**
     * Replaces the last two characters of the profile URL with the width of the default icon in
     * pixels, e.g. "abc=64" with a 96-pixel icon becomes "abc=96". The URL must have at least two
     * characters.
     */
    private void loadProfilePic() {
        String url = getUserProfileUrl();
        if (url != null) {
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_user);
            int size = bm.getWidth();
            url = url.substring(0, url.length() - 2) + size;
            new LoadProfileImage().execute(url);
        }
    }

    /**
     * Clears both the text-transfer table and the transfer history, closing each database right
     * after.
     */
    public void onClearAllData() {
        if (mTextTransferDB == null) {
            mTextTransferDB = new TextTransferDB(this);
        }
        mTextTransferDB.clearAll();
        mTextTransferDB.close();
        mTextTransferDB = null;
        HistoryDB historyDB = new HistoryDB(this);
        historyDB.clearAll();
        historyDB.close();
    }

    @Override
    public void onChangelogDialogFragmentConfirmed() {
        ChangeLog cl = new ChangeLog(this);
        cl.updateVersionInPreferences();
    }

    @Override
    public void onChangelogDialogFragmentDismissed() {
        ChangeLog cl = new ChangeLog(this);
        cl.updateVersionInPreferences();
    }


    /**
     * Refreshes the settings fragment only while it is visible; otherwise the new location shows
     * the next time that fragment builds its view.
     */
    private void updateSaveLocationUI() {
        ShareLinkSettings sF = (ShareLinkSettings) mFM.findFragmentByTag("tag_settings");
        if (sF != null && sF.isVisible()) {
            sF.updateStorageLocation();
        }
    }

    /**
     * OK stores "openCustomDialog" as true and then switches to the settings tab. Cancelling
     * leaves the flag as it was.
     */
    public void onShowStorageLocationDialog(int messageId) {
        if (!isFinishing()) {
            final SharedPreferences preferences = this.mPrefs;
            AlertDialog dialog = new AlertDialog.Builder(this, R.style.MyTheme_AlertDialog)
                    .setCancelable(true)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(R.string.dialog_title_receive_settings)
                    .setMessage(messageId)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    preferences.edit()
                                            .putBoolean("openCustomDialog", true).commit();
                                    mTabHost.setCurrentTabByTag("tag_settings");
                                }
                            }).create();
            dialog.show();
            // change divider color
            int _defaultDividerId = getResources().getIdentifier("titleDivider", "id", "android");
            View _defaultDivider = dialog.findViewById(_defaultDividerId);

            if (_defaultDivider != null) {
                _defaultDivider.setBackgroundColor(getResources().getColor(R.color.sub_theme_background));
            }

            // change title text color
            int _defaultTextViewId = getResources().getIdentifier("android:id/alertTitle", null, null);
            if (_defaultTextViewId != 0){
                TextView alert = (TextView) dialog.findViewById(_defaultTextViewId);
                alert.setTextColor(Color.BLACK);
            }
        }
    }
    @Override
    public void onYesNoDialogConfirmed(String tag) {
        switch (tag) {
            case "TAG_CLEAR_DATA":
                onClearAllData();
                break;

            case "TAG_HOTSPOT_TIP":
                mGlobalVariable.mSenderTurnOffHotspot = false;
                Intent pickAFileintent = new Intent(this, PickerActivity.class);
                startActivityForResult(pickAFileintent, 100);
                break;
        }

    }
    @Override
    public void onYesNoDialogDenied(String tag) {
        switch (tag) {
            case "TAG_HOTSPOT_TIP":
                mGlobalVariable.mSenderTurnOffHotspot = true;
                Intent pickAFileintent = new Intent(this, PickerActivity.class);
                startActivityForResult(pickAFileintent, 100);
                break;
        }

    }



    @Override
    public void onRecommendDialogDialogConfirmed() {
        Utils.showGooglePlayPage(mGlobalVariable, "com.teltario.zenlink");
        SharedPreferences settings = getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("com.teltario.zenlink.rated", true);
        editor.apply();
    }

    @Override
    public void onRecommendDialogDismissed() {
        SharedPreferences settings = getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("com.teltario.zenlink.usage", 0);
        editor.apply();
    }

    @Override
    public void onCustomStorageDialogConfirmed(String location) {
        // Stored before any branch so the request-42 result can re-check this same location.
        mStorageLocation = location;
        SafOperationUtility utility =
                SafOperationUtility.getInstance(this);
        if (location.startsWith("/storage/emulated"))  {

            boolean update =
                    utility.updateSaveLocation(location);

            if(!update) {
                onShowStorageLocationDialog(R.string.cannot_write_to_the_dir);
            } else {
                updateSaveLocationUI();
            }
        } else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                boolean is_showSafDialog = utility.isNeedToShowSafDialog(location);
                if (!is_showSafDialog) {
                    updateSaveLocationUI();
                } else {
                    if (SafOperationUtility.isFirstSDPermission(this)) {
                        Intent intent = new Intent();
                        intent.setClass(this, SafTutorialActivity.class);
                        startActivityForResult(intent, 2);
                    } else {
                        Intent safAuthorityIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        startActivityForResult(safAuthorityIntent, 42);
                    }
                }
            } else {
                updateSaveLocationUI();
            }

        }

    }

    @Override
    public void onCustomStorageDialogDismissed() {

    }



    @Override
    public void onChangelogDialogFragmentShareClicked() {

    }


    @Override
    public void onChangelogDialogFragmentDownloadClicked() {

    }

    @Override
    public void manageDevices() {
        ShareLinkSettings sF = (ShareLinkSettings) mFM.findFragmentByTag("tag_settings");
        if (sF != null && sF.isResumed()) {
            sF.manageDevices();
        }
    }

    @Override
    public void onSignOut() {
        SignOutDialogFragment signOutDialog = SignOutDialogFragment.newInstance("TAG_SIGN_OUT",
                R.layout.dialog_checkbox, R.layout.checkbox_text_layout,
                getResources().getString(R.string.dialog_sign_out_checkbox),
                getResources().getString(R.string.dialog_sign_out_message));
        if (!isFinishing()) {
            signOutDialog.show(getFragmentManager(), "TAG_SIGN_OUT");
        }
    }

    @Override
    public void onSignOutDialogConfirmed(boolean clearData) {
        // Data is cleared before logout runs, so the local tables are empty by the time the
        // session ends.
        if (clearData) {
            onClearAllData();
        }
        logout();
    }

    @Override
    public void onClearHistory() {
        // Its tag "TAG_CLEAR_DATA" is the case onYesNoDialogConfirmed uses to call onClearAllData.
        YesNoDialogFragment clearAllDialog = YesNoDialogFragment.newInstance("TAG_CLEAR_DATA",
                R.layout.checkbox_text_layout, getResources()
                        .getString(R.string.dialog_title_clear_history),
                getResources().getString(R.string.dialog_message_clear_history));
        if (!isFinishing()) {
            clearAllDialog.show(getFragmentManager(), "TAG_CLEAR_DATA");
        }
    }

    /**
     * A null list marks devices as unavailable. Each of the three fragments is updated only while
     * resumed, so a fragment that is not resumed keeps its old list until the next query.
     */
    private void updateDeviceList(List<Registration> list) {
        mIsDeviceListAvailable = list != null;
        ChatFragment cF = (ChatFragment) mFM.findFragmentByTag("tag_chat");
        NewTextFragment ntf = (NewTextFragment) mFM.findFragmentByTag("tag_new_text");
        DeviceListFragment df = (DeviceListFragment) mFM.findFragmentByTag("device_manager");
        if (cF != null && cF.isResumed()) {
            cF.updateNetworkStatusUI(mIsDeviceListAvailable);
            cF.updateDeviceList(list);

        }
        if (ntf != null && ntf.isResumed()) {
            ntf.updateDeviceList(list);
        }
        if (df != null && df.isResumed()) {
            df.updateDeviceList(list);
        }
    }

    /**
     * Downloads the profile picture, stores it, and replaces the cached icon.
     */
    private class LoadProfileImage extends AsyncTask<String, Void, Bitmap> {
        public LoadProfileImage() {

        }

        protected void onPreExecute() {
            // Runs on the UI thread before the download, so callers see the default icon while it
            // loads.
            mUserIcon = Utils.getCircleDrawable(ShareLinkActivity.this, R.drawable.ic_user);
        }
        /**
         * Makes up to 5 attempts and sleeps 2 seconds after each failed one. Example: 5 failures
         * take about 10 seconds and return null. A stream that opens but does not decode also
         * returns null, without a retry.
         */
        protected Bitmap doInBackground(String... urls) {
            String url = urls[0];
            Bitmap bitmap = null;
            final int retryCount = 5;
            int count = 0;
            while (count < retryCount) {
                try {
                    Log.d(TAG, "Loading image...");
                    InputStream in = new URL(url).openStream();
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        try {
                            in.close();
                        } catch (Exception ignored) {
                        }
                    }
                    // The loop ends as soon as a stream was opened and read, whether or not
                    // decoding produced a bitmap.
                    break;
                } catch (Exception e) {
                    Log.e(TAG, "Load image error: " + e.getMessage());
                    count++;
                    try {
                        Thread.sleep(2000);
                        Log.e(TAG, "Image download retry " + count);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            return bitmap;
        }

        /**
         * On success the image is saved as "profile.png", its path stored, and a circle drawable
         * built. On failure mUserIcon becomes null, so the next getCurrentUserIcon starts the
         * fallback and another download.
         */
        protected void onPostExecute(Bitmap result) {
            Drawable drawable = null;
            if (result != null) {
                String path = Utils.saveToInternalSorage(result, mGlobalVariable, "profile.png");
                mPrefs.edit().putString("user_profile_pic", path).commit();
                drawable = new BitmapDrawable(getResources(), Utils.getCircleBitmap(result));
            }
            mUserIcon = drawable;
            ShareLinkSettings sF = (ShareLinkSettings) mFM.findFragmentByTag("tag_settings");
            if (sF != null && sF.isResumed()) {
                sF.setUserProfileImage(drawable);
            }
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; runs on the main thread, so it may
     * touch fragments and views directly.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    NetworkInfo activeNetwork = mCM.getActiveNetworkInfo();
                    // Counts a network that is still connecting as connected.
                    boolean isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
                    updateNetworkStatus(isConnected);
                    break;

                case "com.teltario.zenlink.texttransferinspect":
                    Log.w(TAG, "ACTION_TEXT_TRANSFER_INSPECT");
                    TextTransferFragment ttFragment = (TextTransferFragment) mFM.findFragmentByTag("tag_text_transfer");
                    if (ttFragment != null && ttFragment.isResumed()) {
                        // do nothing currently
                    } else {
                        // The badge is only refreshed from the stored count while the
                        // text-transfer fragment is not resumed.
                        setTabBadge(mPrefs.getInt("text_transfer_badge", 0));
                    }
                    break;

                case "com.teltario.sharelink.recievefilebymessage":
                    Log.e(TAG, "Receive file From registered device");
                    // The "room" extra is passed on as the pin for the receive.
                    String receivePin = intent.getStringExtra("room");
                    FileTransferFragment ff = (FileTransferFragment) mFM.findFragmentByTag("tag_file_transfer");
                    if (ff != null && ff.isResumed()) {
                        ff.receiveFileWithPincode(receivePin);
                    }else {
                        // The entry count is read once; each immediate pop removes one sub-screen
                        // at once, so the tabs are showing again.
                        int backStackNumber = mFM.getBackStackEntryCount();
                        for (int i = 0; i < backStackNumber; i++) {
                            Log.w(TAG,"pop back stack");
                            mFM.popBackStackImmediate();
                        }

                        if (mFM.getBackStackEntryCount() == 0) {
                            mTabHost.setCurrentTabByTag("tag_file_transfer");
                            // Running pending transactions attaches the file-transfer fragment
                            // right away, so the lookup below can find it. It may still not be
                            // resumed, and then the receive is only logged as failed.
                            mFM.executePendingTransactions();
                            ff = (FileTransferFragment) mFM.findFragmentByTag("tag_file_transfer");
                        }
                        if (ff != null && ff.isResumed()) {
                            ff.receiveFileWithPincode(receivePin);
                        }else {
                            Log.d(TAG, "receive fail");
                        }
                    }


                    break;
            }

        }
    };


}
