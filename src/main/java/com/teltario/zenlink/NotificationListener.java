/*
 * Mirrors status-bar notifications and incoming-call state to an AzureService bound in onCreate,
 * and carries reply and hang-up requests back to the phone. Posted and removed notifications pass
 * the same filter chain (sync setting with its Wi-Fi-only rule, ongoing flag, group children, this
 * app's own text notification, per-app enable flag) before getNotificationItem builds a
 * NotificationItem that sendNotification hands to the service. A broadcast receiver starts
 * call-state listening on phone-state broadcasts, replies to a matching active notification
 * through its wearable actions, and ends a ringing call by reflection. mIncomingCallNumber is
 * shared by the call listener, the hang-up action and item building, and several handlers also
 * trigger a once-a-day analytics event.
 */
package com.teltario.zenlink;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.teltario.zenlink.azure.AzureService;
import com.teltario.zenlink.azure.IAzureService;
import com.teltario.zenlink.azure.NotificationItem;
import com.teltario.zenlink.datastructure.ConstantValue;
import com.teltario.zenlink.ga.GoogleAnalyticsBase;
import com.teltario.zenlink.provider.ShareLinkProvider;
import com.teltario.zenlink.utils.PermissionUtils;
import com.teltario.zenlink.utils.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Objects;

public class NotificationListener extends NotificationListenerService {

    private static final String TAG = "NotificationListener";

    /**
     * Values written to NotificationItem.type: POSTED for new notifications, REMOVED for dismissed
     * ones and for a call that was answered or ended.
     */
    private static final int POSTED = 0;
    private static final int REMOVED = 1;

    // id of this app's own received-text notification, which is never mirrored
    static final int TEXT_NOTIFICATION_ID = 2130903040;

    /**
     * Application context set in onCreate; the receiver, the call listener and the provider
     * queries read it, so it must be set before any of them runs.
     */
    private Context mContext;
    private ServiceConnection mServiceConnection;
    /**
     * Remote interface of AzureService; null until onServiceConnected and again after a
     * disconnect, and while null sendNotification drops every item.
     */
    private IAzureService mAzureService;
    /**
     * Result of bindService, checked in onDestroy so unbindService runs only for a binding that
     * was actually made.
     */
    private boolean mIsBound;

    private SharedPreferences mPrefs;
    /**
     * Number of the call now ringing, or null when none is; it dedupes repeated RINGING callbacks,
     * gates the hang-up action and decides phoneCallType for telecom notifications.
     */
    private String mIncomingCallNumber;

    private IntentFilter mFilter;

    /**
     * True between onBind and onUnbind, that is, while the system holds this listener bound.
     */
    public static boolean sIsNotificationAccessEnabled = false;

