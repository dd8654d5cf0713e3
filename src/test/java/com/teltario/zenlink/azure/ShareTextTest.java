/*
 * Tests of text shared into the app from elsewhere. The first test shares three texts, one of them
 * empty. Each time it waits for the two-row device list and taps the PC. For non-empty texts it
 * expects a push tagged with the PC and this phone, a finishing activity and state 2. The second
 * test sends a share with only a data URI through ShareHandlerActivity and expects the device list
 * to stay usable after a tap. The third test runs without an account or permissions, so the
 * permission check starts once and the share then closes.
 */
package com.teltario.zenlink.azure;

import static com.teltario.zenlink.azure.Cloud.prefs;
import static com.teltario.zenlink.azure.Cloud.textStates;
import static com.teltario.zenlink.azure.Cloud.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.teltario.zenlink.PermissionCheckActivity;
import com.teltario.zenlink.R;
import com.teltario.zenlink.ShareHandlerActivity;
import com.teltario.zenlink.TextShareActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Text shared from another app goes to the device picked in TextShareActivity. */
@RunWith(RobolectricTestRunner.class)
public class ShareTextTest {

    @Test
    public void sharedTextGoesToThePickedDevice() throws Exception {
        String account = Cloud.newAccount();
        Cloud.signedIn(account);
        Cloud.Pc pc = new Cloud.Pc(account, "PC");
        for (String text : new String[]{"", "shared link https://example.com", "shared twice"}) {
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, "Subject");
            TextShareActivity activity = Robolectric.buildActivity(TextShareActivity.class, share).setup().get();
            ListView list = (ListView) activity.findViewById(R.id.device_list_view);
            // Rows are loaded asynchronously, so the test waits for both to appear before reading
            // row 1.
            waitFor(() -> list.getAdapter().getCount() == 2); // "all" and the PC
            assertEquals(pc.id, ((Registration) list.getAdapter().getItem(1)).deviceUniqueId);

            // Taps position 1 with id 1, the PC's row; no row view is needed for the click.
            list.performItemClick(null, 1, 1);
            if (text.isEmpty()) {
                // The empty text is tapped like the others, but no push is awaited for it.
                continue; // nothing to send
            }
            JSONObject push = pc.awaitPush(p -> text.equals(p.optString("text")));
            // Tags join the PC's id and this phone's uuid with "||", the PC first.
            assertEquals("DeviceUniqueId:" + pc.id + "||DeviceUniqueId:" + prefs().getString("device_uuid", null),
                    push.getString("tags"));
            assertEquals("Subject", push.getString("title"));
            waitFor(activity::isFinishing);
            waitFor(() -> Integer.valueOf(2).equals(textStates().get(text)));
        }
        // Two rows means only the two non-empty texts were stored; the empty share added none.
        assertEquals(2, textStates().size());
    }

    @Test
    public void aShareWithoutTextKeepsTheDeviceListAfterATap() throws Exception {
        String account = Cloud.newAccount();
        Cloud.signedIn(account);
        new Cloud.Pc(account, "PC");
        Intent share = new Intent(Intent.ACTION_SEND) // a link as data, no EXTRA_TEXT
                .setDataAndType(Uri.parse("https://example.com/page"), "text/plain");
        // The handler's forwarded intent is taken from its started activities and fed to
        // TextShareActivity unchanged.
        Intent forwarded = shadowOf(Robolectric.buildActivity(ShareHandlerActivity.class, share).setup().get())
                .getNextStartedActivity();
        TextShareActivity activity = Robolectric.buildActivity(TextShareActivity.class, forwarded).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.device_list_view);
        waitFor(() -> list.getAdapter().getCount() == 2);

        list.performItemClick(null, 1, 1); // nothing to send
        // After the tap, the list must return visible and enabled, with the loading view hidden,
        // and the activity must not finish.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.isEnabled()
                && activity.findViewById(R.id.loading_container).getVisibility() == View.GONE);
        assertFalse(activity.isFinishing());
        assertTrue(textStates().isEmpty());
    }

    @Test
    public void withoutPermissionsTheCheckIsShownOnceAndTheShareCloses() {
        // No newAccount runs here, so the permissions it grants are missing and no service is
        // bound.
        ActivityController<TextShareActivity> share = Robolectric.buildActivity(TextShareActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "text")).setup();
        assertEquals(PermissionCheckActivity.class.getName(),
                shadowOf(share.get()).getNextStartedActivity().getComponent().getClassName());
        // Pausing and resuming plays the return from the permission check; since permissions are
        // still missing, the share finishes instead of opening the check again.
        share.pause().resume(); // back from the check, still without permissions
        assertTrue(share.get().isFinishing());
        assertNull(shadowOf(share.get()).getNextStartedActivity());
    }
}
