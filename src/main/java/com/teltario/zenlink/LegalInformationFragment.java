/*
 * Shows the legal-information settings screen and, when the stored "debug_mode" flag is non-zero,
 * two extra debug entries. onCreate loads the preference XML, keeps a reference to each entry and
 * registers this fragment as their click or change listener, so onPreferenceClick and
 * onPreferenceChange dispatch on the preference key. The four legal entries open either an in-app
 * activity or an external URL. The debug entries change values in the shared "ZenLinkPrefsFile"
 * preferences, and the host activity reached through mCallback is told when the action bar, tabs
 * or tab host must change.
 */
package com.teltario.zenlink;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.zenlink.utils.Utils;

/**
 * Builds and handles the legal and debug preference entries, and reports UI changes to the host
 * through mCallback.
 */
public class LegalInformationFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private SharedPreferences mPrefs;
    private Context mContext;
    private ShareLinkActivity mActivity;

    private Preference mOpenSourceLicense;
    private Preference mEndUserLicenseAgreement;
    private Preference mPrivacyPolicy;
    private Preference mTermOfUseNotice;
    private ListPreference mTextTransferTheme;
    private Preference mResetSP;
    /**
     * Created on the first reset click and reused afterwards; onPause dismisses it so it does not
     * outlive the visible screen.
     */
    private AlertDialog mConfirmDialog;

    // Container Activity must implement this interface
    OnUpdateMainUIActionListener mCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // Throws if the host does not implement the listener, with a message naming the host
            // instead of a bare cast failure.
            mCallback = (OnUpdateMainUIActionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnUpdateMainActionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load preferences from XML file
        addPreferencesFromResource(R.xml.prefs_legal_info);

        PreferenceScreen rootScreen = getPreferenceScreen();
        // The same preferences file that the other screens read, so the values written here change
        // their behaviour.
        mPrefs = mContext.getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);

        // Every preference is looked up before any is removed below, so all six fields are
        // non-null for the rest of the lifecycle.
        mOpenSourceLicense = rootScreen.findPreference("open_source_licenses");
        mOpenSourceLicense.setOnPreferenceClickListener(this);

        mEndUserLicenseAgreement = rootScreen.findPreference("end-user_license_agreement");
        mEndUserLicenseAgreement.setOnPreferenceClickListener(this);

        mPrivacyPolicy = rootScreen.findPreference("privacy_policy");
        mPrivacyPolicy.setOnPreferenceClickListener(this);

        mTermOfUseNotice = rootScreen.findPreference("term_of_use_notice");
        mTermOfUseNotice.setOnPreferenceClickListener(this);

        mTextTransferTheme = (ListPreference) rootScreen.findPreference("text_transfer_theme");
        mTextTransferTheme.setOnPreferenceChangeListener(this);

        mResetSP = rootScreen.findPreference("reset_shared_preferences");
        mResetSP.setOnPreferenceClickListener(this);

        // With debug mode off, the theme and reset entries are taken off the screen but their
        // objects stay in the fields, so onResume can still set the theme summary.
        if (mPrefs.getInt("debug_mode", 0) == 0) {
            rootScreen.removePreference(mTextTransferTheme);
            rootScreen.removePreference(mResetSP);
        } else {
            // When "debug_key" is set, debug_mode is cleared at once: the debug entries stay
            // visible for this creation only, and the next onCreate hides them.
            if (mPrefs.getBoolean("debug_key", false)) {
                mPrefs.edit().putInt("debug_mode", 0).commit();
                mPrefs.edit().putBoolean("debug_key", false).commit();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Set background color white for the whole fragment
        view.setBackgroundColor(mContext.getResources().getColor(R.color.white_FFFFFFFF));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = (ShareLinkActivity) getActivity();
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            // Needs the fragment to be created with an arguments Bundle; without one,
            // getArguments() returns null and this line throws.
            actionBar.setTitle(getArguments().getString("action_bar_title"));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        }
        // The settings page shows the action bar and hides the tabs while it is open.
        mCallback.displayActionBar(true);
        mCallback.displayTab(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stored theme value is an index into the list entries and defaults to 1, so a stored
        // 2 shows getEntries()[2]; a value outside the entry count throws.
        mTextTransferTheme.setSummary(mTextTransferTheme.getEntries()[mPrefs.getInt("text_transfer_theme", 1)]);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mConfirmDialog != null) {
            mConfirmDialog.dismiss();
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        // Created once per click and captured by the dialog's OK handler below, so later clicks
        // keep using the editor from the click that built the dialog.
        final SharedPreferences.Editor editor = mPrefs.edit();

        switch (preference.getKey()) {
            case "open_source_licenses":
                Intent openSourceLicensesIntent = new Intent();
                openSourceLicensesIntent.setClassName("com.teltario.zenlink", EULAActivity.class.getName());
                // Both license entries open the same activity; the "infoType" extra (0 or 1) picks
                // which document it shows.
                openSourceLicensesIntent.putExtra("infoType", 0);
                startActivity(openSourceLicensesIntent);
                break;
            case "end-user_license_agreement":
                Intent endUserLicenseAgreementIntent = new Intent();
                endUserLicenseAgreementIntent.setClassName("com.teltario.zenlink", EULAActivity.class.getName());
                endUserLicenseAgreementIntent.putExtra("infoType", 1);
                startActivity(endUserLicenseAgreementIntent);
                break;
            case "privacy_policy":
                String privacyPolicy = getString(R.string.url_my_asus_privacy_policy);
                // Opens the URL in whatever app handles VIEW intents; if no app can handle it,
                // startActivity throws.
                Intent privacyPolicyIntent = new Intent(Intent.ACTION_VIEW);
                privacyPolicyIntent.setData(Uri.parse(privacyPolicy));
                startActivity(privacyPolicyIntent);
                break;
            case "term_of_use_notice":
                String termOfUseNotice = getString(R.string.url_my_asus_term_of_use_notice);
                Intent termOfUseNoticeIntent = new Intent(Intent.ACTION_VIEW);
                termOfUseNoticeIntent.setData(Uri.parse(termOfUseNotice));
                startActivity(termOfUseNoticeIntent);
                break;
            case "reset_shared_preferences":
                if (mConfirmDialog == null) {
                    mConfirmDialog = new AlertDialog.Builder(mContext)
                            .setTitle(R.string.dialog_sp_confirm_reset)
                            .setMessage(R.string.dialog_sp_info)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Flips "text_transfer_water_dance" and sets
                                            // "first_tt_use" to the same new value: false/false
                                            // becomes true/true, and true/true becomes
                                            // false/false.
                                            if(!mPrefs.getBoolean("text_transfer_water_dance", false)){
                                                editor.putBoolean("first_tt_use",
                                                        true).commit();
                                                editor.putBoolean("text_transfer_water_dance",
                                                        true).commit();
                                            }else{
                                                editor.putBoolean("first_tt_use",
                                                        false).commit();
                                                editor.putBoolean("text_transfer_water_dance",
                                                        false).commit();
                                            }
                                            // Whichever branch ran, the setup wizard and copy
                                            // tutorial flags are set again so they are shown the
                                            // next time they are checked.
                                            mPrefs.edit().putBoolean(
                                                    "setup_wizard", true).commit();
                                            mPrefs.edit().putBoolean(
                                                    "text_transfer_tutorial_copy", true).commit();
                                        }
                                    }
                            )
                            .setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            mConfirmDialog.dismiss();
                                        }
                                    }
                            )
                            .setCancelable(false)
                            .create();
                    mConfirmDialog.setCanceledOnTouchOutside(false);
                }
                mConfirmDialog.show();
                break;
            default:
                break;
        }
        // Always reports the click as handled, including for unknown keys.
        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final SharedPreferences.Editor editor = mPrefs.edit();

        switch (preference.getKey()) {
            case "text_transfer_theme":
                // A ListPreference delivers its selected value as a String, so "2" becomes index 2
                // and is used both as the stored int and as the entry shown in the summary.
                int value = Integer.parseInt((String) newValue);
                editor.putInt("text_transfer_theme", value).commit();
                preference.setSummary(
                        ((ListPreference) preference).getEntries()[value]
                );
                // The tab host is enabled only when Utils.isCNSKU() is false and the activity's
                // Play services check passes.
                mCallback.checkTabHost(!Utils.isCNSKU() && mActivity.checkPlayServices());
                break;
            default:
                break;
        }
        // Returning true lets the ListPreference also save the new value under its own key, next
        // to the int written above.
        return true;
    }
}
