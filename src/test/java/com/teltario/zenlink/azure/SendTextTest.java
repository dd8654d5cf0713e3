/*
 * Sends texts from the text transfer screen and follows their stored state. In the first test, a
 * blank text stores nothing. Two texts reach the PC with tags "all" and reach state 2. After the
 * phone's registration is deleted on the server, a third text ends in state 3, and once the
 * service binds again and re-registers, tapping its card resends it until it reaches state 2. The
 * second test sends one text with no device picked and expects it at both PCs on the account.
 */
package com.teltario.zenlink.azure;

import static com.teltario.zenlink.azure.Cloud.textStates;
import static com.teltario.zenlink.azure.Cloud.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.teltario.zenlink.R;
import com.teltario.zenlink.ShareLinkActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A new text goes to the account's devices, is done on its echo, and a failed one is resent. */
@RunWith(RobolectricTestRunner.class)
public class SendTextTest {
    /**
     * Both tests start ShareLinkActivity, so the storage helper's kept activity is cleared after
     * each.
     */
    @Rule
    public final TestRule mainScreen = Cloud.mainScreen();

    @Test
    public void newTextIsDoneOnItsEchoAndAFailedOneIsResent() throws Exception {
        String account = Cloud.newAccount();
        Cloud.signedIn(account);
        Cloud.Pc pc = new Cloud.Pc(account, "PC");
        // Written before the activity is built, so it opens on the text transfer fragment that
        // send() looks up by tag.
        Cloud.prefs().edit().putString("initial_fragment", "tag_text_transfer").commit();
        ShareLinkActivity activity = Robolectric.buildActivity(ShareLinkActivity.class).setup().get();

        send(activity, "  ");
        send(activity, "first text");
        send(activity, "second text");
        for (String text : new String[]{"first text", "second text"}) {
            pc.awaitPush(p -> text.equals(p.optString("text")) && "all".equals(p.optString("tags")));
            waitFor(() -> Integer.valueOf(2).equals(textStates().get(text)));
        }
        // No stored text is the empty string.
        assertFalse(textStates().containsKey(""));

        String phone = Cloud.prefs().getString("device_uuid", null);
        // Removes this phone's registration on the server using the PC's token; the response is
        // ignored.
        Cloud.call("DELETE", "/devices/" + phone, pc.token, null);
        send(activity, "third text");
        waitFor(() -> Integer.valueOf(3).equals(textStates().get("third text")));

        // bindService creates a new service instance, and the wait holds until the server lists
        // two devices again.
        Cloud.bindService(); // the service starts again and registers this device again
        waitFor(() -> pc.devices().length() == 2);
        ListView list = activity.getFragmentManager().findFragmentByTag("tag_text_transfer").getView()
                .findViewById(R.id.listview_text_transfer);
        // The list's adapter wraps the card adapter with its header views, so it is unwrapped to
        // reach the cursor rows.
        CursorAdapter cards = (CursorAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        waitFor(() -> cards.getCount() == 3);
        Cursor c = cards.getCursor();
        // Stays -1 if no row has the text, and getView at -1 would then fail.
        int failed = -1;
        for (int i = 0; i < cards.getCount(); i++) {
            c.moveToPosition(i);
            if ("third text".equals(c.getString(c.getColumnIndex("text")))) {
                failed = i;
            }
        }
        // Clicking the failed card's holder view resends that text.
        cards.getView(failed, null, list).findViewById(R.id.card_holder).performClick();
        pc.awaitPush(p -> "third text".equals(p.optString("text")));
        waitFor(() -> Integer.valueOf(2).equals(textStates().get("third text")));
        // Three distinct texts are stored; textStates merges rows that share a text.
        assertEquals(3, textStates().size());
    }

    @Test
    public void newTextWithNoDevicePickedReachesEveryPc() throws Exception {
        String account = Cloud.newAccount();
        Cloud.signedIn(account);
        Cloud.Pc first = new Cloud.Pc(account, "PC 1");
        Cloud.Pc second = new Cloud.Pc(account, "PC 2");
        Cloud.prefs().edit().putString("initial_fragment", "tag_text_transfer").commit();
        // Robolectric's spinner shadow reports every setSelection at once; the platform reports the one laid out.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            send(Robolectric.buildActivity(ShareLinkActivity.class).setup().get(), "to every PC");
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        for (Cloud.Pc pc : new Cloud.Pc[]{first, second}) {
            // Each PC must get its own push, with tags "all".
            pc.awaitPush(p -> "to every PC".equals(p.optString("text")) && "all".equals(p.optString("tags")));
        }
        waitFor(() -> Integer.valueOf(2).equals(textStates().get("to every PC")));
    }

    /** The new text screen: the + button, the text, the send menu item. */
    private static void send(ShareLinkActivity activity, String text) throws Exception {
        activity.getFragmentManager().findFragmentByTag("tag_text_transfer").getView()
                .findViewById(R.id.new_text_task_button).performClick();
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("tag_new_text") != null
                && activity.getFragmentManager().findFragmentByTag("tag_new_text").isResumed());
        EditText content = activity.getFragmentManager().findFragmentByTag("tag_new_text").getView()
                .findViewById(R.id.content_text);
        content.setText(text);
        shadowOf(activity).clickMenuItem(R.id.send_button);
        if (text.trim().isEmpty()) {
            activity.getFragmentManager().popBackStack();
        }
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("tag_new_text") == null
                && activity.getFragmentManager().findFragmentByTag("tag_text_transfer").isResumed());
    }
}
