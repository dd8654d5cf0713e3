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

import com.teltario.zenlink.NotificationListener;
import com.teltario.zenlink.provider.ShareLinkProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J20: a posted notification reaches the PC, and the PC's reply is given to the notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationMirrorTest {

    @Test
    public void postedNotificationIsMirroredAndAnsweredFromThePc() throws Exception {
        String account = Cloud.newAccount();
        Cloud.signedIn(account);
        Cloud.Pc pc = new Cloud.Pc(account, "PC");
        ContentValues sync = new ContentValues();
        sync.put("notification_sync", 1);
        sync.put("wifi_only", 0);
        app().getContentResolver().insert(ShareLinkProvider.SETTINGS_URI, sync);
        prefs().edit().putString("device_name", "Phone").commit();
        NotificationListener listener = Robolectric.setupService(NotificationListener.class);
        Bundle[] reply = new Bundle[1];
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reply[0] = RemoteInput.getResultsFromIntent(intent);
            }
        }, new IntentFilter("test.REPLY"), Context.RECEIVER_EXPORTED);

        PendingIntent replyIntent = PendingIntent.getBroadcast(app(), 0, new Intent("test.REPLY"),
                PendingIntent.FLAG_MUTABLE);
        Notification.Action action = new Notification.Action.Builder(null, "Reply", replyIntent)
                .addRemoteInput(new RemoteInput.Builder("answer").build()).build();
        Notification n = new Notification.Builder(app(), "chat").setContentTitle("Ann")
                .setContentText("Lunch?").extend(new Notification.WearableExtender().addAction(action)).build();
        shadowOf(listener).addActiveNotification("com.example.chat", 7, n);
        StatusBarNotification posted = listener.getActiveNotifications()[0];
        listener.onNotificationPosted(posted);

        JSONObject mirrored = pc.awaitPush(p -> "0".equals(p.optString("messageType")));
        assertEquals("Ann", mirrored.getString("title"));
        assertEquals("Lunch?", mirrored.getString("text"));
        assertEquals("com.example.chat", mirrored.getString("packageName"));
        assertEquals("Phone", mirrored.getString("deviceName"));

        pc.send(new JSONObject().put("messageType", 0).put("actionType", 3)
                .put("tags", "DeviceUniqueId:" + prefs().getString("device_uuid", null))
                .put("packageName", "com.example.chat").put("notificationId", mirrored.getString("notificationId"))
                .put("actionData", new JSONObject().put("content", "Yes!").toString()));
        waitFor(() -> reply[0] != null);
        assertEquals("Yes!", reply[0].getCharSequence("answer").toString());
    }
}
