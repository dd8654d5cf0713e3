/*
 * Keeps the cloud account's sign-in state and device list and makes every REST call for them.
 * Binder calls from bound clients and three in-app broadcasts queue work on mExecutor, a single
 * thread, so requests run strictly in the order they were queued. Each request goes through
 * request, which throws IOException for any reply that is not 2xx. Results go out through
 * notifyLoginStatus, notifyDeviceList or the send-result loop, which post to the main-thread
 * Handler and call every registered callback there. The token is kept in mToken and in the prefs
 * file, so a restart with a saved token resumes push handling in onCreate.
 */
package com.teltario.zenlink.azure;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.microsoft.windowsazure.notifications.NotificationsManager;
import com.teltario.zenlink.CloudMessageReceiver;
import com.teltario.zenlink.R;
import com.teltario.zenlink.TextTransferDB;
import com.teltario.zenlink.datastructure.ConstantValue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's link to its cloud backend (address: R.string.cloud_server_url). It signs in with the
 * Google token, registers this device with its push handle, keeps the account's device list, and
 * sends texts, notifications and file rooms to tagged devices. Network calls run on one background
 * thread, one after another; clients hear of the results on the main thread.
 */
public class AzureService extends Service {
    private static final String TAG = "AzureService";
    /**
     * Passed to the notifications library in startPush as the sender id.
     */
    private static final String SENDER_ID = "zenlink";

