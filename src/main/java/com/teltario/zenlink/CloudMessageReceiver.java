/*
 * Handles push messages from the Azure notifications library. A message is dropped unless the
 * shared preference flag "registered" is set; otherwise its numeric messageType picks a handler.
 * Text transfers are stored in TextTransferDB and counted in a badge preference. Depending on
 * whether the text is a phone number, a URL or plain text, it is either acted on at once or shown
 * as a heads-up notification with dial, browse, copy and share actions. Remote actions from
 * non-Android senders disable an app in ShareLinkProvider, relay replies by broadcast or SMS, or
 * broadcast a hang-up. The database is opened at the start of each onReceive and closed at its
 * end, so the handlers can only use it within that call.
 */
package com.teltario.zenlink;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.util.Log;

import com.teltario.zenlink.azure.TextTransferItem;
import com.teltario.zenlink.ga.GoogleAnalyticsBase;
import com.teltario.zenlink.provider.ShareLinkProvider;
import com.teltario.zenlink.utils.Utils;
import com.microsoft.windowsazure.notifications.NotificationsHandler;
import com.microsoft.windowsazure.notifications.NotificationsManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudMessageReceiver extends NotificationsHandler {
    /**
     * Created lazily by popHeadsUpNotification on the first notification it posts and reused for
     * later messages.
     */
    private NotificationManager mNM;
    /**
     * Shared preferences used across the handler; filled in by onRegistered, or on first use in
     * onReceive or onTextReceived if still null.
     */
    private SharedPreferences mPrefs;
    /**
     * Non-null only while onReceive runs: it is opened before dispatch and closed and cleared at
     * the end, so onTextReceived skips history writes when it is null.
     */
    private TextTransferDB mTextTransferDB;

    /**
     * Replaced on every accepted message and read by sendDAUEvent, which must therefore run only
     * after it is assigned.
     */
    private GoogleAnalyticsBase mAnalyticsBase;

    @Override
    public void onRegistered(Context context, final String gcmRegistrationId) {
        super.onRegistered(context, gcmRegistrationId);

        Log.w("CloudMessageReceiver", "registrationId: " + gcmRegistrationId);

        mPrefs = context.getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);

        final Intent broadCastRequet = new Intent("com.teltario.zenlink.onregistered");
        broadCastRequet.putExtra("extra_gcm_registration_id", gcmRegistrationId);
        context.sendBroadcast(broadCastRequet);
    }

    @Override
    public void onUnregistered(Context context, final String gcmRegistrationId) {
        Log.w("CloudMessageReceiver", "onUnregistered.");

        if (null != mTextTransferDB) {
            mTextTransferDB.close();
            mTextTransferDB = null;
        }
    }

    /**
     * Entry point for each push message: it checks registration, opens the database, records the
     * daily-use event, then converts messageType with Integer.valueOf. A non-numeric value
     * therefore throws NumberFormatException, an unknown number matches no case, and a missing
     * type skips dispatch but still reaches the close at the end.
     */
    @Override
    public void onReceive(final Context context, final Bundle bundle) {
        if (null == mPrefs) {
            mPrefs = context.getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
        }

        // An unregistered device acts on nothing: if the message still carries a messageType, the
        // handler stops listening for notifications altogether, and it returns before the database
        // is opened.
        if (!mPrefs.getBoolean("registered", false)) {
            Log.d("CloudMessageReceiver", "You have not yet registered.");

            if (null != bundle.getString("messageType")) {
                Log.e("CloudMessageReceiver", "WTF you have a message: " + bundle.getString("text"));
                NotificationsManager.stopHandlingNotifications(context);
            }
            return;
        } else {
            if (null == mTextTransferDB) {
                mTextTransferDB = new TextTransferDB(context);
            }

            // Must be assigned before sendDAUEvent, which calls mAnalyticsBase.sendEvents on the
            // first accepted message of each day.
            mAnalyticsBase = new GoogleAnalyticsBase(new Handler(), context);
            sendDAUEvent(context);
        }

        Log.i("CloudMessageReceiver", "onReceive bundle = " + bundle.toString());
        String messageType = bundle.getString("messageType", null);
        Log.i("CloudMessageReceiver", "onReceive messageType = " + messageType);
        if (null != messageType) {
            switch (Integer.valueOf(messageType)) {
                case MESSAGE_TYPE_TEXT_TRANSFER:
                    onTextReceived(context, bundle);
                    break;
                case MESSAGE_TYPE_NOTIFY:
                    onNotificationReceived(context, bundle);
                    break;
                case MESSAGE_TYPE_QUERY_DEVICE_LIST: {
                    Log.w("CloudMessageReceiver", "MESSAGE_TYPE_QUERY_DEVICE_LIST");
                    final Intent broadCastRequet = new Intent("com.teltario.zenlink.querydevicelist");
                    context.sendBroadcast(broadCastRequet);
                    break;
                }
                case MESSAGE_TYPE_FILE_TRANSFER: {
                    // The text field carries a room id; it is forwarded only while GlobalVariable
                    // reports the main screen active, otherwise the request is dropped with a log.
                    final String roomId = bundle.getString("text");
                    Log.w("CloudMessageReceiver", "MESSAGE_TYPE_FILE_TRANSFER");
                    if (!GlobalVariable.isMainScreenActive()) {
                        Log.w("CloudMessageReceiver", "activity not active, failed.");
                    } else {
                        final Intent broadCastRequet = new Intent("com.teltario.sharelink.recievefilebymessage");
                        broadCastRequet.putExtra("room", roomId);
                        context.sendBroadcast(broadCastRequet);
                    }
                    break;
                }
            }
        }

        // Closing after every message keeps the database open only for the duration of one
        // dispatch.
        if (null != mTextTransferDB) {
            mTextTransferDB.close();
            mTextTransferDB = null;
        }
    }

    /**
     * Values of the messageType string after Integer.valueOf; for example "100" selects the
     * file-transfer branch and "0" the notify branch.
     */
    private static final int MESSAGE_TYPE_TEXT_TRANSFER = 1;
    private static final int MESSAGE_TYPE_NOTIFY = 0;
    private static final int MESSAGE_TYPE_QUERY_DEVICE_LIST = 99;
    private static final int MESSAGE_TYPE_FILE_TRANSFER = 100;

    /**
     * Values of the actionType string read by onNotificationReceived, which defaults a missing
     * value to "0" and so matches none of these cases.
     */
    private static final int ACTION_IM_REPLY = 3;
    private static final int ACTION_SMS_REPLY = 4;
    private static final int ACTION_HANG_UP = 5;
    private static final int ACTION_REJECT = 6;
    private static final int ACTION_UNINSTALL = 2;

    /**
     * Runs remote actions. Messages whose deviceType is Android, in any letter case, return at
     * once, so only actions from other device types are carried out.
     */
    private void onNotificationReceived(final Context context, final Bundle bundle) {
        String notificationId = bundle.getString("notificationId");
        String deviceType = bundle.getString("deviceType", null);
        String packageName = bundle.getString("packageName", null);
        Log.d("CloudMessageReceiver", "onNotificationReceived deviceType = " + deviceType);
        if ("Android".equalsIgnoreCase(deviceType)) {
            return;
        } else {
            int actionType = Integer.valueOf(bundle.getString("actionType", "0"));
            switch (actionType) {
                case ACTION_UNINSTALL: {
                    if (null != packageName) {
                        // Reaches the provider object in this process directly to call
                        // setAppEnabled(packageName, false) and then releases the client. The
                        // provider must be local, since getLocalContentProvider is cast straight
                        // to ShareLinkProvider.
                        ContentProviderClient cpc = context.getContentResolver()
                                .acquireContentProviderClient("com.teltario.zenlink.provider");
                        ShareLinkProvider dbcp = ((ShareLinkProvider)
                                cpc.getLocalContentProvider());
                        dbcp.setAppEnabled(packageName, false);
                        cpc.release();
                    }
                    break;
                }
                case ACTION_IM_REPLY: {
                    String actionData = bundle.getString("actionData");
                    Log.d("CloudMessageReceiver", "ACTION_IM_REPLY actionData = "
                            + actionData);

                    if (null != actionData) {
                        Intent intent = new Intent("com.teltario.zenlink.action.IM_REPLY");
                        intent.putExtra("packageName", packageName);
                        intent.putExtra("notificationId", notificationId);
                        // actionData must be JSON with a content field; a parse failure or a
                        // missing field only prints the stack trace, and no broadcast is sent.
                        try {
                            JSONObject jsonObj = new JSONObject(actionData);
                            intent.putExtra("content", jsonObj.getString("content"));
                            context.sendBroadcast(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                case ACTION_SMS_REPLY: {
                    String actionData = bundle.getString("actionData");
                    Log.d("CloudMessageReceiver", "ACTION_SMS_REPLY actionData = "
                            + actionData);

                    if (null != actionData) {
                        // actionData must hold content and to. Utils.getPhoneNumber turns to into
                        // the number passed to sendSMS, and any JSON error skips the SMS.
                        try {
                            JSONObject jsonObj = new JSONObject(actionData);
                            String content = jsonObj.getString("content");
                            String to = jsonObj.getString("to");
                            String toNumber = Utils.getPhoneNumber(context, to);
                            sendSMS(toNumber, content);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                case ACTION_HANG_UP: {
                    final Intent broadCastRequet = new Intent("com.teltario.zenlink.action.HANG_UP");
                    context.sendBroadcast(broadCastRequet);
                    break;
                }
                // Sends the optional reply SMS first, as in the SMS reply case, then always
                // broadcasts HANG_UP, even when actionData is missing or malformed.
                case ACTION_REJECT: {
                    String actionData = bundle.getString("actionData");
                    Log.d("CloudMessageReceiver", "ACTION_SMS_REPLY actionData = "
                            + actionData);

                    if (null != actionData) {
                        try {
                            JSONObject jsonObj = new JSONObject(actionData);

                            String content = jsonObj.getString("content");
                            String to = jsonObj.getString("to");

                            String toNumber = Utils.getPhoneNumber(context, to);
                            sendSMS(toNumber, content);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    final Intent broadCastRequet = new Intent("com.teltario.zenlink.action.HANG_UP");
                    context.sendBroadcast(broadCastRequet);

                    Log.i("CloudMessageReceiver", "ACTION_SMS_REPLY actionData and hang up = "
                            + actionData);
                    break;
                }
            }
        }
    }

    /**
     * Stores and presents a received text. Messages with no deviceType are rejected. Android
     * senders are checked for being this device, Chrome and Windows senders continue, and any
     * other type is dropped.
     */
    private void onTextReceived(final Context context, final Bundle bundle) {
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        String deviceType = bundle.getString("deviceType", null);
        if (null == deviceType) {
            Log.e("CloudMessageReceiver", "Invalid message: device type is null.");
            return;
        }

        if (null == mPrefs) {
            mPrefs = context.getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
        }

        // Text and title are trimmed when present; null stays null and is passed on as is.
        String txt = bundle.getString("text");
        if (null != txt) {
            txt = txt.trim();
        }
        String title = bundle.getString("title");
        if (null != title) {
            title = title.trim();
        }

        String timestamp = bundle.getString("timeStamp");
        String createTime = bundle.getString("createTime");
        String tag = bundle.getString("tags");
        switch (deviceType) {
            case "Android": {
                String originId = bundle.getString("deviceId");
                // The sender id is compared with "DeviceUniqueId:" plus the stored device_uuid, so
                // a text this device sent itself is recognised; for example, uuid abc matches
                // deviceId DeviceUniqueId:abc.
                final String currDeviceId =
                        "DeviceUniqueId:" + mPrefs.getString("device_uuid", null);
                if (null != originId && originId.equals(currDeviceId)) {
                    Log.i("CloudMessageReceiver", "self sent text received, cool!");

                    // A self-sent text only sets debug_key and updates its history entry with the
                    // server timestamps and tags; it raises no badge, notification or action.
                    if (true == Utils.isDebugKeyText(context, txt, tag)) {
                        mPrefs.edit().putBoolean("debug_key", true).commit();
                    } else {
                        mPrefs.edit().putBoolean("debug_key", false).commit();
                    }

                    TextTransferItem ttItem = new TextTransferItem(txt, createTime);
                    ttItem.title = title;
                    ttItem.doneTime = timestamp;
                    ttItem.tags = tag;

                    if (null != mTextTransferDB) {
                        mTextTransferDB.updateHistory(ttItem);

                        final Intent broadCastRequet = new Intent("com.teltario.zenlink.texttransferupdate");
                        context.sendBroadcast(broadCastRequet);
                    }
                    return;
                } else {
                    // Texts from other Android devices fall through into the Chrome and Windows
                    // case and are handled like those texts.
                    Log.w("CloudMessageReceiver", "deviceId = " + originId);
                }
            }
            case "Chrome":
            case "Windows":
                break;
            default: {
                Log.w("CloudMessageReceiver", "get type " + deviceType);
                return;
            }
        }

        // Uses the two-argument isDebugKeyText, without the tag, and stores the result as
        // debug_mode 1 or 0.
        if (true == Utils.isDebugKeyText(context, txt)) {
            mPrefs.edit().putInt("debug_mode", 1).commit();
        } else {
            mPrefs.edit().putInt("debug_mode", 0).commit();
        }

        // Unread counter: it starts from 0 when absent, so the first received text stores 1. The
        // inspect broadcast follows so listeners can pick up the new count.
        int currBadge = mPrefs.getInt("text_transfer_badge", 0) + 1;
        mPrefs.edit().putInt("text_transfer_badge", currBadge).commit();

        final Intent inspectIntent = new Intent("com.teltario.zenlink.texttransferinspect");
        context.sendBroadcast(inspectIntent);

        TextTransferItem ttItem = new TextTransferItem(txt, 0, timestamp);

        Log.w("CloudMessageReceiver", "received: "  + ttItem.toString());
        ttItem.title = title;
        // getAlignedTextType classifies the item. The switch below handles 16 (phone number), 32
        // (URL) and 48 (plain text); any other value is stored in history but shows no
        // notification.
        int type = Utils.getAlignedTextType(ttItem);

        // Phone numbers are treated as plain text on devices without telephony
        if (type == 16 && !Utils.checkDeviceTelephony(context)) {
            type = 48;
        }
        ttItem.textType = type;

        final Intent copyIntent = new Intent("com.teltario.zenlink.copytoclipboard");
        // Copy and share intents are restricted to this package and built before the switch,
        // because every notification variant offers them. Each uses request code 0 with
        // FLAG_UPDATE_CURRENT, so a later text replaces the extras of the pending intent made for
        // an earlier one.
        copyIntent.setPackage(context.getPackageName());
        copyIntent.putExtra("extra_copy_content", txt);
        final PendingIntent copyPendingIntent = PendingIntent.getBroadcast(context, 0, copyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        final Intent shareIntent = new Intent("com.teltario.zenlink.sharevia");
        shareIntent.setPackage(context.getPackageName());
        shareIntent.putExtra("extra_text_content", txt);
        final PendingIntent sharePendingIntent = PendingIntent.getBroadcast(context, 0, shareIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The item is inserted before any notification is built, so it reaches history whether or
        // not one is shown.
        if (null != mTextTransferDB) {
            mTextTransferDB.insertData(ttItem);

            final Intent broadCastRequet = new Intent("com.teltario.zenlink.texttransferupdate");
            context.sendBroadcast(broadCastRequet);
        }

        Resources r = context.getResources();
        switch (type) {
            case 16: {
                Log.w("CloudMessageReceiver", "get a phone number");
                final Intent callIntent = new Intent("com.teltario.zenlink.dialnumber");
                callIntent.setPackage(context.getPackageName());
                callIntent.putExtra("extra_phone_number", txt);

                // With auto_dial on, the dial broadcast goes out at once and no notification is
                // shown; otherwise the user gets dial, copy and share actions.
                final boolean auto_dial = mPrefs.getBoolean("auto_dial", false);
                if (auto_dial) {
                    context.sendBroadcast(callIntent);
                } else {
                    final PendingIntent callPendingIntent = PendingIntent.getBroadcast(
                            context, 0, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    Notification.Action[] action = new Notification.Action[3];
                    action[0] = new Notification.Action(
                            R.drawable.ic_action_dial, context.getResources().getString(
                            R.string.notification_action_dial),
                            callPendingIntent);
                    action[1] = new Notification.Action(R.drawable.ic_action_copy,
                            context.getResources().getString(
                                    R.string.notification_action_copy),
                            copyPendingIntent);
                    action[2] = new Notification.Action(R.drawable.ic_action_share, r.getString(
                            R.string.notification_action_share), sharePendingIntent);
                    popHeadsUpNotification(context, txt, action);
                }
                break;
            }
            case 32: {
                Log.w("CloudMessageReceiver", "get a url");
                final Intent browseIntent = new Intent("com.teltario.zenlink.openbrowser");
                browseIntent.setPackage(context.getPackageName());
                browseIntent.putExtra("extra_url", txt);

                // The URL opens at once only if auto_browse is on and the screen is interactive;
                // with the screen off, browse, copy and share actions are offered instead.
                final boolean auto_browse = mPrefs.getBoolean("auto_browse", false);
                if (auto_browse && pm.isInteractive()) {
                        context.sendBroadcast(browseIntent);
                    } else {
                        final PendingIntent browsePendingIntent = PendingIntent.getBroadcast(
                                context, 0, browseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        Notification.Action[] action = new Notification.Action[3];
                        action[0] = new Notification.Action(R.drawable.ic_action_browse,
                                r.getString(R.string.notification_action_browse),
                                browsePendingIntent);
                        action[1] = new Notification.Action(R.drawable.ic_action_copy, r.getString(
                                R.string.notification_action_copy),
                                copyPendingIntent);
                        action[2] = new Notification.Action(R.drawable.ic_action_share, r.getString(
                                R.string.notification_action_share), sharePendingIntent);
                        popHeadsUpNotification(context, txt, action);
                    }
                    break;
                }
            case 48: {
                    // Plain text is copied to the clipboard at once when auto_copy is on;
                    // otherwise a notification offers only copy and share.
                    boolean auto_copy = mPrefs.getBoolean("auto_copy", false);
                    if (auto_copy) {
                        context.sendBroadcast(copyIntent);
                    } else {
                        Log.w("CloudMessageReceiver", "get pure text");
                        Notification.Action[] action = new Notification.Action[2];

                        action[0] = new Notification.Action(R.drawable.ic_action_copy,
                                r.getString(R.string.notification_action_copy),
                                copyPendingIntent);
                        action[1] = new Notification.Action(R.drawable.ic_action_share, r.getString(
                                R.string.notification_action_share), sharePendingIntent);

                        popHeadsUpNotification(context, txt, action);
                    }
                    break;
                }
        }
    }

    /**
     * Builds a max-priority, auto-cancelling notification with the given actions and posts it
     * under NotificationListener.TEXT_NOTIFICATION_ID, but only while the main screen is not
     * active; when it is active, nothing is shown.
     */
    private void popHeadsUpNotification(final Context context, String content,
                                        Notification.Action[] action){
        // Tapping the notification opens the text transfer view in ShareLinkActivity
        final Intent inspectTextTransferIntent = new Intent(context, ShareLinkActivity.class);
        inspectTextTransferIntent.setAction("com.teltario.zenlink.texttransferinspect");
        inspectTextTransferIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // A full-screen intent wrapping an empty Intent is set alongside max priority, while
        // tapping the body opens ShareLinkActivity with the inspect action.
        final Notification.Builder notiBuilder = new Notification.Builder(context)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_notification_large))
                .setSmallIcon(R.drawable.ic_stat_ab_share_default)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(content)
                .setPriority(Notification.PRIORITY_MAX)
                .setAutoCancel(true)
                .setFullScreenIntent(PendingIntent.getActivity(
                        context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT), true)
                .setContentIntent(PendingIntent.getActivity(context, 0, inspectTextTransferIntent, 0));

        for (Notification.Action b : action) {
            notiBuilder.addAction(b);
        }

        if (!GlobalVariable.isMainScreenActive()) {
            if (null == mNM) {
                mNM = (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);
            }

            // Cancelling first removes the previous text notification, so at most one such
            // notification is present and the new one is posted afresh.
            mNM.cancel(NotificationListener.TEXT_NOTIFICATION_ID);
            mNM.notify(NotificationListener.TEXT_NOTIFICATION_ID, notiBuilder.build());
        }
    }

    /**
     * Sends one SMS with no sent or delivery callbacks; any exception, such as an empty number or
     * text, is logged and swallowed.
     */
    private void sendSMS(String number, String content){
        Log.d("CloudMessageReceiver", "send sms message to " + number + ": " + content);
        try{
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(number, null, content, null, null);
        }catch (Exception e) {
            Log.e("CloudMessageReceiver", "sendSMS error");
            e.printStackTrace();
        }
    }

    /**
     * Reports the daily-active-user analytics event at most once per date returned by
     * GoogleAnalyticsBase.getDate. The last reported date is kept under
     * dau_notification_mirroring, and the event is sent only when it differs from today. The date
     * is committed before sending, so a failed send is not retried that day.
     */
    public void sendDAUEvent(final Context context) {
        final SharedPreferences settings = context.getSharedPreferences("ZenLinkPrefsFile",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        final String dateToday = GoogleAnalyticsBase.getDate();
        final String usedDate = settings.getString("dau_notification_mirroring", "");

        Log.w("CloudMessageReceiver", "Last used date is " + usedDate + ", today is " + dateToday);

        if (!dateToday.equals(usedDate)) {
            editor.putString("dau_notification_mirroring", dateToday);
            editor.commit();
            mAnalyticsBase.sendEvents(context, "CloudMessageReceiver",
                    "Notification mirroring", "Daily Active User",
                    null, null);
        }
    }
}
