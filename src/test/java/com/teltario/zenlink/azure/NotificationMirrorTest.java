/*
 * Two tests of mirroring to a PC signed into the same account. The first turns notification sync
 * on through ShareLinkProvider's settings and mutes one package. It feeds two copies of a
 * notification with a wearable reply action to NotificationListener, then checks that the first
 * push with messageType "0" comes from the unmuted package. The PC's reply is then caught by a
 * broadcast receiver as RemoteInput results. The second test rings twice, once with sync off and
 * once after turning it on, and expects the number from the second ring in the call push.
 */
package com.teltario.zenlink.azure;

import static com.teltario.zenlink.azure.Cloud.app;
import static com.teltario.zenlink.azure.Cloud.prefs;
import static com.teltario.zenlink.azure.Cloud.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.teltario.zenlink.NotificationListener;
import com.teltario.zenlink.provider.ShareLinkProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Posted notifications and calls reach the PC (unless muted), and a reply from the PC is given to the notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationMirrorTest {

    @Test
    public void postedNotificationIsMirroredAndAnsweredFromThePc() throws Exception {
        String account = Cloud.newAccount();
        Cloud.signedIn(account);
        Cloud.Pc pc = new Cloud.Pc(account, "PC");
        ContentValues sync = new ContentValues();
        // Sync is switched on by inserting a settings row through the app's provider, not through
        // preferences.
        sync.put("notification_sync", 1);
        sync.put("wifi_only", 0);
        app().getContentResolver().insert(ShareLinkProvider.SETTINGS_URI, sync);
        prefs().edit().putString("device_name", "Phone").commit();
        NotificationListener listener = Robolectric.setupService(NotificationListener.class);
        // A one-element array, because the anonymous receiver can only capture an effectively
        // final local and must still hand the result back.
        Bundle[] reply = new Bundle[1];
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reply[0] = RemoteInput.getResultsFromIntent(intent);
            }
        }, new IntentFilter("test.REPLY"), Context.RECEIVER_EXPORTED);

        // FLAG_MUTABLE lets the sender fill in RemoteInput results; an immutable PendingIntent
        // would deliver the intent without them.
        PendingIntent replyIntent = PendingIntent.getBroadcast(app(), 0, new Intent("test.REPLY"),
                PendingIntent.FLAG_MUTABLE);
        // The remote input key "answer" is the key the test reads the reply back from.
        Notification.Action action = new Notification.Action.Builder(null, "Reply", replyIntent)
                .addRemoteInput(new RemoteInput.Builder("answer").build()).build();
        // The reply action is attached only through the WearableExtender; the notification's own
        // actions stay empty.
        Notification n = new Notification.Builder(app(), "chat").setContentTitle("Ann")
                .setContentText("Lunch?").extend(new Notification.WearableExtender().addAction(action)).build();
        ((ShareLinkProvider) app().getContentResolver().acquireContentProviderClient(ShareLinkProvider.AUTHORITY)
                .getLocalContentProvider()).setAppEnabled("com.example.muted", false);
        // The same Notification is registered under two packages, with ids 3 and 7, and the muted
        // package comes first.
        shadowOf(listener).addActiveNotification("com.example.muted", 3, n);
        shadowOf(listener).addActiveNotification("com.example.chat", 7, n);
        // The shadow only stores active notifications, so each one is handed to
        // onNotificationPosted by hand.
        for (StatusBarNotification posted : listener.getActiveNotifications()) {
            listener.onNotificationPosted(posted);
        }

        // awaitPush returns the first match, so if the muted package had been sent first, the
        // packageName assertion below would fail.
        JSONObject mirrored = pc.awaitPush(p -> "0".equals(p.optString("messageType")));
        assertEquals("Ann", mirrored.getString("title"));
        assertEquals("Lunch?", mirrored.getString("text"));
        assertEquals("com.example.chat", mirrored.getString("packageName"));
        assertEquals("Phone", mirrored.getString("deviceName"));

        // The reply addresses this phone by its uuid in tags, names the notification by the id
        // from the mirrored push, and carries the reply text as a JSON string in actionData.
        pc.send(new JSONObject().put("messageType", 0).put("actionType", 3)
                .put("tags", "DeviceUniqueId:" + prefs().getString("device_uuid", null))
                .put("packageName", "com.example.chat").put("notificationId", mirrored.getString("notificationId"))
                .put("actionData", new JSONObject().put("content", "Yes!").toString()));
        waitFor(() -> reply[0] != null);
        assertEquals("Yes!", reply[0].getCharSequence("answer").toString());
    }

    @Test
    public void ringingCallIsMirroredOnlyWhenSyncIsOn() throws Exception {
        String account = Cloud.newAccount();
        Cloud.signedIn(account);
        Cloud.Pc pc = new Cloud.Pc(account, "PC");
        ContentValues sync = new ContentValues();
        // This test starts with sync off, inserted through the provider.
        sync.put("notification_sync", 0);
        app().getContentResolver().insert(ShareLinkProvider.SETTINGS_URI, sync);
        prefs().edit().putString("device_name", "Phone").commit();
        Robolectric.setupService(NotificationListener.class);
        // A phone-state broadcast with no extras is sent and the main looper idled before any call
        // state is set.
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        ShadowLooper.idleMainLooper();
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // The first ring happens while sync is off.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550111");
        sync.put("notification_sync", 1);
        // The same ContentValues, now with sync 1, is applied by update, since the row already
        // exists.
        app().getContentResolver().update(ShareLinkProvider.SETTINGS_URI, sync, null, null);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");

        // The number check below shows the first matching push came from the second ring, made
        // after sync was turned on.
        JSONObject call = pc.awaitPush(p -> "1".equals(p.optString("phoneCallType")) && "0".equals(p.optString("type")));
        assertEquals("5550100", call.getString("text"));
        assertEquals("Phone", call.getString("deviceName"));
    }
}