    /**
     * Copy-on-write lets the main-thread loops walk the callbacks while a binder call adds or
     * removes one, without a ConcurrentModificationException.
     */
    private final List<IAzureServiceCallback> mCallbacks = new CopyOnWriteArrayList<>();
    /**
     * One worker thread means queued calls never overlap. For example, login followed by
     * queryDeviceList runs the GET only after the login POST has finished, and because
     * queryDevices reads mToken inside its task, it sees the token that login has just set.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Every client callback and startPush are posted here, so they run on the main thread
     * whichever thread produced the result.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SharedPreferences mPrefs;
    private String mBaseUrl;
    /**
     * Written on the executor thread (login) and on the main thread (logout) and read on both, so
     * it is volatile to make each write visible to the other thread.
     */
    private volatile String mToken;
    /**
     * Null until the first successful registration or query and again after logout. A failed query
     * leaves the previous list in place, because notifyDeviceList stores only non-null lists.
     */
    private volatile List<Registration> mDeviceList;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter built in onCreate admits only these three actions, so every intent that
            // arrives matches one of the cases.
            switch (intent.getAction()) {
                case "com.teltario.zenlink.onregistered":
                    // The extra is the push handle that registerDevice sends to the cloud with
                    // this device's uuid and name.
                    registerDevice(intent.getStringExtra("extra_gcm_registration_id"));
                    break;
                case "com.teltario.zenlink.querydevicelist":
                    queryDevices();
                    break;
                case "com.teltario.zenlink.deleteDevice":
                    // Deletes the registration named by the deviceId extra. Success is not
                    // reported, and a failure is only logged.
                    deleteDevice(intent.getStringExtra("deviceId"));
                    break;
            }
        }
    };

    /**
     * These methods run on the caller's thread, so each one that makes a network call hands that
     * call to mExecutor instead of blocking.
     */
    private final IAzureService.Stub mBinder = new IAzureService.Stub() {
        @Override
        public void registerCallback(IAzureServiceCallback callback) {
            // Without the contains check, a client that registers twice would get every event
            // twice.
            if (callback != null && !mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
            // Views of the new client that read the state before it was bound read it again.
            if (mToken != null) {
                sendBroadcast(new Intent("com.teltario.zenlink.loginstatusupdate"));
            }
        }

        @Override
        public void unregisterCallback(IAzureServiceCallback callback) {
            // Removing a callback that was never registered leaves the list unchanged.
            mCallbacks.remove(callback);
        }

        @Override
        public boolean isAuthenticated() {
            // True as soon as a login POST has succeeded, even if the device registration that
            // follows has not finished or has failed.
            return mToken != null;
        }

        @Override
        public void login(final String token) {
            mExecutor.execute(new Runnable() {
                public void run() {
                    try {
                        // The token travels in the body and no Authorization header is sent.
                        // Because request throws on any non-2xx reply, the lines below run and
                        // store the token only after the server accepts it.
                        request("POST", "/login", new JSONObject().put("token", token), null);
                        mToken = token;
                        mPrefs.edit().putString("azure_token", token).commit();
                        // Success is not reported here. In this class, clients hear login=true
                        // only from registerDevice, once the device is registered.
                        mHandler.post(new Runnable() {
                            public void run() {
                                startPush();
                            }
                        });
                    } catch (IOException | JSONException e) {
                        Log.e(TAG, "login failed: " + e);
                        // Clients hear of a failed login as a logged-out status.
                        notifyLoginStatus(false);
                    }
                }
            });
        }

        @Override
        public void logout() {
            // The token and uuid are captured before they are cleared, because the DELETE below
            // runs later on the executor and still needs both.
            final String token = mToken;
            final String uuid = mPrefs.getString("device_uuid", null);
            mToken = null;
            mDeviceList = null;
            // Clearing "registered" means that a later failed registration is reported as logged
            // out (see registerDevice).
            mPrefs.edit().remove("azure_token").putBoolean("registered", false).commit();
            NotificationsManager.stopHandlingNotifications(AzureService.this);
            mExecutor.execute(new Runnable() {
                public void run() {
                    try {
                        // Uses the captured token. A failure is only logged, because the local
                        // state is already cleared either way.
                        request("DELETE", "/devices/" + uuid, null, token);
                    } catch (IOException e) {
                        Log.w(TAG, "unregister failed: " + e);
                    }
                }
            });
            // Clients are told at once, without waiting for the DELETE to finish.
            notifyLoginStatus(false);
        }

        @Override
        public void sendMessage(final ItemEntry item) {
            mExecutor.execute(new Runnable() {
                public void run() {
                    boolean success = false;
                    try {
                        // mToken is read when the task runs, not when the message was queued.
                        request("POST", "/messages", toJson(item), mToken);
                        success = true;
                    } catch (IOException | JSONException e) {
                        Log.e(TAG, "send failed: " + e);
                        // Only a text is marked in its history as state 3 (failed), and the update
                        // broadcast lets history views reload it. A failed notification is
                        // reported only through the callback result.
                        if (item instanceof TextTransferItem) {
                            TextTransferItem ttItem = (TextTransferItem) item;
                            ttItem.state = 3;
                            TextTransferDB db = new TextTransferDB(AzureService.this);
                            db.updateHistory(ttItem);
                            db.close();
                            sendBroadcast(new Intent("com.teltario.zenlink.texttransferupdate"));
                        }
                    }
                    final boolean result = success;
                    // Every callback hears the outcome on the main thread, success or not.
                    mHandler.post(new Runnable() {
                        public void run() {
                            for (IAzureServiceCallback cb : mCallbacks) {
                                try {
                                    cb.onSendMessageResult(result);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            });
        }

        @Override
        public List<Registration> getDeviceList() {
            // Returns the shared list itself, which is null before any list has been received.
            return mDeviceList;
        }

        @Override
        public void queryDeviceList() {
            // Same path as the querydevicelist broadcast: the answer arrives through
            // onQueryDeviceList.
            queryDevices();
        }

        @Override
        public void updateDeviceName(final String deviceName) {
            // Set until the cloud holds the new name.
            mPrefs.edit().putString("device_name", deviceName)
                    .putBoolean("com.teltario.zenlink.device.name.change", true).commit();
            // The name is saved locally before the PUT, so it survives a failed request.
            // registerDevice also clears the flag, because it sends the current name as well.
            mExecutor.execute(new Runnable() {
                public void run() {
                    try {
                        request("PUT", "/devices/" + mPrefs.getString("device_uuid", null),
                                new JSONObject().put("deviceName", deviceName), mToken);
                        mPrefs.edit().putBoolean("com.teltario.zenlink.device.name.change", false).commit();
                    } catch (IOException | JSONException e) {
                        Log.e(TAG, "rename failed: " + e);
                    }
                }
            });
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The same prefs file holds the token, the device uuid and name, and the registered flag.
        mPrefs = getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
        mBaseUrl = getString(R.string.cloud_server_url);
        // A saved token restores the signed-in state when the service is created again.
        mToken = mPrefs.getString("azure_token", null);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.teltario.zenlink.onregistered");
        filter.addAction("com.teltario.zenlink.querydevicelist");
        filter.addAction("com.teltario.zenlink.deleteDevice");
        // From API 33 the receiver is registered as not exported, so only this app's broadcasts
        // reach it. On older versions, a sender must hold ConstantValue.BROADCAST_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter, ConstantValue.BROADCAST_PERMISSION, null);
        }
        if (mToken != null) {
            // Push handling resumes for a saved sign-in without a new login.
            startPush();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        // shutdown accepts no new tasks but lets the already queued ones finish. Their main-thread
        // posts can therefore still run after the service is destroyed.
        mExecutor.shutdown();
        super.onDestroy();
    }

    private void startPush() {
        // Hands the sender id and CloudMessageReceiver to the notifications library, which starts
        // push handling for this app.
        NotificationsManager.handleNotifications(this, SENDER_ID, CloudMessageReceiver.class);
    }

    /** Registers this device under its uuid (made on first use) with its name and push handle. */
    private void registerDevice(final String handle) {
        mExecutor.execute(new Runnable() {
            public void run() {
                // A new uuid is made only when none is stored, and it is saved only after the POST
                // succeeds. A failed first registration therefore produces a different uuid on the
                // next attempt.
                String uuid = mPrefs.getString("device_uuid", UUID.randomUUID().toString());
                // Until the user picks a name, the device model is used.
                String name = mPrefs.getString("device_name", Build.MODEL);
                try {
                    JSONObject body = new JSONObject().put("deviceUniqueId", uuid)
                            .put("deviceName", name).put("deviceType", "Android").put("handle", handle);
                    // The reply is the account's device list. A reply that cannot be parsed counts
                    // as a failed registration, and nothing is saved.
                    List<Registration> list = parseDevices(request("POST", "/devices", body, mToken));
                    // Everything is saved in one commit. The name-change flag is cleared because
                    // the current name has just been sent.
                    mPrefs.edit().putString("device_uuid", uuid).putString("device_name", name)
                            .putBoolean("registered", true)
                            .putBoolean("com.teltario.zenlink.device.name.change", false).commit();
                    // Login success is reported before the device list, so clients see the
                    // signed-in state first.
                    notifyLoginStatus(true);
                    notifyDeviceList(list);
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "register failed: " + e);
                    // A device that has registered before stays signed in when a later
                    // registration fails, for example with a new push handle. Only a device that
                    // was never registered is reported as logged out.
                    if (!mPrefs.getBoolean("registered", false)) {
                        notifyLoginStatus(false);
                    }
                }
            }
        });
    }

    private void queryDevices() {
        mExecutor.execute(new Runnable() {
            public void run() {
                List<Registration> list = null;
                try {
                    // list stays null on any failure and is still delivered, which clients read as
                    // a failed query.
                    list = parseDevices(request("GET", "/devices", null, mToken));
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "query devices failed: " + e);
                }
                notifyDeviceList(list);
            }
        });
    }

    private void deleteDevice(final String deviceId) {
        mExecutor.execute(new Runnable() {
            public void run() {
                try {
                    // Only IOException is caught, because a DELETE without a body builds no JSON.
                    request("DELETE", "/devices/" + deviceId, null, mToken);
                } catch (IOException e) {
                    Log.e(TAG, "delete device failed: " + e);
                }
            }
        });
    }

    /**
     * Callbacks reach bound clients, and the broadcast that follows lets views that are not bound
     * re-read isAuthenticated.
     */
    private void notifyLoginStatus(final boolean login) {
        mHandler.post(new Runnable() {
            public void run() {
                for (IAzureServiceCallback cb : mCallbacks) {
                    try {
                        cb.onLoginStatusChanged(login);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                sendBroadcast(new Intent("com.teltario.zenlink.loginstatusupdate"));
            }
        });
    }

    private void notifyDeviceList(final List<Registration> list) {
        // Only a successful list replaces the cached one, but callbacks still receive a null list.
        if (list != null) {
            mDeviceList = list;
        }
        mHandler.post(new Runnable() {
            public void run() {
                for (IAzureServiceCallback cb : mCallbacks) {
                    try {
                        cb.onQueryDeviceList(list);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private JSONObject toJson(ItemEntry item) throws JSONException {
        // The stored uuid identifies the sender. JSONObject.put with a null value removes the key,
        // so a null field is left out of the body rather than sent as null.
        JSONObject o = new JSONObject().put("deviceId", mPrefs.getString("device_uuid", null))
                .put("messageType", item.messageType).put("text", item.text).put("tags", item.tags);
        if (item instanceof TextTransferItem) {
            TextTransferItem t = (TextTransferItem) item;
            // createTime carries the timestamp digits exactly as stored.
            o.put("title", t.title).put("createTime", t.timestamp);
        } else if (item instanceof NotificationItem) {
            NotificationItem n = (NotificationItem) item;
            o.put("notificationId", n.notificationId).put("id", n.id).put("title", n.title)
                    .put("appName", n.appName).put("deviceName", n.deviceName)
                    .put("packageName", n.packageName).put("type", n.type).put("priority", n.priority)
                    .put("phoneCallType", n.phoneCallType).put("hasFullscreenIntent", n.hasFullscreenIntent)
                    .put("hasSound", n.hasSound).put("hasVibrate", n.hasVibrate);
        }
        return o;
    }

    /**
     * Expects a JSON array of objects, each with the string keys deviceName, deviceType and
     * deviceUniqueId. One missing key throws and fails the whole list, while an empty array gives
     * an empty list.
     */
    private static List<Registration> parseDevices(String json) throws JSONException {
        JSONArray a = new JSONArray(json);
        List<Registration> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject d = a.getJSONObject(i);
            list.add(new Registration(d.getString("deviceName"), d.getString("deviceType"),
                    d.getString("deviceUniqueId")));
        }
        return list;
    }

    private String request(String method, String path, JSONObject body, String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(mBaseUrl + path).openConnection();
        try {
            c.setRequestMethod(method);
            // Waits up to 5 s to connect and 15 s for each read, and either timeout surfaces as an
            // IOException.
            c.setConnectTimeout(5000);
            c.setReadTimeout(15000);
            if (token != null) {
                c.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                // setDoOutput is needed before getOutputStream. The body is sent as UTF-8 JSON.
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                OutputStream out = c.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            int code = c.getResponseCode();
            // Integer division keeps only the status class: 200 and 204 give 2 and pass, while 301
            // gives 3 and 404 gives 4 and throw.
            if (code / 100 != 2) {
                throw new IOException(method + " " + path + ": HTTP " + code);
            }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at end of stream, which ends the loop. Each pass copies at most 4096
            // bytes.
            for (int n; (n = in.read(buf)) > 0; ) {
                data.write(buf, 0, n);
            }
            in.close();
            return data.toString("UTF-8");
        } finally {
            // Runs on success and on any thrown exception, so the connection is always released.
            c.disconnect();
        }
    }
}
