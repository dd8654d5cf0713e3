/*
 * Drives the permission screen with GET_ACCOUNTS already granted: its check button must ask only
 * for storage. A denial with no rationale to show brings up a dialog whose positive button opens
 * the app's details page in system settings. After the storage permission is granted, a pause and
 * resume of the same activity, as on returning from settings, makes it finish.
 */
package com.teltario.zenlink.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.teltario.zenlink.PermissionCheckActivity;
import com.teltario.zenlink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/** The permission screen asks for what is missing; "never ask again" leads to the app's settings. */
@RunWith(RobolectricTestRunner.class)
public class PermissionCheckTest {

    @Test
    public void asksForMissingPermissionsThenSendsToSettings() {
        ActivityController<PermissionCheckActivity> c = Robolectric.buildActivity(PermissionCheckActivity.class).setup();
        PermissionCheckActivity activity = c.get();
        // With GET_ACCOUNTS granted, only WRITE_EXTERNAL_STORAGE should remain to be requested.
        shadowOf(activity).grantPermissions(Manifest.permission.GET_ACCOUNTS);

        activity.findViewById(R.id.permission_check_button).performClick();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Exactly one permission, the storage one, is in the request.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked));

        // Denied without a rationale to show: the user chose "never ask again".
        activity.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_DENIED});
        // The latest dialog shown by the activity is taken to be the never-ask-again one.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the button's posted handling start the settings activity
        // before it is read.
        ShadowLooper.idleMainLooper();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page is addressed by a package: uri carrying the app's own package name.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        // Back from settings with everything granted, the screen closes.
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Pausing then resuming reruns the screen's check, which now finds everything granted.
        c.pause().resume();
        assertTrue(activity.isFinishing());
    }
}
