package com.teltario.zenlink.azure;

import android.content.Context;

/**
 * A notification or phone call of this device mirrored to the user's other devices (message type
 * 0, to all of them). type 0 = posted, 1 = removed. phoneCallType 1 = incoming call, 2 = a telecom
 * notification without a ringing call.
 */
public class NotificationItem extends ItemEntry {
    public String notificationId;
    public String id;
    public String title;
    public String appName;
    public String deviceName;
    public String packageName;
    public int type;
    public int priority;
    public int phoneCallType;
    public boolean hasFullscreenIntent;
    public boolean hasSound;
    public boolean hasVibrate;

    public NotificationItem(String notificationId, String title, String text, String appName,
                            String deviceName) {
        this.messageType = 0;
        this.tags = "all";
        this.notificationId = notificationId;
        this.title = title;
        this.text = text;
        this.appName = appName;
        this.deviceName = deviceName;
    }

    /** An incoming call: the number is its id, so the end of the call matches it. */
    public NotificationItem(Context context, String contactName, String number, String deviceName) {
        this(number, contactName, number,
                context.getApplicationInfo().loadLabel(context.getPackageManager()).toString(),
                deviceName);
        this.id = number;
        this.packageName = context.getPackageName();
        this.phoneCallType = 1;
    }

    @Override
    public String toString() {
        return "NotificationItem[" + id + ", " + packageName + ", " + title + ", type " + type + "]";
    }
}
