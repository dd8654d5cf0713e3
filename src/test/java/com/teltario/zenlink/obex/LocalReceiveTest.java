/*
 * Drives the receiving screen in LAN mode while the test plays the sending device with the app's
 * own OBEX client session over TCP to port 13000. Each test signs in and grants permissions, opens
 * ReceiveActivity from the main screen, connects once the receiver listens, then sends a JSON
 * manifest followed by the chosen files and folders. Results are checked in HistoryDB "RX" rows,
 * the saved bytes, and the row texts on the screen. Cancel tests hold the sender at a set packet
 * with a latch, so the user's tap lands before the data continues. A last test checks that Back
 * opens a confirmation dialog instead of finishing.
 */
package com.teltario.zenlink.obex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.zenlink.GlobalVariable;
import com.teltario.zenlink.R;
import com.teltario.zenlink.datastructure.ConstantValue.ContentType;
import com.teltario.zenlink.datastructure.SendingItem;
import com.teltario.zenlink.datastructure.SendingItems;
import com.teltario.zenlink.receive.ReceiveActivity;
import com.teltario.zenlink.records.ShareItem.ShareItemState;
import com.teltario.zenlink.screens.FileTreeProvider;
import com.teltario.zenlink.start.Host;
import com.teltario.zenlink.utils.PermissionUtils;
import com.teltario.zenlink.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javax.obex.ObexTransport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUiAutomation;

/** Receive in LAN mode and cancel on the receiving side; the test plays the sending device. */
@RunWith(RobolectricTestRunner.class)
public class LocalReceiveTest extends LanTestBase {
    private ReceiveActivity screen;
    private File peerFiles;

    @Before
    public void signIn() throws IOException {
        // The sender's source files live outside saveDir, so the received copies can be compared
        // with them.
        peerFiles = tmp.newFolder("peer");
        Host.signIn(app, false);
        shadowOf(app).grantPermissions(PermissionUtils.GENERAL_PERMISSIONS);
    }

    /** A signed-in user taps Receive on the file tab; with no Wi-Fi tethering here it opens in LAN mode. */
    private void openReceiver() {
        Host host = new Host();
        Activity main = host.launch();
        // Polled because the main screen's content is only inflated after the looper runs.
        await(() -> main.findViewById(R.id.receive_button_container) != null);
        main.findViewById(R.id.receive_button_container).performClick();
        // settle returns the screen the click started, which must be ReceiveActivity for the cast
        // to hold.
        screen = (ReceiveActivity) host.settle();
        assertEquals(GlobalVariable.MODE_LAN, app.getMode());
    }

    @After
    public void closeReceiver() {
        if (screen != null) {
            screen.finish();
        }
    }

