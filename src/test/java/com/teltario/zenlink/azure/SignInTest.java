package com.teltario.zenlink.azure;

import static com.teltario.zenlink.azure.Cloud.prefs;
import static com.teltario.zenlink.azure.Cloud.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.teltario.zenlink.LoginActivity;
import com.teltario.zenlink.R;
import com.teltario.zenlink.ShareLinkActivity;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J4: the sign-in button signs the device's account in and registers it; signing out removes it. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Rule
    public final TestRule mainScreen = Cloud.mainScreen();

    @Test
    public void signInRegistersThisDeviceAndSignOutRemovesIt() throws Exception {
        String account = Cloud.newAccount();
        Cloud.bindService();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View button = login.findViewById(R.id.login_sign_in_button);
        waitFor(() -> button.getVisibility() == View.VISIBLE && button.isEnabled());

        button.performClick();
        waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ShareLinkActivity.class.getName(), next.getComponent().getClassName());
        Cloud.Pc pc = new Cloud.Pc(account, "PC");
        String uuid = prefs().getString("device_uuid", null);
        JSONArray devices = pc.devices();
        assertEquals(2, devices.length());
        assertEquals(uuid, devices.getJSONObject(0).getString("deviceUniqueId"));
        assertEquals(Build.MODEL, devices.getJSONObject(0).getString("deviceName"));
        assertEquals("Android", devices.getJSONObject(0).getString("deviceType"));

        ShareLinkActivity main = Robolectric.buildActivity(ShareLinkActivity.class, next).setup().get();
        main.onSignOutDialogConfirmed(false);
        waitFor(() -> pc.devices().length() == 1);
        assertFalse(prefs().getBoolean("registered", true));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