    public NotificationListener() {

        // Built in the constructor so the connection object already exists when onCreate binds
        // with it.
        mServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {

                Log.d(TAG, "onServiceConnected service: " + service);
                mAzureService = IAzureService.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // This is called when the connection with the service has been
                // unexpectedly disconnected -- that is, its process crashed.
                Log.i(TAG, "ServiceConnection - onServiceDisconnected!");
                mAzureService = null;
            }
        };
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            switch (action) {
                case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
                    Log.w(TAG, "ACTION_PHONE_STATE");

                    TelephonyManager tm = (TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    // Call-state listening starts on the first phone-state broadcast; each later
                    // broadcast calls listen again with the same listener object.
                    tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

                    sendDAUEvent();
                    break;

                case "com.teltario.zenlink.action.IM_REPLY":
                    Log.w(TAG, "ACTION_IM_REPLY");

                    String message = intent.getStringExtra("content");
                    if (message != null) {
                        String packageName = intent.getStringExtra("packageName");
                        // notificationId must be a decimal integer string, because Integer.valueOf
                        // parses it for every active notification whose package matches.
                        String notificationId =  intent.getStringExtra("notificationId");
                        for (StatusBarNotification n : getActiveNotifications()) {
                            if (n.getPackageName().equals(packageName) &&
                                    n.getId() == Integer.valueOf(notificationId)) {
                                Log.w(TAG, "ACTION_IM_REPLY notification: " + n.getNotification().tickerText
                                        + ", from: " + n.getPackageName());

                                // Only the first active notification matching both package and id
                                // receives the reply.
                                sendReply(n, message);
                                break;
                            }
                        }

                        // The analytics event is sent whenever a message was supplied, even if no
                        // notification matched.
                        sendDAUEvent();
                    }
                    break;

                case "com.teltario.zenlink.action.HANG_UP":
                    Log.w(TAG, "ACTION_HANG_UP " + "mIncomingCallNumber = " + mIncomingCallNumber);
                    // Hang-up is attempted only while the call listener has a ringing number
                    // recorded.
                    if (mIncomingCallNumber != null) {
                        boolean success = endCall();
                        sendDAUEvent();
                        Log.d(TAG, "hang up success = " + success);
                    }
                    break;
            }
        }
    };

    private void sendReply(StatusBarNotification sbn, String message) {
        Log.d(TAG,"sendReply: " + message);
        // Reply actions come from the wearable extensions bundle under "actions", not from
        // notification.actions.
        final Bundle bundle = sbn.getNotification().extras.getBundle("android.wearable.EXTENSIONS");

        if (bundle != null && bundle.containsKey("actions")) {
            ArrayList<Notification.Action> actions;
            try {
                // The bundle value is cast unchecked; a value of another type ends the reply
                // through the ClassCastException branch.
                actions = (ArrayList<Notification.Action>) bundle.get("actions");
                if (actions == null) {
                    return;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
                return;
            }

            // Every action that has remote inputs is fired with the message, stored under the
            // result key of its first remote input.
            for (Notification.Action act: actions) {
                if (act != null && act.getRemoteInputs()!=null){
                    Intent clipIntent = new Intent();
                    Intent resultsIntent = new Intent();
                    Bundle b = new Bundle();
                    b.putCharSequence(act.getRemoteInputs()[0].getResultKey(), message);
                    // A results bundle under EXTRA_RESULTS_DATA, wrapped in ClipData labelled
                    // RESULTS_CLIP_LABEL, is the layout RemoteInput.getResultsFromIntent reads in
                    // the receiving app.
                    resultsIntent.putExtra(RemoteInput.EXTRA_RESULTS_DATA, b);

                    try {
                        clipIntent.setClipData(ClipData.newIntent(RemoteInput.RESULTS_CLIP_LABEL, resultsIntent));
                        act.actionIntent.send(mContext, 0, clipIntent);

                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled pending intent is only logged, and the loop goes on to the
                        // next action.
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    private PhoneStateListener mPhoneStateListener =new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            super.onCallStateChanged(state, incomingNumber);

            // Call events are dropped while sync is off or Wi-Fi-only mode has no Wi-Fi, so no
            // call item is mirrored then.
            if (!isSyncEnabled()) {
                Log.w(TAG, "User has turn off sync or wifi disconnected in wifi-only mode");
                return;
            }

            switch(state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    // getContactName falls back to the raw number when no contact matches.
                    String contactName = getContactName(mContext, incomingNumber);
                    Log.w(TAG, "Incoming call: " + incomingNumber +  ", contactName = " + contactName);

                    // Objects.equals copes with the null reset value: two RINGING callbacks for
                    // number A send one item, while a later ring from number B sends another.
                    if(!Objects.equals(mIncomingCallNumber, incomingNumber)) {
                        mIncomingCallNumber = incomingNumber;
                        NotificationItem item = new NotificationItem(
                                mContext, contactName, incomingNumber,
                                mPrefs.getString("device_name", Build.MODEL));
                        sendNotification(item);
                    }

                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_IDLE:
                    // Answering and hanging up both send a REMOVED item with an empty name and the
                    // number, then clear the ringing number.
                    NotificationItem endCallItem = new NotificationItem(
                            mContext, "", incomingNumber,
                            mPrefs.getString("device_name", Build.MODEL));
                    endCallItem.type = REMOVED;
                    sendNotification(endCallItem);
                    mIncomingCallNumber = null; // reset incoming number when call is answered or ended
                    break;

                default:
                    break;

            }
        }
    };

    GoogleAnalyticsBase mAnalyticsBase;

    @Override
    public StatusBarNotification[] getActiveNotifications() {
        return super.getActiveNotifications();
    }

    @Override
    public void onCreate() {

        super.onCreate();

        Log.d(TAG, "onCreate");

        // Context and preferences are set before the receiver is registered, because its handlers
        // read both.
        mContext = getApplicationContext();
        mPrefs = mContext.getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);

        mFilter = new IntentFilter();
        mFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        mFilter.addAction("com.teltario.zenlink.action.IM_REPLY");
        mFilter.addAction("com.teltario.zenlink.action.HANG_UP");

        // RECEIVER_NOT_EXPORTED, available from SDK 33, limits delivery to broadcasts from this
        // app. Below it the app's signature permission does, and the system's phone state comes
        // through a registration of its own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, mFilter, ConstantValue.BROADCAST_PERMISSION, null);
            registerReceiver(mReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        }

        Intent azureIntent = new Intent(getApplicationContext(), AzureService.class);
        azureIntent.setPackage("com.teltario.zenlink");
        azureIntent.putExtra("notification-listener", true);

        // BIND_AUTO_CREATE starts AzureService if needed; mAzureService stays null until
        // onServiceConnected arrives later, so early items are dropped.
        mIsBound = bindService(azureIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        mAnalyticsBase = new GoogleAnalyticsBase(new Handler(), getApplicationContext());
    }

    @Override
    public void onListenerConnected() {
        Log.i(TAG, "Notification Listener connected");
        // When sync is on but notification permissions were revoked, sync is switched off in the
        // settings provider, the warning dialog is shown and the service stops itself.
        if (isSyncEnabled() && !PermissionUtils.hasPermissions(
                mContext, PermissionUtils.NOTIFICATION_PERMISSIONS)) {
            Log.e(TAG, "Permission denied. Turn off notification sync. Show waring dialog.");
            // turn off notification sync if user revoke the manifest permission
            ContentValues values = new ContentValues();
            values.put("notification_sync", 0);
            mContext.getContentResolver().update(ShareLinkProvider.SETTINGS_URI, values, null, null);

            // start to show warning dialog
            Intent intent = new Intent(mContext, NotificationWarningDialog.class);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            // stop the listener
            stopSelf();
        }

        // log all active notifications that are not ongoing
        StatusBarNotification[] tmp = getActiveNotifications();
        sendDAUEvent();
        for(StatusBarNotification n : tmp) {
            if ((n.getNotification().flags & Notification.FLAG_ONGOING_EVENT) == 0) {
                Log.w(TAG, "notification: " + n.getNotification().tickerText + ", from: " + n.getPackageName());
            }
        }
    }

    @Override
    public IBinder onBind(Intent mIntent) {
        Log.i(TAG,"onBind");
        IBinder mIBinder = super.onBind(mIntent);
        sIsNotificationAccessEnabled = true;
        return mIBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG,"onUnBind");
        boolean onUnbind = super.onUnbind(intent);
        sIsNotificationAccessEnabled = false;
        return onUnbind;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // One unregisterReceiver call removes every registration of this receiver object,
        // including both made below SDK 33.
        unregisterReceiver(mReceiver);

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_NONE stops the call-state callbacks started by the receiver.
        tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

        if (mIsBound) {
            unbindService(mServiceConnection);
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        Notification notification = sbn.getNotification();
        int flags = notification.flags;

        Log.i(TAG, "onNotificationPosted key: " + sbn.getKey() +
                ", title = " + getNotificationTitle(sbn.getNotification().extras));

        // Checks run in order and the first hit stops: sync off, ongoing notifications, group
        // children (only group summaries pass), this app's own text notification, then apps
        // disabled in the apps table.
        if (!isSyncEnabled()) {
            Log.w(TAG, "User has turn off sync or wifi disconnected in wifi-only mode");

        } else if ((flags & Notification.FLAG_ONGOING_EVENT) != 0 ||
                  (notification.getGroup() != null && (flags & Notification.FLAG_GROUP_SUMMARY) == 0) ||
                  (sbn.getId() == TEXT_NOTIFICATION_ID && sbn.getPackageName().equals(
                          getApplicationContext().getPackageName()))) {
            // skip ongoing notifications, group children and this app's own notification

        } else if (!isAppEnabled(sbn.getPackageName())){
            Log.w(TAG, "On the blacklist");

        } else {
            NotificationItem item = getNotificationItem(sbn);
            item.type = POSTED;
            Log.i(TAG, "onNotificationPosted " + item.toString());

            sendNotification(item);

            sendDAUEvent();
        }

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

        Notification notification = sbn.getNotification();
        int flags = notification.flags;

        // Uses the same filter chain as onNotificationPosted before mirroring a removal.
        if (!isSyncEnabled() ) {
            Log.w(TAG, "User has turn off sync or wifi disconnected in wifi-only mode");

        } else if ((flags & Notification.FLAG_ONGOING_EVENT) != 0 ||
                (notification.getGroup() != null && (flags & Notification.FLAG_GROUP_SUMMARY) == 0) ||
                (sbn.getId() == TEXT_NOTIFICATION_ID && sbn.getPackageName().equals(
                        getApplicationContext().getPackageName()))) {
            // skip ongoing notifications, group children and this app's own notification

        } else if (!isAppEnabled(sbn.getPackageName())){
            Log.w(TAG, "On the blacklist");

        } else {
            NotificationItem item = getNotificationItem(sbn);
            item.type = REMOVED;
            Log.i(TAG, "onNotificationRemoved: " + item.toString());

            sendNotification(item);

            sendDAUEvent();
        }
    }

    /**
     * Sends at most one "Daily Active User" event per date string from
     * GoogleAnalyticsBase.getDate(): the first call on a new date stores that date and sends,
     * later calls with the same date do nothing.
     */
    public  void sendDAUEvent() {
        //DAU
        SharedPreferences settings = getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String dateToday = GoogleAnalyticsBase.getDate();
        String usedDate = settings.getString("dau_notification_mirroring", "");
        Log.w(TAG, "Last used date is " + usedDate + ", today is " + dateToday);
        if(!dateToday.equals(usedDate)) {
            editor.putString("dau_notification_mirroring", dateToday);
            // commit writes synchronously, so the date is stored before the event goes out.
            editor.commit();
            mAnalyticsBase.sendEvents(mContext, TAG, "Notification mirroring", "Daily Active User", null, null);
            Log.i(TAG, "success send DAU event ");
        }
    }

    /**
     * Reads notification_sync and wifi_only from the first settings row; e.g. sync 1 with
     * wifi_only 1 on mobile data gives false, sync 1 with wifi_only 0 gives true.
     */
    private boolean isSyncEnabled() {

        String projection[] = new String[] {"notification_sync",
                                            "wifi_only"};

        Cursor cursor = mContext.getContentResolver().query(ShareLinkProvider.SETTINGS_URI, projection, null, null, null);

        int sync = 0;
        int wifionly = 0;

        // A null cursor, or one with no rows, leaves both values 0, which yields false.
        if ( cursor == null) {
            Log.e(TAG, "query fail: " + ShareLinkProvider.SETTINGS_URI);

        } else {

            try {
                int syncIndex = cursor.getColumnIndex("notification_sync");
                int wifionlyIndex = cursor.getColumnIndex("wifi_only");
                if (cursor.moveToNext()) {
                    sync = cursor.getInt(syncIndex);
                    wifionly = cursor.getInt(wifionlyIndex);
                }

            } finally {
                cursor.close();
            }

            Log.d(TAG, "isSyncEnabled sync: " + sync + ", wifi only: " + wifionly);
        }

        if (wifionly == 1 && !Utils.isWifiConnected(mContext)) {
            Log.w(TAG, "Wi-Fi only without Wi-Fi connection");
            return false;
        }

        return (sync == 1);
    }

    /**
     * Apps are enabled by default: a failed query or a package with no row yields true, and only a
     * row whose enabled value is not 1 yields false.
     */
    private boolean isAppEnabled(String packageName) {

        boolean enabled = true;

        Cursor cursor = mContext.getContentResolver().query(ShareLinkProvider.APPS_URI,
                new String[]{"enabled"},
                "package_name=?",
                new String[]{packageName},
                null);

        if ( cursor == null) {
            Log.e(TAG, "query fail: " + ShareLinkProvider.APPS_URI);

        } else {

            try {
                if (cursor.moveToNext()) {
                    Log.d(TAG, "enabled = " + cursor.getInt(0));
                    enabled = (cursor.getInt(0) == 1) ? true: false;
                }

            } finally {
                cursor.close();
            }
        }

        return enabled;
    }

    /**
     * RemoteException from the service is logged and the item is lost.
     */
    private void sendNotification(NotificationItem item) {
        if (mAzureService == null) {
            Log.w(TAG, "sendNotification: service not connected");
            return;
        }
        try {
            mAzureService.sendMessage(item);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the mirrored item from the notification's extras, action titles, alert settings and
     * source package.
     */
    private NotificationItem getNotificationItem(StatusBarNotification sbn) {

        Notification notification = sbn.getNotification();
        Bundle bundle = notification.extras;
        // get notification actions
        Notification.Action[] actions = notification.actions;
        String[] actionName = null;
        if (actions != null){
            Log.d(TAG, "actions length: " + actions.length);
            // actionName is parallel to actions; entries whose action lacks an intent or title
            // stay null.
            actionName = new String[actions.length];
            for (int i = 0; i< actions.length; i++ ) {
                if (actions[i].actionIntent!=null && actions[i].title != null) {
                    actionName[i] = actions[i].title.toString();
                }
            }
        }

        String packageName = sbn.getPackageName();
        String appName = getNotificationAppName(packageName);
        String title = getNotificationTitle(bundle);

        // Falls back to the app label when neither title extra is present.
        if (title == null) {
            title = appName;
        }
        final String text = getNotificationText(bundle);
        final String sourceDeviceName = mPrefs.getString("device_name", Build.MODEL);
        NotificationItem item = new NotificationItem(
                String.valueOf(sbn.getId()), title, text, appName, sourceDeviceName);

        // item.id is the post time in milliseconds, so two postings with the same notification id
        // get different ids.
        item.id = String.valueOf(sbn.getPostTime());
        item.packageName = packageName;
        item.priority = notification.priority;
        item.hasFullscreenIntent = notification.fullScreenIntent != null;
        // Sound and vibration count as present when either the defaults bit or an explicit sound
        // or pattern is set.
        item.hasSound = (notification.defaults & Notification.DEFAULT_SOUND) != 0 ||
                notification.sound != null;
        item.hasVibrate = (notification.defaults & Notification.DEFAULT_VIBRATE) != 0 ||
                notification.vibrate != null;

        // A telecom notification seen while no ringing number is recorded gets phoneCallType 2.
        if (packageName.equals("com.android.server.telecom") && mIncomingCallNumber == null) {

            item.phoneCallType = 2;
        }

        return item;
    }

    /**
     * Returns the application label, or an empty string when the package is not installed.
     */
    private String getNotificationAppName(String packageName) {
        String name = "";

        // get app name
        final PackageManager pm = getPackageManager();
        ApplicationInfo ai;

        try {

            ai = pm.getApplicationInfo(packageName, 0);
            name = (String)(ai != null ? pm.getApplicationLabel(ai) : (packageName != null ? packageName : ""));

        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return name;
    }

    /**
     * Tries EXTRA_TITLE then EXTRA_TITLE_BIG; may return null when neither is set.
     */
    private String getNotificationTitle(Bundle bundle) {

        String title = Utils.charSequenceToString(bundle.getCharSequence(Notification.EXTRA_TITLE, null));
        if (title == null) {
            title = Utils.charSequenceToString(bundle.getCharSequence(Notification.EXTRA_TITLE_BIG, null));
        }

        return title;
    }

    /**
     * Tries EXTRA_TEXT, then inbox lines each followed by a newline (lines "a" and "b" give
     * "a\nb\n"), then EXTRA_SUMMARY_TEXT; never returns null, ending with an empty string.
     */
    private String getNotificationText(Bundle bundle) {

        String text = null;

        if (text == null) {
            final Object extra = bundle.get(Notification.EXTRA_TEXT);
            if (extra != null) {
                text = extra.toString();
            }
        }

        // inbox style: join the text lines
        if (text == null) {
            final CharSequence[] textLines = bundle.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            if (textLines != null) {
                text = "";
                Log.d(TAG, "Inbox style coming: line " + textLines.length);
                for (int i = 0; i < textLines.length; i++) {

                    text += Utils.charSequenceToString(textLines[i]);
                    text += "\n";
                }
            }
        }

        if (text == null) {
            text = Utils.charSequenceToString(bundle.getCharSequence(Notification.EXTRA_SUMMARY_TEXT, null));
        }

        if (text == null){
            text = "";
        }

        return text;
    }

    /**
     * Reaches the telephony interface through the hidden getITelephony method by reflection; any
     * failure along the chain is caught and reported as false.
     */
    private boolean endCall() {

        boolean success = true;

        Log.w(TAG, "hang up");

        try {
            TelephonyManager telephonyManager =   (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
            Class<?> classTelephony = Class.forName(telephonyManager.getClass().getName());
            Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");
            methodGetITelephony.setAccessible(true);
            Object telephonyInterface = methodGetITelephony.invoke(telephonyManager);
            Class<?> telephonyInterfaceClass = Class.forName(telephonyInterface.getClass().getName());
            Method methodEndCall =  telephonyInterfaceClass.getDeclaredMethod("endCall");
            methodEndCall.invoke(telephonyInterface);
        } catch (Exception ex) {
            Log.d(TAG, "PhoneStateReceiver **" + ex.toString());
            success = false;
        }

        return success;
    }

    /**
     * Looks the number up through PhoneLookup's filter URI and returns the first match's display
     * name, or the number itself when the query fails or nothing matches.
     */
    public static String getContactName(Context context, String phoneNumber) {

        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        Cursor cursor = cr.query(uri, new String[]{ PhoneLookup.DISPLAY_NAME }, null, null, null);
        if (cursor == null) {
            Log.w(TAG,"getContactName:cursor = null");
            return phoneNumber;
        }
        String contactName = null;
        if(cursor.moveToFirst()) {
            contactName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
        }

        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return contactName != null ? contactName : phoneNumber;
    }
}