    /** Connects to this device's port 13000 once the receiver listens. */
    private static Socket connect() {
        // A one-slot array lets the lambda keep the first socket that connects, so later polls
        // return it instead of opening new connections.
        Socket[] s = new Socket[1];
        await(() -> {
            try {
                s[0] = s[0] != null ? s[0] : new Socket("127.0.0.1", 13000);
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        return s[0];
    }

    /** Sends as the other device's FileTransferService does: manifest first, then each item. */
    private Reports send(ObexTransport transport, File... files) {
        SendingItems items = new SendingItems();
        for (File f : files) {
            // Directories are sent as folder items and everything else as file items.
            items.add(new SendingItem(f.isDirectory() ? ContentType.TYPE_FOLDER : ContentType.TYPE_FILE,
                    Uri.fromFile(f)));
        }
        // The manifest names the sender "Phone B", which the receiver shows in its title.
        String list = items.toJSON(app, UUID.randomUUID(), "Phone B");
        Reports reports = new Reports();
        BluetoothOppObexClientSession client = new BluetoothOppObexClientSession(app, transport);
        // The expected count is the internal item count plus one, for the manifest sent before the
        // items.
        client.start(reports, items.getInternalItemCount() + 1);
        // The manifest is written to a JSON file and shared first with its own MIME type, together
        // with the items it lists.
        client.addShare(BluetoothOppSendFileInfo.generateFileInfo(app,
                Utils.writeIntoFile(app, list, "SendingFileList", "json"), ContentType.TYPE_FILE,
                "application/com.teltario.sharelink.sendinglist"), items);
        return reports;
    }

    private ListView rows() {
        return (ListView) screen.findViewById(R.id.list);
    }

    private String rowText(int i, int id) {
        return ((TextView) rows().getChildAt(i).findViewById(id)).getText().toString();
    }

    @Test
    public void receivesFilesAndFolderByteForByte() throws IOException {
        // A 700000-byte file and a folder with a nested subfolder cover multi-packet data and
        // recursive folder layout.
        File report = file(peerFiles, "report.pdf", 700000);
        File album = new File(peerFiles, "album");
        File photo = file(album, "x.jpg", 5000);
        File note = file(album, "sub/y.txt", 10);

        openReceiver();
        Reports peer = send(new TcpTransport(connect()), report, album);

        // A folder gets one history row under its own name, so two top-level items give exactly
        // two "RX" rows, sorted for a stable comparison.
        await(() -> peer.ended && Arrays.asList("album:2", "report.pdf:2").equals(history("RX").stream().sorted().toList()));
        assertTrue(sameBytes(report, new File(saveDir, "report.pdf")));
        assertTrue(sameBytes(photo, new File(saveDir, "album/x.jpg")));
        assertTrue(sameBytes(note, new File(saveDir, "album/sub/y.txt")));
        assertEquals("Receiving from Phone B", screen.getSupportActionBar().getTitle().toString());
        // Row 0 is report.pdf, the first item sent.
        await(() -> rows().getChildCount() == 2 && "Completed".equals(rowText(0, R.id.progress_percentage)));
        assertEquals("report.pdf", rowText(0, R.id.title));
    }

    /** Storage location, then a receive: the save location is an SD-card folder granted as a document tree. */
    @Test
    public void receivesIntoAGrantedDocumentTree() throws IOException {
        FileTreeProvider.register();
        // A save path split on "/" begins with an empty element, so for "/a/b/c/saved" the tree
        // covers "/a/b", which contains saveDir.
        String[] path = saveDir.getPath().split("/");
        Uri tree = DocumentsContract.buildTreeDocumentUri(FileTreeProvider.AUTHORITY, "/" + path[1] + "/" + path[2]);
        app.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The save location becomes a document URI inside the granted tree, while the visible path
        // stays the plain folder where the files are checked.
        app.getSharedPreferences("ZenLinkPrefsFile", 0).edit().putBoolean("preferSDCard", true)
                .putString("save.location", DocumentsContract.buildDocumentUriUsingTree(tree, saveDir.getPath()).toString())
                .putString("save.location.visiblepath", saveDir.getPath()).commit();
        File first = file(peerFiles, "first.bin", 300000);
        File second = file(peerFiles, "second.bin", 2000);
        openReceiver();
        Reports peer = send(new TcpTransport(connect()), first, second);

        await(() -> peer.ended && history("RX").size() == 2);
        assertEquals(Arrays.asList("first.bin:2", "second.bin:2"), history("RX").stream().sorted().toList());
        assertTrue(sameBytes(first, new File(saveDir, "first.bin")));
        assertTrue(sameBytes(second, new File(saveDir, "second.bin")));
    }

    @Test
    public void cancelsOneIncomingFile() throws IOException {
        File first = file(peerFiles, "first.bin", 300000);
        File second = file(peerFiles, "second.bin", 2000);
        CountDownLatch go = new CountDownLatch(1);
        // The sender stops after its manifest until the user has canceled the first file's row.
        openReceiver();
        // With n = 3, the third write waits; the two rows exist on screen before that point.
        Reports peer = send(held(connect(), 3, go), first, second);

        await(() -> rows().getChildCount() == 2);
        rows().getChildAt(0).findViewById(R.id.button_cancel).performClick();
        // The sender is released only after the cancel tap, so the cancel is in place before
        // first.bin's data arrives.
        go.countDown();

        await(() -> peer.ended);
        // Only the canceled file is reported as CANCELED; second.bin still arrives intact.
        assertEquals(1, peer.count(ShareItemState.CANCELED));
        assertFalse(new File(saveDir, "first.bin").exists());
        assertTrue(sameBytes(second, new File(saveDir, "second.bin")));
        await(() -> "Canceled".equals(rowText(0, R.id.progress_percentage)));
    }

    @Test
    public void cancelsAllReceiving() throws IOException {
        File first = file(peerFiles, "first.bin", 300000);
        File second = file(peerFiles, "second.bin", 2000);
        CountDownLatch go = new CountDownLatch(1);
        openReceiver();
        // Here n = 4, one write later than in the single-file cancel.
        Reports peer = send(held(connect(), 4, go), first, second);
        View cancelAll = screen.findViewById(R.id.button_cancel);

        // The first packet of the first file is on its way when the user cancels all.
        await(() -> cancelAll.getVisibility() == View.VISIBLE && cancelAll.isEnabled());
        cancelAll.performClick();
        go.countDown();

        await(() -> peer.ended && rows().getChildCount() == 2);
        assertFalse(new File(saveDir, "first.bin").exists());
        assertFalse(new File(saveDir, "second.bin").exists());
        await(() -> "Canceled".equals(rowText(1, R.id.progress_percentage)));
        // After cancel-all, the button stays disabled.
        assertFalse(cancelAll.isEnabled());
    }

    /** Back while the receiver is open asks first instead of closing it. */
    @Test
    public void backAsksBeforeClosingTheReceiver() {
        openReceiver();
        // Keys reach the screen once its window is up.
        await(() -> screen.getWindow().getDecorView().isAttachedToWindow());

        // Down and up together make one Back press, delivered through the window rather than by
        // calling onBackPressed.
        ShadowUiAutomation.injectInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowUiAutomation.injectInputEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        await(() -> screen.getFragmentManager().findFragmentByTag("TAG_RECEIVE_ACTIVITY") != null);
        DialogFragment exit = (DialogFragment) screen.getFragmentManager().findFragmentByTag("TAG_RECEIVE_ACTIVITY");
        assertTrue(exit.getDialog().isShowing());
        assertFalse(screen.isFinishing());
    }
}
