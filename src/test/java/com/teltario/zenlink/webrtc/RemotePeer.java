/*
 * Gives remote transfer tests a second device in the same process: a WebRtcService built by
 * Robolectric with this object as its listener, reaching the other side through the signalling
 * server. The listener records the room id, the finish and abort flags and one history line per
 * transfer, in volatile fields and a copy-on-write list that polling loops read while the
 * callbacks write them. Static helpers clear socket.io's shared managers so the next connection
 * opens its own, bind a real service for an exact intent, poll a condition while turning the main
 * looper, call the cloud server over HTTP, write seeded random files and shadow the media scanner
 * so it answers at once.
 */
package com.teltario.zenlink.webrtc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.IBinder;

import com.github.nkzawa.socketio.client.IO;
import com.teltario.zenlink.R;
import com.teltario.zenlink.WebRtcService;
import com.teltario.zenlink.datastructure.ConstantValue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The far device of a remote transfer, played by a second WebRtcService through the signalling
 * server, and the helpers both remote transfer tests share (stubs/signal-server.js and
 * stubs/cloud-server.js must run).
 */
public class RemotePeer implements WebRtcService.RTCListener {
    /**
     * Built after newDevice has cleared the shared managers, so the connection it opens is not
     * shared with the device under test.
     */
    public final WebRtcService service;
    /**
     * Set by onSendFileReady and read by tests polling until it appears.
     */
    public volatile String room;
    public volatile boolean finished, aborted;
    public final List<String> history = new CopyOnWriteArrayList<>();

    public RemotePeer() throws Exception {
        newDevice();
        service = Robolectric.buildService(WebRtcService.class).create().get();
        service.setListener(this);
    }

    /**
     * The next socket.io connection of this process is another device's: the client shares one
     * connection per server address within a process, and two devices need two.
     */
    public static void newDevice() throws Exception {
        // Reflection reaches the client's private static map of managers; clearing it only drops
        // the references and closes no connection.
        Field managers = IO.class.getDeclaredField("managers");
        managers.setAccessible(true);
        ((Map<?, ?>) managers.get(null)).clear();
    }

    /** Makes bindService(intent) reach the real service, as the system would. */
    public static <T extends android.app.Service> T bindable(Class<T> cls, Intent intent) {
        // create() runs onCreate before onBind, in the order the system uses.
        T service = Robolectric.buildService(cls, intent).create().get();
        IBinder binder = service.onBind(intent);
        Context app = RuntimeEnvironment.getApplication();
        // The binder is registered for this exact intent, so only a bindService call with an equal
        // intent receives it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, cls), binder);
        return service;
    }

    public static void await(Callable<Boolean> done) throws Exception {
        // At most 2000 rounds of 10 ms, about 20 s, idling the main looper each time so callbacks
        // posted to it run; done is checked once more afterwards, so a late success still passes.
        for (int i = 0; i < 2000 && !done.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
    }

    /** One call to the cloud replacement, as the user's PC would make it; returns the body. */
    public static String cloud(String method, String path, String body, String token) throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        // The base URL is the app's own string resource, so the call reaches the same server the
        // app talks to.
        HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.cloud_server_url) + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + token);
        // With a null body the request is sent without output or a content type.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // For an error status getInputStream throws an IOException, so a failed call fails the
        // test instead of returning a body.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static File file(File dir, String name, int size, long seed) throws IOException {
        byte[] bytes = new byte[size];
        // The seed makes the bytes repeatable, so a receiver can rebuild the expected content from
        // the same seed and size.
        new Random(seed).nextBytes(bytes);
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    /** The platform's media scanner answers each scanned path (Robolectric's never calls back). */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            // Answers synchronously on the caller's thread with a file URI for each path; with a
            // null callback every path is skipped.
            for (String path : paths) if (callback != null) callback.onScanCompleted(path, Uri.fromFile(new File(path)));
        }
    }

    @Override public void onSendFileReady(String roomId, int size, long filesByteLength) { room = roomId; }
    @Override public void onPincodeNotFound() { }
    /**
     * aborted is written before finished, so a test that waits for finished then reads the final
     * aborted value.
     */
    @Override public void onSendFileFinish(boolean aborted) { this.aborted = aborted; finished = true; }
    @Override public void onStartTransferFile(boolean isSending, String name, long size, String path, ConstantValue.ContentType type) { }
    @Override public void onStartSendFile() { }
    @Override public void onStatusChanged(String newStatus) { }
    @Override public void onConnectionStatusUpdate(String text) { }
    /**
     * One line per transfer, joining direction, name and size, for tests to compare as plain
     * strings.
     */
    @Override public void insertHistoryData(String fileName, String uri, int type, String mime, String shareId, long size, String txrx, int state) {
        history.add(txrx + " " + fileName + " " + size);
    }
}
