/*
 * The PC sends the phone three texts, with auto copy on and the main screen marked as paused. The
 * first is checked on the clipboard, and the second, a link, produces one notification whose
 * browse action starts ACTION_VIEW and whose copy action puts the link on the clipboard. Both
 * texts are then stored with state 2 and the badge counter reads 2. Last, with telephony and auto
 * dial switched on, a phone-number text starts an ACTION_DIAL activity.
 */
package com.teltario.zenlink.azure;

import static com.teltario.zenlink.azure.Cloud.app;
import static com.teltario.zenlink.azure.Cloud.prefs;
import static com.teltario.zenlink.azure.Cloud.textStates;
import static com.teltario.zenlink.azure.Cloud.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.teltario.zenlink.GlobalVariable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Texts from the PC are stored, counted on the badge, and acted on (auto copy and dial, notification). */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTextTest {

    @Test
    public void receivedTextsAreStoredCopiedAndOfferedInANotification() throws Exception {
        String account = Cloud.newAccount();
        Cloud.signedIn(account);
        Cloud.Pc pc = new Cloud.Pc(account, "PC");
        prefs().edit().putBoolean("auto_copy", true).commit();
        // Called before any text arrives, so every text is handled while the main screen counts as
        // paused.
        GlobalVariable.mainScreenPause(); // the app is not in front
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);

        pc.send(text("hello phone"));
        // Texts are handled asynchronously, so the test waits for the clipboard rather than
        // checking it right after sending.
        waitFor(() -> clipboard.hasPrimaryClip()
                && "hello phone".contentEquals(clipboard.getPrimaryClip().getItemAt(0).getText()));
        pc.send(text("https://example.com/page"));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).size() == 1);

        assertEquals(Integer.valueOf(2), textStates().get("hello phone"));
        assertEquals(Integer.valueOf(2), textStates().get("https://example.com/page"));
        // The badge counter equals the two texts received so far.
        assertEquals(2, prefs().getInt("text_transfer_badge", 0));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("https://example.com/page", shadowOf(n).getContentText());
        // actions[0] is the browse action: sending it starts an ACTION_VIEW activity for the link,
        // and by then the notification has been removed.
        n.actions[0].actionIntent.send(); // browse
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        Intent browse = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://example.com/page", browse.getDataString());
        // actions[1] copies the link, replacing the first text that auto copy put on the
        // clipboard.
        n.actions[1].actionIntent.send(); // copy
        waitFor(() -> "https://example.com/page".contentEquals(clipboard.getPrimaryClip().getItemAt(0).getText()));

        // Telephony is reported present and auto dial switched on only now, so the earlier texts
        // were handled without them.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        prefs().edit().putBoolean("auto_dial", true).commit();
        pc.send(text("+1 555 0100"));
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent dial = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The tel: data carries the text exactly as sent, spaces included.
        assertEquals("tel:+1 555 0100", dial.getDataString());
    }

    /**
     * Builds a text message addressed to tags "all", with createTime as a decimal string of the
     * current millis.
     */
    private static JSONObject text(String text) throws Exception {
        return new JSONObject().put("messageType", 1).put("tags", "all").put("text", text)
                .put("createTime", String.valueOf(System.currentTimeMillis()));
    }
}
