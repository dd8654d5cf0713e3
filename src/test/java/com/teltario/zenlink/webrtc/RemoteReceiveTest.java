package com.teltario.zenlink.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import com.teltario.zenlink.GlobalVariable;
import com.teltario.zenlink.R;
import com.teltario.zenlink.ShareLinkActivity;
import com.teltario.zenlink.WebRtcService;
import com.teltario.zenlink.azure.AzureService;
import com.teltario.zenlink.datastructure.ConstantValue;
import com.teltario.zenlink.datastructure.MultipleTypeItem;
import com.teltario.zenlink.history.HistoryDB;
import com.teltario.zenlink.utils.SafOperationUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The user's PC pushes a room that is gone, which gets the wrong-PIN dialog; after Retry the PIN
 * typed on the same panel of the file tab joins the PC's room and the files land in the save location.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RemotePeer.Scanner.class)
public class RemoteReceiveTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The app keeps one SafOperationUtility per process; each test is a new app. */
    @Before
    @After
    public void forgetStorageUtility() {
        SafOperationUtility.mSafInstance = null;
    }

    private GlobalVariable app;
    private File save;
    private String account;

    /** This phone is signed in to an account that also holds the user's PC. */
    @Before
    public void signedInWithAPc() throws Exception {
        app = (GlobalVariable) RuntimeEnvironment.getApplication();
        save = tmp.newFolder("save");
        account = "account:receive-" + System.nanoTime();
        app.getSharedPreferences("ZenLinkPrefsFile", 0).edit().putString("save.location", save.getPath())
                .putBoolean("setup_wizard", false).putBoolean("registered", true)
                .putString("azure_token", account).putString("device_uuid", "phone").commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        RemotePeer.cloud("POST", "/devices", "{\"deviceUniqueId\":\"pc\",\"deviceName\":\"Office PC\",\"deviceType\":\"Windows\"}", account);
    }

    @Test
    public void wrongPushedRoomThenTypedPinReceivesTheFiles() throws Exception {
        // The PC (a second WebRtcService) offers two files under a new room
        File a = RemotePeer.file(tmp.newFolder("pc"), "photo.jpg", 70000, 3);
        File b = RemotePeer.file(a.getParentFile(), "song.mp3", 123457, 4);
        RemotePeer pc = pcOffers(new MultipleTypeItem(ConstantValue.ContentType.TYPE_IMAGE, 0, Uri.fromFile(a)),
                new MultipleTypeItem(ConstantValue.ContentType.TYPE_AUDIO, 0, Uri.fromFile(b)));

        ShareLinkActivity phone = phone();

        // The file tab's From a PC panel is open when a pushed room that is gone gets the wrong-PIN dialog
        phone.findViewById(R.id.receive_btn_pc).performClick();
        assertEquals(View.GONE, phone.findViewById(R.id.p2p_send).getVisibility());
        push(account, "000000");
        RemotePeer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(app.getString(R.string.tips_approve_room_failed_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // After Retry the PIN is typed on the same panel
        EditText pin = (EditText) phone.findViewById(R.id.p2p_pincode);
        assertTrue(pin.isEnabled() && phone.findViewById(R.id.p2p_qrcode_button).isEnabled());
        pin.setText(pc.room);
        shadowOf(phone.findViewById(R.id.p2p_receive_button)).checkedPerformClick();
        RemotePeer.await(() -> pc.finished && new File(save, "song.mp3").length() == b.length());
        assertFalse(pc.aborted);
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(save, "photo.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(save, "song.mp3").toPath()));
        // One open helper for the test: opening and closing one per poll raced the app's own
        HistoryDB history = new HistoryDB(app);
        RemotePeer.await(() -> rows(history, "RX") == 2);
        assertEquals("[TX photo.jpg 70000, TX song.mp3 123457]", pc.history.toString());
    }

    @Test
    public void roomPushedWhileOnSettingsOpensTheFileTabAndSavesAnEmptyFileToo() throws Exception {
        // The PC offers an empty note and a photo under a new room
        File empty = RemotePeer.file(tmp.newFolder("pc"), "notes.txt", 0, 5);
        File a = RemotePeer.file(empty.getParentFile(), "photo.jpg", 70000, 3);
        RemotePeer pc = pcOffers(new MultipleTypeItem(ConstantValue.ContentType.TYPE_FILE, 0, Uri.fromFile(empty)),
                new MultipleTypeItem(ConstantValue.ContentType.TYPE_IMAGE, 0, Uri.fromFile(a)));

        ShareLinkActivity phone = phone();

        // The user is on the settings tab when the PC pushes its room: the file tab comes up and receives
        TabHost tabs = (TabHost) phone.findViewById(R.id.tabhost);
        tabs.setCurrentTabByTag("tag_settings");
        push(account, pc.room);
        RemotePeer.await(() -> "tag_file_transfer".equals(tabs.getCurrentTabTag()));
        RemotePeer.await(() -> pc.finished);
        assertFalse(pc.aborted);
        assertTrue(new File(save, "notes.txt").exists());
        assertEquals(0, new File(save, "notes.txt").length());
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(save, "photo.jpg").toPath()));
    }

    /** The PC (a second WebRtcService) offers the items under a new room. */
    private RemotePeer pcOffers(MultipleTypeItem... items) throws Exception {
        app.mMultipleTypeItemList = new ArrayList<>(Arrays.asList(items));
        RemotePeer pc = new RemotePeer();
        pc.service.send();
        RemotePeer.await(() -> pc.room != null);
        return pc;
    }

    /** The phone opens its main screen and registers itself with its push handle. */
    private ShareLinkActivity phone() throws Exception {
        RemotePeer.newDevice();
        RemotePeer.bindable(WebRtcService.class, new Intent(app, WebRtcService.class).setAction("com.teltario.sharelink.receivefile"));
        RemotePeer.bindable(AzureService.class, new Intent(app, AzureService.class).setPackage("com.teltario.zenlink"));
        ShareLinkActivity phone = Robolectric.buildActivity(ShareLinkActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        RemotePeer.await(() -> RemotePeer.cloud("GET", "/devices", null, account).contains("\"phone\""));
        return phone;
    }

    private static void push(String account, String room) throws Exception {
        RemotePeer.cloud("POST", "/messages", "{\"deviceId\":\"pc\",\"tags\":\"DeviceUniqueId:phone\",\"messageType\":100,\"text\":\"" + room + "\"}", account);
    }

    private static int rows(HistoryDB history, String txrx) {
        int n = 0;
        try (Cursor c = history.getAll()) {
            while (c.moveToNext()) if (txrx.equals(c.getString(c.getColumnIndex("TXRX")))) n++;
        }
        return n;
    }
}
