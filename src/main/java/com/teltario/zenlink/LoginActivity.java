/*
 * Runs the sign-in screen, or skips straight to ShareLinkActivity when the preferences already say
 * "registered". It relies on state and helpers from AbstractShareLinkActivity (mPrefs,
 * mGoogleApiClient, mAzureCallback, mShouldResolve, login, bindAzureService). A click on the
 * sign-in button connects the Google API client. Login results arrive through the service callback
 * and updateLoginStatusUI, which either opens the main activity or shows the button again. Each
 * resume first checks permissions; it connects and binds only once they are granted.
 */
package com.teltario.zenlink;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltario.zenlink.azure.IAzureServiceCallback;
import com.teltario.zenlink.azure.Registration;
import com.teltario.zenlink.utils.LayoutUtils;
import com.teltario.zenlink.utils.PermissionUtils;
import com.teltario.zenlink.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;

import java.util.List;

public class LoginActivity extends AbstractShareLinkActivity implements View.OnClickListener {

    private static final String TAG = "LoginActivity";

    private ProgressBar mLoadingView;
    private SignInButton mSignInButton;
    private boolean mSignInStarted;
    private boolean mCheckingPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns right after finish() so no layout, button or callback is set up for a user who
        // is already registered.
        if (mPrefs.getBoolean("registered", false)) {
            Log.d(TAG, "User has logged in. Launch ShareLinkActivtiy.");
            startShareLinkActivity();
            finish();
            return;
        }

        if (LayoutUtils.getMode(getApplicationContext()) == 1002) {
            // Force portrait mode when showing login page.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_login);

        // Adjust Status bar color
        TextView textViewColorful = (TextView)findViewById(R.id.textview_colorful_color);
        textViewColorful.setHeight(Utils.getStatusBarHeight(this));
        textViewColorful.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));

        mLoadingView = (ProgressBar) findViewById(R.id.login_progressbar);

        // Find the Google+ sign in button.
        mSignInButton = (SignInButton) findViewById(R.id.login_sign_in_button);
        mSignInButton.setStyle(SignInButton.SIZE_WIDE, SignInButton.COLOR_LIGHT);
        mSignInButton.setOnClickListener(this);

        // The service reports the login outcome here; the spinner is hidden before the UI is
        // updated either way.
        mAzureCallback = new IAzureServiceCallback.Stub() {

            @Override
            public void onLoginStatusChanged(boolean login) throws RemoteException {
                mLoadingView.setVisibility(View.GONE);
                updateLoginStatusUI(login);
            }

            @Override
            public void onSendMessageResult(boolean success) throws RemoteException {}

            @Override
            public void onQueryDeviceList(List<Registration> deviceList) throws RemoteException {}
        };
    }

    @Override
    protected void onResume(){
        super.onResume();
        // The first resume without permissions opens the permission screen and sets
        // mCheckingPermission. If permissions are still missing on the following resume, the
        // activity finishes instead of asking again. With permissions granted, every resume
        // connects the client, binds the service and clears the flag.
        if (PermissionUtils.hasPermissions(this, PermissionUtils.GENERAL_PERMISSIONS)) {
            Log.d(TAG, "onResume connect GoogleApiClient");
            mGoogleApiClient.connect();
            bindAzureService();
            mCheckingPermission = false;
        } else if (!mCheckingPermission) {
            mCheckingPermission = true;
            PermissionUtils.startPermissionCheckActivity(this);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with bindAzureService in onResume.
        unbindAzureService();
    }

    @Override
    public void onBackPressed() {
        // Block back press when sign-in is in progress
        if (!mSignInStarted) {
            super.onBackPressed();
        }
    }

    @Override
    protected void updateLoginStatusUI(boolean authenticated) {
        Log.d(TAG, "updateLoginStatusUI authenticated = " + authenticated);
        if (authenticated) {
            // show ShareLinkActivity
            mSignInStarted = false;
            // After a successful login the setup-wizard flag is cleared before the main activity
            // opens.
            mPrefs.edit().putBoolean("setup_wizard", false).commit();
            startShareLinkActivity();
            finish();
        } else {
            if (mLoadingView.isShown()) {
                mLoadingView.setVisibility(View.GONE);
            }
            mSignInButton.setEnabled(true);
            mSignInButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void login(){
        // Back is blocked from here until updateLoginStatusUI(true) clears the flag.
        mSignInStarted = true;
        // Progress bar
        mLoadingView.setVisibility(View.VISIBLE);
        super.login();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        super.onConnectionFailed(connectionResult);
        // The sign-in button comes back only when the base handling leaves mShouldResolve false;
        // otherwise the spinner stays up.
        if (!mShouldResolve) {
            updateLoginStatusUI(false);
        }
    }

    private void startShareLinkActivity() {
        Intent intent = new Intent(getApplicationContext(), ShareLinkActivity.class);
        // CLEAR_TASK has effect only together with NEW_TASK; the pair makes ShareLinkActivity the
        // only activity in a fresh task, so Back cannot return to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_sign_in_button:
                mSignInStarted = false;
                mLoadingView.setVisibility(View.VISIBLE);
                // The button is hidden and disabled until a login result re-enables it, which
                // stops repeated taps while the client connects.
                mSignInButton.setVisibility(View.INVISIBLE);
                mSignInButton.setEnabled(false);
                mShouldResolve = true;
                mGoogleApiClient.connect();
                break;
        }
    }
}
