/*
 * Signs in through LoginActivity's button and signs out from the settings screen. After the click,
 * LoginActivity finishes and starts ShareLinkActivity. A PC on the same account then sees two
 * devices, the phone first, with the phone's model name and type "Android". A history row is
 * stored, and the main screen is opened with the intent login started. Profile info, sign out with
 * the checkbox ticked, and confirm follow. The test then expects the server to list only the PC,
 * "registered" false, no history left, and LoginActivity started again.
 */
package com.teltario.zenlink.azure;

import static com.teltario.zenlink.azure.Cloud.app;
import static com.teltario.zenlink.azure.Cloud.prefs;
import static com.teltario.zenlink.azure.Cloud.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TabHost;

import com.teltario.zenlink.LoginActivity;
import com.teltario.zenlink.R;
import com.teltario.zenlink.ShareLinkActivity;
import com.teltario.zenlink.history.HistoryDB;
import com.teltario.zenlink.start.Host;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The sign-in button signs the device's account in and registers it; signing out from
 * Settings > profile_info removes it and, when ticked, clears all data.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * This test starts ShareLinkActivity, so the storage helper's kept activity is cleared when it
     * ends.
     */
    @Rule
    public final TestRule mainScreen = Cloud.mainScreen();

    @Test
    public void signInRegistersThisDeviceAndSignOutRemovesIt() throws Exception {
        String account = Cloud.newAccount();
        // Only the service is bound here; signing in is left to the button instead of
        // Cloud.signedIn.
        Cloud.bindService();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View button = login.findViewById(R.id.login_sign_in_button);
        // The button may be hidden or disabled at first, so the click waits until it is both
        // visible and enabled.
        waitFor(() -> button.getVisibility() == View.VISIBLE && button.isEnabled());

        button.performClick();
        waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ShareLinkActivity.class.getName(), next.getComponent().getClassName());
        // The PC registers after the phone, and the index-0 assertions expect the server to list
        // devices in registration order.
        Cloud.Pc pc = new Cloud.Pc(account, "PC");
        String uuid = prefs().getString("device_uuid", null);
        JSONArray devices = pc.devices();
        assertEquals(2, devices.length());
        assertEquals(uuid, devices.getJSONObject(0).getString("deviceUniqueId"));
        assertEquals(Build.MODEL, devices.getJSONObject(0).getString("deviceName"));
        assertEquals("Android", devices.getJSONObject(0).getString("deviceType"));

        // Settings > profile_info > sign out, with "clear all data" ticked
        new HistoryDB(app()).insertData("a.txt", "file:///a.txt", 0, "text/plain", "h1", 1, "RX", 2);
        // Built with the intent LoginActivity started, as the system would open it.
        ShareLinkActivity main = Robolectric.buildActivity(ShareLinkActivity.class, next).setup().get();
        ((TabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag("tag_settings");
        Host.idle();
        Host.click((PreferenceFragment) main.getFragmentManager().findFragmentByTag("tag_settings"), "profile_info");
        DialogFragment accountDialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("TAG_ACCOUNT_SETTINGS");
        accountDialog.getDialog().findViewById(R.id.btn_sign_out).performClick();
        Host.idle();
        AlertDialog signOut = (AlertDialog) ((DialogFragment) main.getFragmentManager()
                .findFragmentByTag("TAG_SIGN_OUT")).getDialog();
        ((CheckBox) signOut.findViewById(R.id.not_show_again)).setChecked(true);
        signOut.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The device count falls from two to one once the phone's registration is removed.
        waitFor(() -> pc.devices().length() == 1);
        assertFalse(prefs().getBoolean("registered", true));
        try (Cursor history = new HistoryDB(app()).getAll()) {
            assertEquals(0, history.getCount());
        }
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
