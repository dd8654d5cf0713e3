/*
 * Shared setup for LAN tests in which this device runs under Robolectric and the peer runs in the
 * same process. Before each test it points the save location at a temporary folder, grants
 * location permissions, and registers the created FileTransferService as the bind target. After
 * each test it tears the service down, along with every peer service made by otherDevice. await
 * drives the main looper while polling, and Handler messages posted to it are only delivered while
 * it runs. held lets a test pause a transport at a chosen packet.
 */
package com.teltario.zenlink.obex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.teltario.zenlink.GlobalVariable;
import com.teltario.zenlink.ccf.FileTransferService;
import com.teltario.zenlink.history.HistoryDB;
import com.teltario.zenlink.records.ShareItem;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/**
 * This device: the app with its save location in a temporary folder, location granted and
 * FileTransferService bound as the activities bind it. The peer device is played with the app's
 * own obex classes over TCP on 127.0.0.1.
 */
public abstract class LanTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The application, its save folder and this device's service are set in setUpDevice and read
     * by subclasses; others collects peer services so tearDownDevice can destroy them.
     */
    GlobalVariable app;
    File saveDir;
    ServiceController<FileTransferService> service;
    final List<ServiceController<FileTransferService>> others = new ArrayList<>();

    @Before
    public void setUpDevice() throws IOException {
        // Frames come only as the test moves the clock, so the send screen's endless ripple can't
        // keep the main looper busy.
        ShadowChoreographer.setPaused(true);
        app = (GlobalVariable) RuntimeEnvironment.getApplication();
        saveDir = tmp.newFolder("saved");
        // The save location and device name go into the app's preferences file before any screen
        // reads them.
        app.getSharedPreferences("ZenLinkPrefsFile", 0).edit().putString("save.location", saveDir.getPath())
                .putString("device_name", "Phone A").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        service = Robolectric.buildService(FileTransferService.class).create();
        // Each bindService for FileTransferService receives the binder of the service created
        // above, so screens and the test share one instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, FileTransferService.class),
                new ComponentName(app, FileTransferService.class), service.get().onBind(null));
    }

    @After
    public void tearDownDevice() {
        // The service is disconnected and its group destroyed and left before the controller
        // destroys it.
        service.get().disconnect();
        service.get().destroyGroup(true);
        service.get().leaveGroup();
        service.destroy();
        for (ServiceController<FileTransferService> s : others) {
            s.destroy();
        }
    }

    /** The other device's own FileTransferService, a context for its obex session. */
    FileTransferService otherDevice() {
        // Every peer service is recorded so tearDownDevice destroys it with this device's service.
        ServiceController<FileTransferService> s = Robolectric.buildService(FileTransferService.class).create();
        others.add(s);
        return s.get();
    }

    /**
     * Polls up to 1500 times, sleeping 10 ms and then idling the main looper for 10 ms of
     * simulated time, so handlers and posted work run between checks; that is about 15 s of wall
     * time before the final assert fails with "timed out".
     */
    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Frames are paused, so this call is what delivers main-looper messages such as those
            // for Reports.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    File file(File dir, String name, int size) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        byte[] b = new byte[size];
        // Seeding Random with the size means equal sizes give equal content; a test that needs
        // files to differ uses different sizes.
        new Random(size).nextBytes(b);
        Files.write(f.toPath(), b);
        return f;
    }

    static boolean sameBytes(File a, File b) throws IOException {
        // Returns false when the copy is missing; otherwise it compares the whole contents of both
        // files in memory.
        return b.exists() && java.util.Arrays.equals(Files.readAllBytes(a.toPath()), Files.readAllBytes(b.toPath()));
    }

    /** HistoryDB rows of one direction as "name:status". */
    List<String> history(String txrx) {
        // A fresh HistoryDB is opened and closed on each call, so rows written by the app since
        // the last call are read.
        List<String> rows = new ArrayList<>();
        HistoryDB db = new HistoryDB(app);
        try (Cursor c = db.getAll()) {
            while (c.moveToNext()) {
                // Rows are kept only for the direction asked for ("TX" or "RX"), and the status is
                // read as an int.
                if (txrx.equals(c.getString(c.getColumnIndex("TXRX")))) {
                    rows.add(c.getString(c.getColumnIndex("FileName")) + ":" + c.getInt(c.getColumnIndex("Status")));
                }
            }
        }
        db.close();
        return rows;
    }

    /** Records what an obex session reports: 205 items by state, and 203. */
    static class Reports extends Handler {
        final List<ShareItem> items = new ArrayList<>();
        /**
         * Volatile because await reads it on the test thread.
         */
        volatile boolean ended;

        Reports() {
            // Bound to the main looper, so messages are handled only when the main looper is
            // idled, as await does.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 205) {
                items.add((ShareItem) msg.obj);
            } else if (msg.what == 203) {
                ended = true;
            }
        }

        long count(ShareItem.ShareItemState state) {
            return items.stream().filter(i -> i.getState() == state).count();
        }
    }

    /** A TCP transport whose n-th write (one OBEX packet) waits for the latch. */
    static TcpTransport held(Socket socket, int n, CountDownLatch release) {
        return new TcpTransport(socket) {
            // The counter lives in the transport rather than the stream, so it counts every array
            // write made through any stream it opens, starting at 1.
            int writes;

            @Override
            public OutputStream openOutputStream() throws IOException {
                return new FilterOutputStream(super.openOutputStream()) {
                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        // Only the n-th write waits; if the latch is not released within 10 s it
                        // goes ahead anyway, and every other write passes straight through.
                        if (++writes == n) {
                            try {
                                release.await(10, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                throw new IOException(e);
                            }
                        }
                        out.write(b, off, len);
                    }
                };
            }
        };
    }
}
