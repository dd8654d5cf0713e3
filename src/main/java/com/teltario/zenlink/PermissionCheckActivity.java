/*
 * Gates the app behind a screen that asks for the general permissions. The button asks
 * PermissionUtils to request them, and the permission result is forwarded back to PermissionUtils,
 * which calls onPermissionDenied on denial. Once a denial is reported as never-ask-again, both the
 * button and a dialog send the user to the system settings instead of asking again. onResume
 * closes the screen as soon as all permissions are held, which also covers returning from
 * settings.
 */
package com.teltario.zenlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teltario.zenlink.utils.LayoutUtils;
import com.teltario.zenlink.utils.PermissionUtils;

public class PermissionCheckActivity extends Activity
            implements View.OnClickListener, PermissionUtils.Listener {

    private AlertDialog mPermissionSettingsDialog;
    /**
     * Last denial result, so onClick chooses between opening settings and a fresh request.
     */
    private boolean mNeverAskAgain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // For one layout mode reported by LayoutUtils the screen is locked to portrait.
        if (LayoutUtils.getMode(getApplicationContext()) == 1002) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_permission_check);

        TextView title = (TextView) findViewById(R.id.permission_check_title);
        TextView desc = (TextView) findViewById(R.id.permission_check_description);

        String appName = getString(R.string.app_name);

        title.setText(getString(R.string.permission_check_title, appName));
        desc.setText(getString(R.string.permission_check_description, appName));

        Button button = (Button) findViewById(R.id.permission_check_button);
        button.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so granting in settings and coming back finishes the activity.
        if (PermissionUtils.hasPermissions(this, PermissionUtils.GENERAL_PERMISSIONS)) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps any options menu from being shown.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionUtils.onRequestPermissionResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionDenied(boolean neverAskAgain) {
        mNeverAskAgain = neverAskAgain;
        if (neverAskAgain) {
            // The settings dialog is built once and shown again on later denials.
            if (mPermissionSettingsDialog == null) {
                mPermissionSettingsDialog = PermissionUtils.createPermissionSettingsDialog(
                        new ContextThemeWrapper(this, R.style.SettingsDialogTheme), 0,
                        new Runnable() {
                            public void run() {
                                PermissionUtils.gotoSettings(PermissionCheckActivity.this);
                            }}, new Runnable() {
                            public void run() {
                                // user clicked cancel
                                finish();
                            }
                        });
            }
            mPermissionSettingsDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        if (mNeverAskAgain) {
            PermissionUtils.gotoSettings(this);
        } else {
            PermissionUtils.checkPermissions(this, PermissionUtils.GENERAL_PERMISSIONS);
        }
    }
}
