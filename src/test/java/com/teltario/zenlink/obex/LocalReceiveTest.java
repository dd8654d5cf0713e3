package com.teltario.zenlink.obex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J7 receive in LAN mode and J8 cancel on the receiving side; the test plays the sending device. */
@RunWith(RobolectricTestRunner.class)
public class LocalReceiveTest extends LanTestBase {
    private ActivityController<ReceiveActivity> screen;
    private File peerFiles;

    @Before
    public void openReceiver() throws IOException {
        peerFiles = tmp.newFolder("peer");
        // No Wi-Fi tethering here, so the file tab picks LAN mode, as it does on such devices.
        app.mNeedShowForceToLanMode = true;
        app.setMode(GlobalVariable.MODE_LAN);
        screen = Robolectric.buildActivity(ReceiveActivity.class,
                new Intent("launch.receive.activity").putExtra("intent.key.from.main", true)).setup();
    }

    @After
    public void closeReceiver() {
        screen.get().finish();
        screen.pause().stop();
    }

    /** Connects to this device's port 13000 once the receiver listens. */
    private static Socket connect() {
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
            items.add(new SendingItem(f.isDirectory() ? ContentType.TYPE_FOLDER : ContentType.TYPE_FILE,
                    Uri.fromFile(f)));
        }
        String list = items.toJSON(app, UUID.randomUUID(), "Phone B");
        Reports reports = new Reports();
        BluetoothOppObexClientSession client = new BluetoothOppObexClientSession(app, transport);
        client.start(reports, items.getInternalItemCount() + 1);
        client.addShare(BluetoothOppSendFileInfo.generateFileInfo(app,
                Utils.writeIntoFile(app, list, "SendingFileList", "json"), ContentType.TYPE_FILE,
                "application/com.teltario.sharelink.sendinglist"), items);
        return reports;
    }

    private ListView rows() {
        return (ListView) screen.get().findViewById(R.id.list);
    }

    private String rowText(int i, int id) {
        return ((TextView) rows().getChildAt(i).findViewById(id)).getText().toString();
    }

    @Test
    public void receivesFilesAndFolderByteForByte() throws IOException {
        File report = file(peerFiles, "report.pdf", 700000);
        File album = new File(peerFiles, "album");
        File photo = file(album, "x.jpg", 5000);
        File note = file(album, "sub/y.txt", 10);

        Reports peer = send(new TcpTransport(connect()), report, album);

        await(() -> peer.ended && Arrays.asList("album:2", "report.pdf:2").equals(history("RX").stream().sorted().toList()));
        assertTrue(sameBytes(report, new File(saveDir, "report.pdf")));
        assertTrue(sameBytes(photo, new File(saveDir, "album/x.jpg")));
        assertTrue(sameBytes(note, new File(saveDir, "album/sub/y.txt")));
        assertEquals("Receiving from Phone B", screen.get().getSupportActionBar().getTitle().toString());
        await(() -> rows().getChildCount() == 2 && "Completed".equals(rowText(0, R.id.progress_percentage)));
        assertEquals("report.pdf", rowText(0, R.id.title));
    }

    @Test
    public void cancelsOneIncomingFile() throws IOException {
        File first = file(peerFiles, "first.bin", 300000);
        File second = file(peerFiles, "second.bin", 2000);
        CountDownLatch go = new CountDownLatch(1);
        // The sender stops after its manifest until the user has canceled the first file's row.
        Reports peer = send(held(connect(), 3, go), first, second);

        await(() -> rows().getChildCount() == 2);
        rows().getChildAt(0).findViewById(R.id.button_cancel).performClick();
        go.countDown();

        await(() -> peer.ended);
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
        Reports peer = send(held(connect(), 4, go), first, second);
        View cancelAll = screen.get().findViewById(R.id.button_cancel);

        // The first packet of the first file is on its way when the user cancels all.
        await(() -> cancelAll.getVisibility() == View.VISIBLE && cancelAll.isEnabled());
        cancelAll.performClick();
        go.countDown();

        await(() -> peer.ended && rows().getChildCount() == 2);
        assertFalse(new File(saveDir, "first.bin").exists());
        assertFalse(new File(saveDir, "second.bin").exists());
        await(() -> "Canceled".equals(rowText(1, R.id.progress_percentage)));
        assertFalse(cancelAll.isEnabled());
    }
}
