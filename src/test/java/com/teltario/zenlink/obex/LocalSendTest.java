/*
 * Drives SendActivity in LAN mode while the test plays a receiver. This device is given a Wi-Fi
 * connection at 127.0.0.2. The Receiver answers UDP discovery probes on port 13001 with its TCP
 * port and saves incoming data through the app's OBEX server session, running in a second
 * FileTransferService. A test picks items, waits for "Tablet B" to appear, and taps it; checks
 * then cover the peer's folder, "TX" history, a stop tap, and a receiver that refuses connections.
 * Two tests cover picked or shared input: an item that cannot be resolved, and a share forwarded
 * to SendActivity.
 */
package com.teltario.zenlink.obex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.zenlink.R;
import com.teltario.zenlink.ShareHandlerActivity;
import com.teltario.zenlink.ccf.FileTransferService;
import com.teltario.zenlink.ccf.FileTransferService.CCFManagerServiceState;
import com.teltario.zenlink.datastructure.ConstantValue.ContentType;
import com.teltario.zenlink.datastructure.MultipleTypeItem;
import com.teltario.zenlink.receive.RemoteFileStore;
import com.teltario.zenlink.send.SendActivity;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Send with discovery, stop sending, a share reaching SendActivity. This device is
 * 127.0.0.2 on Wi-Fi; the test plays a receiver at 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalSendTest extends LanTestBase {
    private ActivityController<SendActivity> screen;
    private Receiver peer;

    @Before
    public void joinWifi() throws IOException {
        WifiManager wm = app.getSystemService(WifiManager.class);
        // Wi-Fi is enabled and reported as connected, with this device's address set on the
        // WifiInfo, so the app finds a Wi-Fi network to discover on.
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
        shadowOf(wm).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0200007f;
        shadowOf(wm).setDhcpInfo(dhcp);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void leave() throws IOException {
        if (screen != null) {
            // Waits until the service is no longer sending before finishing the screen, so
            // teardown does not cut off a transfer still in progress.
            await(() -> service.get().ServiceState() != CCFManagerServiceState.SERVICE_SENDER_SENDING);
            screen.get().finish();
            screen.pause().stop();
        }
        if (peer != null) {
            peer.close();
        }
    }

    /**
     * The receiving device at 127.0.0.1: answers "QM" on UDP 13001 with an "RE" naming its port
     * and saves what comes with the app's server session. Its n-th reply packet may wait for hold.
     */
    class Receiver implements AutoCloseable {
        /**
         * Created unbound so setReuseAddress can take effect before bind, since the option must be
         * set before binding.
         */
        final DatagramSocket udp = new DatagramSocket(null);
        /**
         * Port 0 picks a free loopback port, which the "RE" reply announces.
         */
        final ServerSocket tcp = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        final Reports reports = new Reports();
        final File dir = tmp.newFolder("tablet");

        Receiver(boolean listening, CountDownLatch hold) throws IOException {
            int port = tcp.getLocalPort();
            // When not listening, the port is still announced but its socket is closed, so the
            // sender's connection is refused.
            if (!listening) {
                tcp.close();
            }
            // Points the peer's save directory at its own temporary folder, kept apart from this
            // device's saveDir.
            new RemoteFileStore(app).initDirs(false, dir.getPath());
            BluetoothOppObexServerSession[] session = {null};
            udp.setReuseAddress(true);
            udp.bind(new InetSocketAddress("127.0.0.1", 13001));
            byte[] re = ("RE{\"SessionID\":\"s1\",\"Name\":\"Tablet B\",\"Port\":\"" + port + "\"}").getBytes();
            new Thread(() -> {
                byte[] b = new byte[1500];
                try {
                    while (true) {
                        DatagramPacket p = new DatagramPacket(b, b.length);
                        udp.receive(p);
                        if (new String(b, 0, p.getLength()).startsWith("QM")) {
                            udp.send(new DatagramPacket(re, re.length, InetAddress.getByName("127.0.0.2"), 13001));
                        }
                    }
                } catch (IOException closed) {
                    // done
                }
            }).start();
            FileTransferService context = otherDevice();
            // Accepts one connection and runs the server session on it; with a latch, the peer's
            // third reply write waits for it.
            new Thread(() -> {
                try {
                    Socket s = tcp.accept();
                    session[0] = new BluetoothOppObexServerSession(context,
                            hold == null ? new TcpTransport(s) : held(s, 3, hold));
                    session[0].start(reports, 0);
                } catch (IOException closed) {
                    // done
                }
            }).start();
        }

        @Override
        public void close() throws IOException {
            // Closing both sockets ends both threads through their IOExceptions.
            udp.close();
            tcp.close();
        }
    }

    /** Opens the send screen as the picker hands it the selection. */
    private SendActivity sendPicked(Uri... picked) {
        // The picker's selection goes into the app's shared list, which SendActivity reads from
        // the intent's action.
        app.mMultipleTypeItemList = new ArrayList<>();
        for (Uri uri : picked) {
            ContentType type = new File(uri.getPath()).isDirectory() ? ContentType.TYPE_FOLDER : ContentType.TYPE_FILE;
            app.mMultipleTypeItemList.add(new MultipleTypeItem(type, -1, uri));
        }
        Intent intent = new Intent("zenlink.action.send.multiple.type").setClassName(app, SendActivity.class.getName())
                .putExtra("intent.key.from.main", true).putExtra("intent.key.cta.dialog.showed", true);
        screen = Robolectric.buildActivity(SendActivity.class, intent).setup();
        return screen.get();
    }

    /** Waits for the receiver to show up and taps it. */
    private void tapReceiver(SendActivity send) {
        LinearLayout found = (LinearLayout) send.findViewById(R.id.ll_receiving);
        // Exactly one receiver is expected, since only the Receiver answers the probe.
        await(() -> found.getChildCount() == 1);
        assertEquals("Tablet B", ((TextView) found.getChildAt(0).findViewById(R.id.receiver_name_item)).getText().toString());
        found.getChildAt(0).performClick();
    }

    @Test
    public void findsReceiverAndSendsFilesAndFolder() throws IOException {
        File src = tmp.newFolder("mine");
        File doc = file(src, "a.txt", 300000);
        File bin = file(src, "b.bin", 10);
        File album = new File(src, "album");
        File photo = file(album, "x.jpg", 70000);
        File note = file(album, "sub/y.txt", 3);
        peer = new Receiver(true, null);

        SendActivity send = sendPicked(Uri.fromFile(doc), Uri.fromFile(bin), Uri.fromFile(album));
        tapReceiver(send);

        // The send screen finishes once the transfer is done.
        await(() -> peer.reports.ended && send.isFinishing());
        assertTrue(sameBytes(doc, new File(peer.dir, "a.txt")));
        assertTrue(sameBytes(bin, new File(peer.dir, "b.bin")));
        assertTrue(sameBytes(photo, new File(peer.dir, "album/x.jpg")));
        assertTrue(sameBytes(note, new File(peer.dir, "album/sub/y.txt")));
        // A folder is one "TX" row under its name, so three picked items give three rows with
        // status 2.
        assertEquals(Arrays.asList("a.txt:2", "album:2", "b.bin:2"), history("TX").stream().sorted().toList());
        // The connection's dismiss-timeout event reached the screen with no timeout dialog made.
        assertFalse(ShadowLog.getLogsForTag("EventBus").stream().anyMatch(log -> log.type == Log.ERROR));
    }

    @Test
    public void stopsSending() throws IOException {
        File doc = file(tmp.newFolder("mine"), "a.txt", 300000);
        CountDownLatch hold = new CountDownLatch(1);
        peer = new Receiver(true, hold);

        SendActivity send = sendPicked(Uri.fromFile(doc));
        tapReceiver(send);
        // The receiver holds its answer to the first packet of a.txt, so the send is under way.
        await(() -> history("TX").size() == 1);
        // Tapped while the peer is held, so the stop comes before a.txt's data completes.
        send.findViewById(R.id.btn_stop).performClick();
        hold.countDown();

        await(() -> peer.reports.ended);
        assertTrue(send.isFinishing());
        assertFalse(new File(peer.dir, "a.txt").exists());
        // The stopped file keeps a single "TX" row, with status 0.
        assertEquals(Arrays.asList("a.txt:0"), history("TX"));
    }

    @Test
    public void showsTimeoutWhenReceiverDoesNotListen() throws IOException {
        File doc = file(tmp.newFolder("mine"), "a.txt", 10);
        peer = new Receiver(false, null);

        SendActivity send = sendPicked(Uri.fromFile(doc));
        tapReceiver(send);

        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The receiver's announced name appears in the failure message.
        assertEquals("Could not connect to Tablet B.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> send.isFinishing() && !dialog.isShowing());
    }

    @Test
    public void refusesPickedItemItCannotResolve() throws IOException {
        File doc = file(tmp.newFolder("mine"), "a.txt", 10);

        // The content URI has no provider to resolve it, so the screen finishes during setup
        // without looking for receivers.
        SendActivity send = sendPicked(Uri.fromFile(doc), Uri.parse("content://com.teltario.nothing/files/1"));

        assertTrue(send.isFinishing());
    }

    @Test
    public void sharedFilesReachSendActivity() throws IOException {
        File src = tmp.newFolder("mine");
        ArrayList<Uri> shared = new ArrayList<>(Arrays.asList(Uri.fromFile(file(src, "a.jpg", 10)),
                Uri.fromFile(file(src, "b.txt", 10))));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared);
        ShareHandlerActivity handler = Robolectric.buildActivity(ShareHandlerActivity.class, share).setup().get();

        // The share handler forwards the stream list to SendActivity and finishes itself.
        Intent forwarded = shadowOf(handler).getNextStartedActivity();
        assertTrue(handler.isFinishing());
        assertEquals(SendActivity.class.getName(), forwarded.getComponent().getClassName());
        // The forwarded intent starts the send screen, which stays open and shows that it is
        // searching.
        screen = Robolectric.buildActivity(SendActivity.class, forwarded).setup();
        assertFalse(screen.get().isFinishing());
        TextView status = (TextView) screen.get().findViewById(R.id.status);
        await(() -> "Looking for nearby receivers…".equals(status.getText().toString()));
    }
}
