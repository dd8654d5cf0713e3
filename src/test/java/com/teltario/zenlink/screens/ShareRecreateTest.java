/*
 * Sets the main screen's preferences and permissions, makes AzureService bindable, and launches
 * ShareLinkActivity with an ACTION_SEND intent for one jpeg. The first started activity must be
 * SendActivity. After the activity is recreated, none of the activities it starts may target
 * SendActivity again.
 */
package com.teltario.zenlink.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.teltario.zenlink.ShareLinkActivity;
import com.teltario.zenlink.azure.AzureService;
import com.teltario.zenlink.send.SendActivity;

import com.teltario.zenlink.utils.SafOperationUtility;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A share the main screen forwarded is not forwarded a second time when the screen is recreated. */
@RunWith(RobolectricTestRunner.class)
public class ShareRecreateTest {

    /** The app keeps one SafOperationUtility per process; each test is a new app. */
    @Before
    @After
    public void forgetStorageUtility() {
        // Runs both before and after, so no test sees an instance built against another test's
        // application.
        SafOperationUtility.mSafInstance = null;
    }

    @Test
    public void forwardedShareIsNotSentAgainAfterRecreation() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE).edit()
                .putBoolean("setup_wizard", false).putBoolean("registered", true)
                .putString("azure_token", "account:share-" + System.nanoTime()).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        Screens.bindable(AzureService.class, new Intent(app, AzureService.class).setPackage(app.getPackageName()));
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/a.jpg")).putExtra("uIntentid", "share-1");
        ActivityController<ShareLinkActivity> main = Robolectric.buildActivity(ShareLinkActivity.class, share).setup();
        // Only the first started intent is checked before recreation.
        assertEquals(SendActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

        // recreate rebuilds the activity with the same launch intent, so a repeated forward would
        // appear among the started activities.
        main.recreate();
        // Drains every started intent and fails on any addressed to SendActivity; starting none at
        // all also passes.
        for (Intent next; (next = shadowOf(main.get()).getNextStartedActivity()) != null; ) {
            assertNotEquals(new ComponentName(app, SendActivity.class), next.getComponent());
        }
    }
}
