/*
 * Settings screen for the app, built from the prefs_settings XML, that keeps some of its switches
 * in the private "ZenLinkPrefsFile" preferences and the notification-sync and Wi-Fi-only flags in
 * a settings row of ShareLinkProvider. The host activity must implement
 * OnUpdateMainUIActionListener, which the fragment uses to show or hide tabs, the action bar and
 * the keyboard, and to fetch the user icon. onCreate finds every preference and routes its clicks
 * and changes back to this fragment. Those two callbacks then write values, open dialogs, or swap
 * the pager content for a detail fragment on the back stack. Turning on notification sync is a
 * multi-step flow. A dialog leads to a permission request or to the system listener settings, and
 * the next onResume reconciles the switch with what was actually granted.
 */
package com.teltario.zenlink;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.zenlink.provider.ShareLinkProvider;
import com.teltario.zenlink.utils.AccountDialogFragment;
import com.teltario.zenlink.utils.CustomStorageDialogFragment;
import com.teltario.zenlink.utils.PermissionUtils;
import com.teltario.zenlink.utils.RecommendDialogFragment;
import com.teltario.zenlink.utils.Utils;
import com.uservoice.uservoicesdk.UserVoice;

/**
 * Acts as both click and change listener for every preference found in onCreate, and tells them
 * apart by key in the two handlers.
 */
public class ShareLinkSettings extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {
    private static final String TAG = "SettingsFragment";

    /**
     * Preference fields are only valid after onCreate. Some of them may later be detached from the
     * screen in onActivityCreated, but they stay referenced here and are still updated.
     */
    private Preference mDeviceName;
    private SwitchPreference mAutoDial;
    private SwitchPreference mAutoBrowse;
    private SwitchPreference mAutoCopy;
    private Preference mStorageLocation;
    private SwitchPreference mNotificationSync;
    private SwitchPreference mWifiOnly;
    private Preference mNotificationApps;
    private Preference mTourApp;
    private Preference mRateUs;
    private Preference mReportBug;
    private Preference mFeedbackAndHelp;
    private Preference mVersion;
    private Preference mLegalInformation;
    private Preference mProfile;

    /**
     * Holds the dialog currently explaining notification permission or access. Both buttons reset
     * it to null.
     */
    private AlertDialog mNotificationDialog;
    private PreferenceCategory mTextTransferCategory;
    private PreferenceCategory mNotificationCategory;
    private PreferenceCategory mAboutCategory;

    /**
     * Set only when the user accepts the permission-request dialog, so the next onResume knows a
     * runtime permission result is pending. Every other path clears it.
     */
    private boolean mEnableNotificationInProcess;

