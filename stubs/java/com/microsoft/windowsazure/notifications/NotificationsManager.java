// Stand-in for Azure Mobile Services' com.microsoft.windowsazure.notifications.NotificationsManager
// and the push channel behind it (not served). This app install gets a push handle (kept in the
// preferences "azure_push"), and a thread long-polls the cloud replacement (stubs/cloud-server.js,
// GET /push/<handle>; address from the system property "push.server", default this machine) for
// the pushes sent to that handle. onRegistered, onReceive (each push's fields as String extras)
// and onUnregistered of one handler instance run on the main thread.
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.UUID;

public class NotificationsManager {
    private static final String TAG = "NotificationsManager";
    private static Poller sPoller;

    public static synchronized void handleNotifications(Context context, String senderId,
            Class<? extends NotificationsHandler> handlerClass) {
        // The senderId is not used here, whereas the real manager registers with GCM for that
        // sender.
        stopPolling();
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences("azure_push", Context.MODE_PRIVATE);
        String handle = prefs.getString("handle", null);
        if (handle == null) {
            handle = UUID.randomUUID().toString();
            prefs.edit().putString("handle", handle).commit();
        }
        try {
            sPoller = new Poller(app, handle, handlerClass.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        sPoller.start();
    }

    public static synchronized void stopHandlingNotifications(Context context) {
        // Only the polling stops; the handle stays in the preferences for the next
        // handleNotifications, while the real manager unregisters from GCM.
        final Poller p = stopPolling();
        if (p != null) {
            p.post(new Runnable() {
                public void run() {
                    p.mHandler.onUnregistered(p.mContext, p.mHandle);
                }
            });
        }
    }

    private static Poller stopPolling() {
        Poller p = sPoller;
        sPoller = null;
        if (p != null) {
            p.interrupt();
        }
        return p;
    }

    private static final class Poller extends Thread {
        final Context mContext;
        final String mHandle;
        final NotificationsHandler mHandler;
        private final Handler mMain = new Handler(Looper.getMainLooper());

        Poller(Context context, String handle, NotificationsHandler handler) {
            mContext = context;
            mHandle = handle;
            mHandler = handler;
            setDaemon(true);
        }

        void post(Runnable r) {
            mMain.post(r);
        }

        private boolean current() {
            synchronized (NotificationsManager.class) {
                return sPoller == this;
            }
        }

        @Override
        public void run() {
            // onRegistered comes as soon as polling starts, with no registration round trip; the
            // real manager calls it only after GCM hands out a registration id.
            post(new Runnable() {
                public void run() {
                    if (current()) {
                        mHandler.onRegistered(mContext, mHandle);
                    }
                }
            });
            String base = System.getProperty("push.server", "http://127.0.0.1:18001");
            while (current()) {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(base + "/push/" + mHandle).openConnection();
                    c.setConnectTimeout(5000);
                    c.setReadTimeout(30000);
                    if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new java.io.IOException("HTTP " + c.getResponseCode());
                    }
                    InputStream in = c.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    in.close();
                    JSONArray pushes = new JSONArray(out.toString("UTF-8"));
                    for (int i = 0; i < pushes.length(); i++) {
                        JSONObject push = pushes.getJSONObject(i);
                        final Bundle bundle = new Bundle();
                        for (Iterator<String> k = push.keys(); k.hasNext(); ) {
                            String key = k.next();
                            bundle.putString(key, push.isNull(key) ? null : push.get(key).toString());
                        }
                        post(new Runnable() {
                            public void run() {
                                if (current()) {
                                    mHandler.onReceive(mContext, bundle);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    if (!current()) {
                        return;
                    }
                    Log.w(TAG, "push poll failed: " + e);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        return;
                    }
                }
            }
        }
    }
}
