// Stand-in for Azure Mobile Services' com.microsoft.windowsazure.notifications.NotificationsHandler
// (not served): what the app overrides to hear of its push registration and of each push.
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

public class NotificationsHandler {
    public void onRegistered(Context context, String gcmRegistrationId) {
    }

    public void onUnregistered(Context context, String gcmRegistrationId) {
    }

    public void onReceive(Context context, Bundle bundle) {
    }
}