    private ActionBar mActionBar;
    private SharedPreferences mPrefs;
    /**
     * Assigned in onActivityCreated. Every method that touches it runs after that point in the
     * lifecycle.
     */
    private ShareLinkActivity mActivity;
    private Context mContext;
    private OnUpdateMainUIActionListener mCallback;
    /**
     * Captured in onActivityCreated. It hosts the detail fragments that replace the pager and go
     * on the back stack.
     */
    private FragmentManager mFM;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Keeps the application context rather than the activity, so stored references outlive
        // configuration changes. onCreate reads mPrefs through it, so this must run first, which
        // the fragment lifecycle guarantees.
        mContext = activity.getApplicationContext();
        try {
            mCallback = (OnUpdateMainUIActionListener) activity;
        } catch (ClassCastException e) {
            // Fails fast with a clear message when the host activity does not implement the
            // callback interface that every later step depends on.
            throw new ClassCastException(activity.toString()
                    + " must implement OnUpdateMainActionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        // The XML must be inflated before any findPreference call below, otherwise each lookup
        // returns null and findAndInitPreference throws.
        addPreferencesFromResource(R.xml.prefs_settings);

        mPrefs = mContext.getSharedPreferences("ZenLinkPrefsFile",
                Context.MODE_PRIVATE);

        // Categories are fetched without listeners because they are only used as containers when
        // items are removed in onActivityCreated.
        mTextTransferCategory = (PreferenceCategory) findPreference("text_transfer");
        mNotificationCategory = (PreferenceCategory) findPreference("notification");
        mAboutCategory = (PreferenceCategory) findPreference("about");

        mProfile = findAndInitPreference("profile_info");
        mDeviceName = findAndInitPreference("device_name");
        mAutoDial = (SwitchPreference) findAndInitPreference("auto_dial");
        mAutoBrowse = (SwitchPreference) findAndInitPreference("auto_browse");
        mAutoCopy = (SwitchPreference) findAndInitPreference("auto_copy");
        mStorageLocation = findAndInitPreference("storage_location");
        mNotificationSync = (SwitchPreference) findAndInitPreference("notification_sync");
        mWifiOnly = (SwitchPreference) findAndInitPreference("wifi_only");
        mNotificationApps = findAndInitPreference("notification_apps");
        mTourApp = findAndInitPreference("tour_app");
        mRateUs = findAndInitPreference("rate_us");
        mReportBug = findAndInitPreference("report_bug");
        mFeedbackAndHelp = findAndInitPreference("feedback_and_help");
        mLegalInformation = findAndInitPreference("legal_information");
        mVersion = findAndInitPreference("version");
    }

    /**
     * Looks up a preference by key and registers this fragment for both click and change events. A
     * missing key throws IllegalArgumentException, so a mismatch between the XML and these keys
     * shows up as a crash in onCreate rather than as a silent null later.
     */
    private Preference findAndInitPreference(String key) {
        Preference preference = findPreference(key);
        if (preference == null) {
            throw new IllegalArgumentException("Cannot find preference with key = " + key);
        }
        preference.setOnPreferenceClickListener(this);
        preference.setOnPreferenceChangeListener(this);
        return preference;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The default preference list view is given an opaque white background before it is
        // returned.
        view.setBackgroundColor(mContext.getResources().getColor(R.color.white_FFFFFFFF));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, "onActivityCreated");
        mActivity = (ShareLinkActivity) getActivity();
        mFM = getFragmentManager();
        // Shows the saved storage path in display form as soon as the activity exists. onResume
        // refreshes it again through updateStorageLocation.
        String fullStorageLocation = mPrefs.getString("save.location.visiblepath", "");
        mStorageLocation.setSummary(CustomStorageDialogFragment
                .convertPath(fullStorageLocation));

        PackageInfo packageInfo = null;
        try {
            // Reads this package's version name for the Version row. If the lookup fails, the
            // stack trace is printed and the summary falls back to "Unknown".
            packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mVersion.setSummary(packageInfo != null ? packageInfo.versionName : "Unknown");
        // Host UI state while Settings is visible: tabs shown, action bar hidden, soft keyboard
        // dismissed. Each detail screen opened below calls displayTab(false) again.
        mCallback.displayTab(true);
        mCallback.displayActionBar(false); // We hide the action bar while in Settings
        mCallback.hideSoftInput();

        PreferenceScreen root = getPreferenceScreen();
        // Reads as: unless isCNSKU() is false and checkPlayServices() is true, the profile row,
        // the text-transfer and notification categories, and the rate-us item are all removed. For
        // example, isCNSKU() true removes them regardless of Play services.
        if ((!Utils.isCNSKU() && mActivity.checkPlayServices()) == false) {
            root.removePreference(mProfile);
            root.removePreference(mTextTransferCategory);
            root.removePreference(mNotificationCategory);
            mAboutCategory.removePreference(mRateUs);
        }

        // The auto-dial switch is dropped on devices where Utils.checkDeviceTelephony reports no
        // telephony.
        if (!Utils.checkDeviceTelephony(mContext)) {
            mTextTransferCategory.removePreference(mAutoDial);
        }

        // Show the storage dialog once if it was requested earlier
        if (mPrefs.getBoolean("openCustomDialog", false)) {
            // The flag is cleared with a synchronous commit before the dialog shows, so it appears
            // once. If the activity is finishing, the flag is left set and the dialog is offered
            // on a later visit.
            CustomStorageDialogFragment customStorageDialog = CustomStorageDialogFragment.newInstance(true);
            if (!mActivity.isFinishing()) {
                mPrefs.edit().putBoolean("openCustomDialog", false).commit();
                customStorageDialog.show(getChildFragmentManager(), "customStorage");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-fetches the action bar on each resume. It may be null, which is why every
        // detail-screen branch checks it before use.
        mActionBar = mActivity.getActionBar();
        // Must run on each resume because the user may come back from the system permission prompt
        // or the notification-listener settings with a changed grant.
        initNotificationSyncValues();
        updateProfileInfo();
        mDeviceName.setSummary(Utils.getCurrentDeviceName(mContext));
        // The three transfer switches are set from the private prefs file, which is where
        // onPreferenceChange writes them, rather than from the preference's own stored value.
        mAutoDial.setChecked(mPrefs.getBoolean("auto_dial", false));
        mAutoBrowse.setChecked(mPrefs.getBoolean("auto_browse", false));
        mAutoCopy.setChecked(mPrefs.getBoolean("auto_copy", false));
        updateStorageLocation();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        // Every branch returns true, marking the click as handled. Keys without a case, such as
        // the switches, fall through and still return true.
        switch (preference.getKey()) {
            case "profile_info": {
                AccountDialogFragment accountDialog = AccountDialogFragment.newInstance(
                        "TAG_ACCOUNT_SETTINGS", R.layout.dialog_account_settings, R.layout.dialog_account_title);
                // Dialogs are shown only while the activity is not finishing, because showing a
                // dialog fragment on a closing activity can fail.
                if (!mActivity.isFinishing()) {
                    accountDialog.show(getFragmentManager(), "TAG_ACCOUNT_SETTINGS");
                }
                break;
            }
            case "device_name": {
                // Opens the device-name editor. The row's title becomes the new screen's action
                // bar title, and its summary becomes the current name to edit.
                mCallback.displayTab(false);
                Bundle args = new Bundle();
                args.putString("action_bar_title", mDeviceName.getTitle().toString());
                args.putString("device_name", mDeviceName.getSummary().toString());
                if (mActionBar != null) {
                    mActionBar.setDisplayHomeAsUpEnabled(true);
                    mActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
                }

                FragmentTransaction deviceNameFT = mFM.beginTransaction();

                // Arguments are enter, exit, pop-enter and pop-exit animations, so the editor
                // slides in from the right and slides back out when popped.
                deviceNameFT.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right);

                deviceNameFT.replace(R.id.pager,
                        Fragment.instantiate(mContext, DeviceNameFragment.class.getName(), args),
                        "tag_device_name");

                // Adding to the back stack lets the back button restore the Settings page in the
                // pager.
                deviceNameFT.addToBackStack(null);
                deviceNameFT.commit();
                break;
            }
            case "storage_location": {
                CustomStorageDialogFragment customStorageDialog =
                        CustomStorageDialogFragment.newInstance(true);
                if (!mActivity.isFinishing()) {
                    customStorageDialog.show(getFragmentManager(), "customStorage");
                }
                break;
            }
            case "tour_app": {
                Intent intent = new Intent(mContext, SetupWizardActivity.class);
                // NEW_TASK is needed because the activity is started from the application context
                // rather than from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                break;
            }
            case "rate_us": {
                RecommendDialogFragment recommendDialog =
                        RecommendDialogFragment.newInstance("TAG_RECOMMEND",
                                R.layout.dialog_recommend,
                                R.layout.dialog_custom_title,
                                getResources().getString(R.string.recommend_dialog_title));
                if (!mActivity.isFinishing()) {
                    recommendDialog.show(getFragmentManager(), "TAG_RECOMMEND");
                }
                break;
            }
            case "report_bug": {
                // If launching the bug report throws anything, the app's user-feedback setup is
                // re-run through GlobalVariable and the launch is retried once. A second failure
                // is not caught.
                try {
                    UserVoice.launchBugReport(mContext);
                } catch (Exception e) {
                    Log.e(TAG, "got a user voice bug");
                    GlobalVariable gv = (GlobalVariable) mContext.getApplicationContext();
                    gv.initUserFeedback();
                    UserVoice.launchBugReport(mContext);
                }
                break;
            }
            case "feedback_and_help": {
                // Same single-retry pattern as the bug report, for the general feedback screen.
                try {
                    UserVoice.launchUserVoice(mContext);
                } catch (Exception e) {
                    Log.e(TAG, "got a user voice bug");
                    GlobalVariable gv = (GlobalVariable) mContext.getApplicationContext();
                    gv.initUserFeedback();
                    UserVoice.launchUserVoice(mContext);
                }
                break;
            }
            case "legal_information": {

                mCallback.displayTab(false);
                Bundle args = new Bundle();
                args.putString("action_bar_title", mLegalInformation.getTitle().toString());

                if (mActionBar != null) {
                    mActionBar.setDisplayHomeAsUpEnabled(true);
                    mActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
                }

                FragmentTransaction ft = mFM.beginTransaction();

                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right);

                ft.replace(R.id.pager,
                        Fragment.instantiate(mContext, LegalInformationFragment.class.getName(), args),
                        "tag_legal_information");

                ft.addToBackStack(null);
                ft.commit();
                break;
            }
            case "notification_apps": {
                mCallback.displayTab(false);
                if (mActionBar != null) {
                    mActionBar.setDisplayHomeAsUpEnabled(true);
                    mActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
                }

                Bundle args = new Bundle();
                args.putString("action_bar_title", mNotificationApps.getTitle().toString());
                Fragment nF = Fragment.instantiate(mContext, NotificationApps.class.getName(), args);

                FragmentTransaction ft = mFM.beginTransaction();

                // Zero for enter and exit means no animation when the list appears. Only the
                // pop-back has the slide animations.
                ft.setCustomAnimations(0, 0, R.anim.slide_in_left, R.anim.slide_out_right);

                ft.replace(R.id.pager, nF, "notification_apps");

                ft.addToBackStack(null);
                ft.commit();
                break;
            }
        }

        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The editor is created for every change, but only the three transfer switches write to
        // it. Returning true lets each switch take the new checked state.
        SharedPreferences.Editor editor = mPrefs.edit();
        switch (preference.getKey()) {
            case "auto_dial": {
                editor.putBoolean("auto_dial", (Boolean) newValue);
                editor.commit();
                break;
            }
            case "auto_browse": {
                editor.putBoolean("auto_browse", (Boolean) newValue);
                editor.commit();
                break;
            }
            case "auto_copy": {
                editor.putBoolean("auto_copy", (Boolean) newValue);
                editor.commit();
                break;
            }
            case "notification_sync": {
                Log.d(TAG, "KEY_NOTIFICATION_SYNC");
                // The switch flips before this call decides anything. If a dialog is shown
                // instead, its cancel button or the next onResume sets the switch back.
                updateNotificationSyncValues((Boolean) newValue);
                break;
            }
            case "wifi_only": {
                updateWifiOnlyValues((Boolean) newValue);
                break;
            }

        }

        return true;
    }

    /**
     * Reconciles the notification-sync switch with the real permission and listener-access state.
     * When a permission request was pending, a denial unchecks the switch, while a grant without
     * listener access keeps it checked and opens the access dialog. When both are present, the
     * dependent rows follow the switch and its value is written to the provider. Otherwise the
     * switch is unchecked but left clickable, and its dependents are disabled.
     */
    private void initNotificationSyncValues() {
        boolean permissionGranted =
                PermissionUtils.hasPermissions(mActivity, PermissionUtils.NOTIFICATION_PERMISSIONS);
        boolean hasNotificationAccess = hasNotificationAccess();

        Log.d(TAG, "initNotificationSyncValues permissionGranted = " + permissionGranted
                + ", hasNotificationAccess = " + hasNotificationAccess
                + ", mEnableNotificationInProcess = " + mEnableNotificationInProcess);
        if (mEnableNotificationInProcess) {
            // The pending flag is consumed here, so a permission result is acted on only once.
            mEnableNotificationInProcess = false;
            if (!permissionGranted) {
                Log.d(TAG, "Permission denied. Disable notification sync.");
                mNotificationSync.setChecked(false);
                return;
            } else if (!hasNotificationAccess) {
                Log.d(TAG, "initNotificationSyncValues showNotificationDialog");
                mNotificationSync.setChecked(true);
                showNotificationDialog(true);
                return;
            }
        }

        if (permissionGranted && hasNotificationAccess) {
            // Example: both grants present and the switch enabled and checked gives true, so
            // Wi-Fi-only and the app list become usable. An unchecked switch disables them.
            boolean enableNotificationApps = mNotificationSync.isEnabled()
                    && mNotificationSync.isChecked();
            mWifiOnly.setEnabled(enableNotificationApps);
            mNotificationApps.setEnabled(enableNotificationApps);

            int count = 0;
            Uri uri = ShareLinkProvider.SETTINGS_URI;
            // Only the row count is needed, to decide between updating an existing settings row
            // and creating the first one. A null cursor leaves the count at 0, which leads to an
            // insert.
            Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
            if (cursor == null) {
                Log.e(TAG, "query fail: " + uri);
            } else {
                try {
                    count = cursor.getCount();
                } finally {
                    cursor.close();
                }
            }

            ContentValues values = new ContentValues();
            if (count > 0) {
                values.put("notification_sync", mNotificationSync.isChecked() ? 1 : 0);
                mContext.getContentResolver().update(ShareLinkProvider.SETTINGS_URI, values, null, null);
            } else {
                // The first insert seeds both columns, taking Wi-Fi-only from its current switch
                // state. Later updates only rewrite notification_sync.
                values.put("notification_sync", mNotificationSync.isChecked() ? 1 : 0);
                values.put("wifi_only", mWifiOnly.isChecked() ? 1 : 0);
                mContext.getContentResolver().insert(uri, values);
            }
        } else {
            mNotificationSync.setChecked(false);
            // The switch stays enabled so the user can tap it again to restart the permission
            // flow.
            mNotificationSync.setEnabled(true);
            mWifiOnly.setEnabled(false);
            mNotificationApps.setEnabled(false);
        }
    }

    /**
     * Turning sync on first checks the runtime permissions and then listener access. A missing
     * piece opens the matching dialog and skips the write, leaving the decision to the dialog and
     * onResume. Turning it off always goes straight to the provider update.
     */
    private void updateNotificationSyncValues(Boolean newValue) {
        Log.d(TAG, "updateNotificationSyncValues " + newValue);

        if (newValue) {
            if (!PermissionUtils.hasPermissions(mActivity, PermissionUtils.NOTIFICATION_PERMISSIONS)) {
                showNotificationDialog(false);
                return;
            } else if (!hasNotificationAccess()) {
                showNotificationDialog(true);
                return;
            }
        }

        // Reached only when turning off, or when turning on with both grants present. The
        // dependent rows then follow the new value.
        mWifiOnly.setEnabled(newValue);
        mNotificationApps.setEnabled(newValue);
        ContentValues values = new ContentValues();
        values.put("notification_sync", newValue ? 1 : 0);
        mContext.getContentResolver().update(ShareLinkProvider.SETTINGS_URI, values, null, null);
    }

    private boolean hasNotificationAccess() {
        String enabledList = Settings.Secure.getString(
                mContext.getContentResolver(), "enabled_notification_listeners");
        // The secure setting lists enabled listener components. Access counts as granted when that
        // text contains "zenlink", and a null setting counts as no access.
        return enabledList != null && enabledList.contains("zenlink");
    }

    /**
     * hasPermission true means the runtime permissions are already held, so OK opens the system
     * notification-listener settings. False means OK requests the permissions and marks a request
     * as pending for the next onResume.
     */
    private void showNotificationDialog(final boolean hasPermission) {
        mNotificationDialog = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.app_name)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (hasPermission) {
                            mEnableNotificationInProcess = false;
                            Intent intent =
                                    new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // The fragment's own startActivity is used here, so it needs the
                            // fragment to be attached when OK is pressed.
                            startActivity(intent);
                        } else {
                            mEnableNotificationInProcess = true;
                            PermissionUtils.checkPermissions(getActivity(),
                                    PermissionUtils.NOTIFICATION_PERMISSIONS);
                        }
                        mNotificationDialog = null;
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mEnableNotificationInProcess = false;
                        mNotificationDialog = null;
                        // Cancel undoes the optimistic check that onPreferenceChange already
                        // applied to the switch.
                        mNotificationSync.setChecked(false);
                    }
                })
                .create();
        // The message is chosen after create() to match the step the user is missing.
        if (hasPermission) {
            mNotificationDialog.setMessage(getString(R.string.notification_access_message));
        } else {
            mNotificationDialog.setMessage(getString(R.string.notification_permission_message));
        }
        mNotificationDialog.show();
    }

    /**
     * Writes only the Wi-Fi-only flag to the existing settings row. No insert is attempted.
     */
    private void updateWifiOnlyValues(Boolean newValue) {
        ContentValues values = new ContentValues();
        values.put("wifi_only", newValue ? 1 : 0);
        mContext.getContentResolver().update(ShareLinkProvider.SETTINGS_URI, values, null, null);
    }

    public void updateStorageLocation() {
        // Public so the host can refresh the summary after a storage choice is made elsewhere. The
        // path is shown after convertPath transforms it.
        String fullStorageLocation = mPrefs.getString("save.location.visiblepath", "/storage/emulated/0/");
        mStorageLocation.setSummary(CustomStorageDialogFragment
                .convertPath(fullStorageLocation));
    }

    public void setUserProfileImage(Drawable image) {
        // The null check covers calls from the host that arrive before onCreate has found the
        // profile row.
        if (mProfile != null) {
            mProfile.setIcon(image);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void updateProfileInfo() {
        // Name and email come from the private prefs file. Either one missing shows "unknown", and
        // the icon is requested from the host callback.
        String userName = mPrefs.getString("com.teltario.zenlink.user.google.name", null);
        String userEmail = mPrefs.getString("com.teltario.zenlink.user.google.email", null);
        if (mProfile != null) {
            mProfile.setTitle(userName != null ? userName : "unknown");
            mProfile.setSummary(userEmail != null ? userEmail : "unknown");
        }
        setUserProfileImage(mCallback.getCurrentUserIcon());
    }

    /**
     * Public entry point for the host to open the device list in place of the pager. It needs mFM,
     * so it must be called after onActivityCreated, and it uses the same slide animations and
     * back-stack behaviour as the other detail screens.
     */
    public void manageDevices() {
        mCallback.displayTab(false);

        Bundle args = new Bundle();
        args.putString("action_bar_title",
                mContext.getResources().getString(R.string.manage_devices));
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }
        FragmentTransaction ft = mFM.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);

        ft.replace(R.id.pager, Fragment.instantiate(mContext,
                DeviceListFragment.class.getName(), args), "device_manager");
        ft.addToBackStack(null);
        ft.commit();
    }
}
