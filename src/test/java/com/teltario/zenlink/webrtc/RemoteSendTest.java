/*
 * Runs the send-to-PC path end to end in Robolectric: a signed-in phone picks two files,
 * RemoteSendActivity shows a PIN and the account's other device, a tap on that device posts a
 * type-100 push carrying the room, and a RemotePeer joins that room and receives both files into
 * the save folder. Each activity is built by hand from the intent the one before it started, so
 * the steps only work in this order. The app's preferences, the per-run account string given to
 * every cloud call and the app's history database connect the steps, and the final checks read all
 * three sides: saved bytes, the app's history and the peer's history.
 */
package com.teltario.zenlink.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.zenlink.GlobalVariable;
import com.teltario.zenlink.R;
import com.teltario.zenlink.ShareLinkActivity;
import com.teltario.zenlink.WebRtcService;
import com.teltario.zenlink.azure.AzureService;
import com.teltario.zenlink.history.HistoryDB;
import com.teltario.zenlink.multicustompicker.PickerActivity;
import com.teltario.zenlink.screens.PickerTest;
import com.teltario.zenlink.send.RemoteSendActivity;
import com.teltario.zenlink.utils.Utils;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/**
 * File tab > Send > To a PC > two picked files -> RemoteSendActivity shows PIN and QR code -> a tap on the user's PC pushes the
 * room to it -> the PC joins -> the files go over the data channel.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = RemotePeer.Scanner.class)
public class RemoteSendTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pickedFilesReachThePeerThatJoinsWithTheShownPin() throws Exception {
        GlobalVariable app = (GlobalVariable) RuntimeEnvironment.getApplication();
        // The files go under external storage so the picker's internal-storage entry can reach
        // them.
        File picked = new File(Environment.getExternalStorageDirectory(), "picked");
        picked.mkdirs();
        File small = RemotePeer.file(picked, "notes.txt", 40000, 1);
        // Two whole 15 MiB segments, each offered and accepted
        File large = RemotePeer.file(picked, "movie.bin", 2 * 15728640, 2);
        File save = tmp.newFolder("save");
        // Signed in; the user's PC is registered to the same account
        String account = "account:remote-" + System.nanoTime();
        app.getSharedPreferences("ZenLinkPrefsFile", 0).edit().putString("save.location", save.getPath())
                .putBoolean("setup_wizard", false).putBoolean("registered", true)
                .putString("azure_token", account).putString("device_uuid", "phone").commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        // The PC's handle is the account plus "-pc", which is the path the pushes are read back
        // from further down.
        RemotePeer.cloud("POST", "/devices", "{\"deviceUniqueId\":\"pc\",\"deviceName\":\"Office PC\","
                + "\"deviceType\":\"Windows\",\"handle\":\"" + account + "-pc\"}", account);
        RemotePeer.newDevice();
        RemotePeer.bindable(WebRtcService.class, new Intent(app, WebRtcService.class).setAction("com.teltario.sharelink.sendfile"));
        RemotePeer.bindable(AzureService.class, new Intent(app, AzureService.class).setPackage("com.teltario.zenlink"));

        // File tab > Send > To a PC, then the two files in the picker's file tab
        ActivityController<ShareLinkActivity> main = Robolectric.buildActivity(ShareLinkActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        main.get().findViewById(R.id.send_btn_pc).performClick();
        main.pause().stop(); // under the picker
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        AbsListView files = PickerTest.tab(picker, 4, R.id.list, 1);
        shadowOf(files).performItemClick(0); // internal storage
        // clickNamed throws an AssertionError until the "picked" entry is listed, and the lambda
        // turns that into false so await keeps polling rather than failing.
        RemotePeer.await(() -> {
            try {
                PickerTest.clickNamed(files, "picked"); // once the storage root shows
                return true;
            } catch (AssertionError notYet) {
                return false;
            }
        });
        // Two rows are the two files made above; clicking before both are listed would fail in
        // clickNamed.
        RemotePeer.await(() -> files.getChildCount() == 2);
        PickerTest.clickNamed(files, "notes.txt");
        PickerTest.clickNamed(files, "movie.bin");
        picker.findViewById(R.id.send).performClick();
        // RemoteSendActivity is built from the intent the picker's send button started, so the
        // picked files arrive exactly as the app passes them.
        RemoteSendActivity activity = Robolectric.buildActivity(RemoteSendActivity.class,
                shadowOf(picker).getNextStartedActivity()).setup().get();
        TextView pin = activity.findViewById(R.id.pincode);
        // The PIN only becomes visible once a room exists, so the QR code and size checks wait for
        // it.
        RemotePeer.await(() -> pin.getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) activity.findViewById(R.id.QRcode)).getDrawable());
        // Expected text is the plural for two files with the total size, 40000 + 31457280 =
        // 31497280 bytes, formatted by the app's own helper.
        assertEquals(app.getResources().getQuantityString(R.plurals.sending_file_info, 2,
                Utils.makeSizeStringPremium(small.length() + large.length()), 2),
                ((TextView) activity.findViewById(R.id.sendfileinfo)).getText().toString());

        // A tap on the PC pushes the room to it
        ListView devices = activity.findViewById(android.R.id.list);
        // Exactly one listed device, the PC registered at the start, so position 0 is the PC.
        RemotePeer.await(() -> devices.getVisibility() == View.VISIBLE && devices.getCount() == 1);
        // The tap waits until the registered flag set at the start still reads true.
        RemotePeer.await(() -> app.getSharedPreferences("ZenLinkPrefsFile", 0).getBoolean("registered", false));
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        String room = null;
        // Up to three reads of the PC's push list; in each read a later type-100 push overwrites
        // an earlier one, and the loop stops once a room is found. optString turns a numeric 100
        // into "100" and a missing type into "", so either encoding matches and untyped pushes are
        // skipped.
        for (int i = 0; i < 3 && room == null; i++) {
            JSONArray pushes = new JSONArray(RemotePeer.cloud("GET", "/push/" + account + "-pc", null, account));
            for (int p = 0; p < pushes.length(); p++) {
                if ("100".equals(pushes.getJSONObject(p).optString("messageType"))) room = pushes.getJSONObject(p).getString("text");
            }
        }
        // The room pushed to the PC must be the PIN shown on screen.
        assertEquals(pin.getText().toString(), room);

        RemotePeer peer = new RemotePeer();
        // A second service joins the pushed room as the receiving side, standing in for the PC.
        peer.service.receive(room);
        RemotePeer.await(() -> peer.finished);
        assertFalse(peer.aborted);
        // When the transfer ends, RemoteSendActivity starts ShareLinkActivity.
        assertEquals(ShareLinkActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertArrayEquals(Files.readAllBytes(small.toPath()), Files.readAllBytes(new File(save, "notes.txt").toPath()));
        assertArrayEquals(Files.readAllBytes(large.toPath()), Files.readAllBytes(new File(save, "movie.bin").toPath()));
        // Both the database and the cursor are closed by the try; the app's history must hold two
        // rows, the first marked TX.
        try (HistoryDB db = new HistoryDB(app); Cursor rows = db.getAll()) {
            assertEquals(2, rows.getCount());
            rows.moveToFirst();
            assertEquals("TX", rows.getString(rows.getColumnIndex("TXRX")));
        }
        // The peer logs each received file in order with its full byte count.
        assertEquals("[RX notes.txt 40000, RX movie.bin 31457280]", peer.history.toString());
    }
}
