/*
 * Helpers shared by the Robolectric tests: each test takes a fresh account on the simulated
 * device, binds AzureService so the app's own binds reach it, and usually signs in and waits for
 * registration. It then plays the user's other computers through Pc, which talks HTTP to the
 * server at SERVER with the same account. waitFor and Pc.awaitPush both run the main looper
 * between polls, so work the app posts to the main thread keeps moving while a test waits. State
 * shared across calls is the "gms.account" system property, the app's preferences file,
 * SafOperationUtility.mSafInstance, and each Pc's buffer of unmatched pushes.
 */
package com.teltario.zenlink.azure;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.teltario.zenlink.TextTransferDB;
import com.teltario.zenlink.utils.PermissionUtils;
import com.teltario.zenlink.utils.SafOperationUtility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/** Test plumbing: the device's account, the bound AzureService, waiting, and the user's PC. */
final class Cloud {
    /**
     * Every request from call and Pc goes to this loopback port, so the server must be listening
     * there or call throws on connect.
     */
    static final String SERVER = "http://127.0.0.1:18001";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** For tests that start the main screen: its storage helper keeps the first activity it is given. */
    static TestRule mainScreen() {
        // ExternalResource runs after() once each test ends, whether it passed or failed.
        return new ExternalResource() {
            @Override
            protected void after() {
                // Without this reset, a later test in the same JVM would get the activity kept
                // from an earlier test instead of its own.
                SafOperationUtility.mSafInstance = null;
            }
        };
    }

    static SharedPreferences prefs() {
        // The same file and mode the app uses, so tests read what it wrote ("registered",
        // "device_uuid") and set switches before starting screens.
        return app().getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
    }

    /** A fresh Google account on this device (the sign-in stand-in's setting), permissions granted. */
    static String newAccount() {
        // A random UUID makes each account unique, so devices one test registers on the long-lived
        // server never appear in another test's device list.
        String account = "u" + UUID.randomUUID() + "@example.com";
        // The property stays set until the next newAccount overwrites it; tests that never call
        // this method run without it.
        System.setProperty("gms.account", account);
        // Only tests that call this method get these permissions; ShareTextTest's permission test
        // relies on that.
        shadowOf(app()).grantPermissions(PermissionUtils.GENERAL_PERMISSIONS);
        return account;
    }

    /** Lets every bindService of AzureService reach the real service, as the system would. */
    static IAzureService bindService() {
        // setupService creates the service and runs its onCreate; the same instance then answers
        // every later bind.
        AzureService service = Robolectric.setupService(AzureService.class);
        Intent intent = new Intent(app(), AzureService.class).setPackage(app().getPackageName());
        // Registers this service's binder and component name, so a bindService whose intent
        // matches this one is answered with them.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), AzureService.class), service.onBind(intent));
        // Returns a client interface over the service's binder, so the test can call login
        // directly.
        return IAzureService.Stub.asInterface(service.onBind(intent));
    }

    /** A device already signed in: the account chosen, its token given to the service, registered. */
    static IAzureService signedIn(String account) throws Exception {
        IAzureService service = bindService();
        // The device account is chosen before a token is asked for and passed to login, the same
        // order a user goes through.
        GoogleApiClient.chooseDeviceAccount(app());
        service.login(GoogleAuthUtil.getToken(app(), account, "", null));
        // Registration completes asynchronously after login; without this wait, tests would build
        // Pc objects or read "device_uuid" before the phone exists on the server.
        waitFor(() -> prefs().getBoolean("registered", false));
        prefs().edit().putBoolean("setup_wizard", false).commit();
        return service;
    }

    /** The state of each stored text (0 sending, 2 done, 3 failed), by text. */
    static Map<String, Integer> textStates() {
        // Keyed by text, so rows with the same text collapse to the last one the cursor returns;
        // size() counts distinct texts, not rows.
        Map<String, Integer> states = new HashMap<>();
        TextTransferDB db = new TextTransferDB(app());
        try (Cursor c = db.getAll()) {
            while (c.moveToNext()) {
                states.put(c.getString(c.getColumnIndex("text")), c.getInt(c.getColumnIndex("status")));
            }
        } finally {
            // The database is closed even when reading the cursor throws; try-with-resources
            // closes the cursor first.
            db.close();
        }
        return states;
    }

    /**
     * Like a supplier that may throw, so checks can make HTTP calls (pc.devices()) or parse JSON
     * inside a lambda.
     */
    interface Check {
        boolean done() throws Exception;
    }

    /**
     * Polls until check is true or 15 s of wall-clock time pass. A check that is already true
     * returns before any idling. Each round sleeps 10 ms so background threads can progress, runs
     * every main-looper task that is due, then advances the looper clock 20 ms so delayed posts
     * come due. For example, a handler post delayed by 100 ms runs after about five rounds. fail
     * throws, which ends the loop.
     */
    static void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.done()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Sends one request with the token as a bearer credential and returns the response body as
     * UTF-8 text. Callers never see the status code: an error response's body is returned just
     * like a success.
     */
    static String call(String method, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + token);
        // A body is written only when one is given, so GET and DELETE calls pass null.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        // For statuses of 400 and above, getInputStream would throw, so the body is read from the
        // error stream instead.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        in.transferTo(data);
        return data.toString("UTF-8");
    }

    /** The user's PC on the same account, speaking the cloud replacement's API. */
    static final class Pc {
        /**
         * The token is derived from the account string alone, so every Pc for one account sends
         * the same credential and sees the same device list.
         */
        final String token;
        final String id = "pc-" + UUID.randomUUID();
        /**
         * The handle is derived from the random id and is the path segment awaitPush polls, so
         * each Pc reads only its own pushes.
         */
        final String handle = "handle-" + id;
        /**
         * Holds pushes fetched but not yet matched; it lives across awaitPush calls, so a push
         * that arrives during one wait is still there for a later one.
         */
        private final List<JSONObject> received = new ArrayList<>();

        /**
         * Registers this PC under the account when it is built, so each new Pc adds one entry to
         * devices().
         */
        Pc(String account, String name) throws Exception {
            token = "account:" + account;
            call("POST", "/devices", token, new JSONObject().put("deviceUniqueId", id)
                    .put("deviceName", name).put("deviceType", "Windows").put("handle", handle));
        }

        /**
         * Lists every device registered under the account: the phone once signed in, plus each Pc
         * built for it.
         */
        JSONArray devices() throws Exception {
            return new JSONArray(call("GET", "/devices", token, null));
        }

        void send(JSONObject message) throws Exception {
            // Adds this PC's id to the caller's JSONObject (put changes it in place) before
            // posting it.
            call("POST", "/messages", token, message.put("deviceId", id));
        }

        /** Polls this PC's pushes (while the app runs) until one matches; the others are kept. */
        JSONObject awaitPush(Predicate<JSONObject> match) throws Exception {
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end) {
                for (Iterator<JSONObject> i = received.iterator(); i.hasNext(); ) {
                    JSONObject push = i.next();
                    if (match.test(push)) {
                        i.remove();
                        return push;
                    }
                }
                JSONArray pushes = new JSONArray(call("GET", "/push/" + handle + "?wait=50", token, null));
                for (int i = 0; i < pushes.length(); i++) {
                    received.add(pushes.getJSONObject(i));
                }
                ShadowLooper.idleMainLooper();
            }
            throw new AssertionError("no such push");
        }
    }
}
