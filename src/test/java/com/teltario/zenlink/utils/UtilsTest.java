/*
 * Checks the rules of Utils one case at a time under Robolectric, using small inputs with
 * written-out expected results. The device name round-trips through a hotspot SSID and
 * DiscoveredReceiver; sizes and progress render as text; texts fall into distinct types; the Wi-Fi
 * address and prefix feed the netmask arithmetic; and openFile picks the in-app browser, a viewer
 * or a toast. The tests share only the application context.
 */
package com.teltario.zenlink.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.teltario.zenlink.R;
import com.teltario.zenlink.azure.TextTransferItem;
import com.teltario.zenlink.browser.CustomFileBrowser;
import com.teltario.zenlink.datastructure.ConstantValue.ContentType;
import com.teltario.zenlink.datastructure.DiscoveredReceiver;

import org.apache.commons.net.util.SubnetUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Collections;

/** The rules of Utils that discovery, transfers, texts and opening files rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void hotspotSsidCarriesTheDeviceNameBothWays() {
        // With no stored name the device name is Build.MODEL.
        assertEquals(Build.MODEL, Utils.getCurrentDeviceName(ctx));
        // The SSID below is built from this user-chosen name, which the scan side must recover
        // unchanged.
        ctx.getSharedPreferences("ZenLinkPrefsFile", 0).edit().putString("device_name", "Tab A").commit();
        String ssid = Utils.NameToSSID(Utils.getCurrentDeviceName(ctx));

        // WifiInfo reports the SSID in quotes, so the check must accept the quoted form; a foreign
        // name and null are rejected.
        assertTrue(Utils.isShareLinkSSID("\"" + ssid + "\""));   // as WifiInfo quotes it
        assertFalse(Utils.isShareLinkSSID("\"Home\""));
        assertFalse(Utils.isShareLinkSSID(null));

        // A scan result carries the SSID unquoted; DiscoveredReceiver turns it back into the
        // stored name.
        ScanResult found = new ScanResult();
        found.SSID = ssid;
        DiscoveredReceiver receivers = new DiscoveredReceiver();
        receivers.setFoundSSID(Collections.singletonList(found));
        assertEquals("Tab A", receivers.getName(0));
    }

    @Test
    public void sizeAndProgressTexts() {
        // Below 1024 the size prints in bytes; 1536 = 1.5 × 1024 prints with one decimal in KB; 3
        // << 20 is exactly 3 MB.
        assertEquals("512 B", Utils.makeSizeString(512));
        assertEquals("1.5 KB", Utils.makeSizeString(1536));
        assertEquals("3.0 MB", Utils.makeSizeString(3L << 20));
        // 3 << 29 is 1.5 × 2^30, and the premium form prints two decimals.
        assertEquals("1.50 GB", Utils.makeSizeStringPremium(3L << 29));
        // The total comes first and the done amount second: 4 << 20 total with 1 << 20 done prints
        // as done / total.
        assertEquals("1.0 MB / 4.0 MB", Utils.getTransferringStatus(4 << 20, 1 << 20));
    }

    @Test
    public void textTypesDecideTheActions() {
        // A phone number, a URL with or without a scheme, and plain text give three different
        // types; a null item gives 0.
        assertEquals(16, Utils.getAlignedTextType("+1 650-555-0100"));
        assertEquals(32, Utils.getAlignedTextType(new TextTransferItem("https://example.com/a?b=1", 1)));
        assertEquals(32, Utils.getAlignedTextType("www.example.com"));
        assertEquals(48, Utils.getAlignedTextType("see you at 7"));
        assertEquals(0, Utils.getAlignedTextType((TextTransferItem) null));
    }

    @Test
    public void localAddressAndMaskAsDiscoveryUsesThem() throws Exception {
        // The shadow WifiManager returns this connection info, so getLocalIP reads the loopback
        // address from it.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        int ip = Utils.getLocalIP(ctx);
        // DeviceResponderThread packs a sender's address bytes the same way to skip its own query.
        byte[] b = InetAddress.getByName("127.0.0.1").getAddress();
        assertEquals((b[3] & 0xFF) << 24 | (b[2] & 0xFF) << 16 | (b[1] & 0xFF) << 8 | (b[0] & 0xFF), ip);
        assertEquals(8, Utils.getNetworkPrefixLength(ctx));   // lo is 127.0.0.1/8

        assertEquals("255.255.252.0", Utils.getIPv4LocalNetMask((short) 22));
        assertEquals("0.0.0.0", Utils.getIPv4LocalNetMask((short) 0));
        assertNull(Utils.getIPv4LocalNetMask((short) 33));
        // DeviceBroadcastThread raises smaller prefixes to 22: a /22 announce reaches 1022 hosts.
        assertEquals(1022, new SubnetUtils("127.0.0.1", Utils.getIPv4LocalNetMask((short) 22))
                .getInfo().getAllAddresses().length);
    }

    @Test
    public void openFileShowsFoldersInTheBrowserAndFilesInTheirViewer() {
        // A plain activity gives openFile somewhere to start from, and its shadow records what it
        // starts.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();

        // A folder goes to the in-app browser with the path as an extra, not as data.
        Utils.openFile(activity, ContentType.TYPE_FOLDER, "/sdcard/ZenLink", "application/com.teltario.sharelink.folder");
        Intent folder = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomFileBrowser.class.getName(), folder.getComponent().getClassName());
        assertEquals("/sdcard/ZenLink", folder.getStringExtra("path"));

        // Other types get an ACTION_VIEW carrying the URI and MIME type as given.
        Utils.openFile(activity, ContentType.TYPE_IMAGE, "file:///sdcard/ZenLink/a.png", "image/png");
        Intent file = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, file.getAction());
        assertEquals(Uri.parse("file:///sdcard/ZenLink/a.png"), file.getData());
        assertEquals("image/png", file.getType());

        // With activity checks on, starting an intent nothing resolves fails as it would on a
        // device, and openFile shows the not-supported toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Utils.openFile(activity, ContentType.TYPE_FILE, "/sdcard/ZenLink/a.xyz", "application/x-none");
        assertEquals(ctx.getString(R.string.file_not_supported), ShadowToast.getTextOfLatestToast());
    }
}
