package com.teltario.zenlink.utils;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.widget.Toast;

import com.teltario.zenlink.R;
import com.teltario.zenlink.azure.Registration;
import com.teltario.zenlink.azure.TextTransferItem;
import com.teltario.zenlink.browser.CustomFileBrowser;
import com.teltario.zenlink.ccf.FileTransferService.CCFManagerServiceState;
import com.teltario.zenlink.datastructure.ConstantValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers shared by the whole app: device name and hotspot SSIDs, local network address,
 * size and date texts, opening and writing files, text types, and connectivity checks.
 */
public class Utils {

    /** Set from R.bool.use_for_testdroid when the application starts. */
    public static boolean USE_FOR_TESTDROID = false;

    private static final String SSID_PREFIX = "SL-";
    private static final String FOLDER_MIME = "application/com.teltario.sharelink.folder";

    /** The name set in Settings, or the model name when none is set. */
    public static String getCurrentDeviceName(Context context) {
        return context.getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE)
                .getString("device_name", Build.MODEL);
    }

    /** A blank name falls back to the model name; others are trimmed. */
    public static String deviceNameCheck(String name) {
        String trimmed = (name == null) ? "" : name.trim();
        return trimmed.isEmpty() ? Build.MODEL : trimmed;
    }

    /** A random id made on first use and kept in the prefs for this installation. */
    public static String id(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
        String id = prefs.getString("installation_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("installation_id", id).commit();
        }
        return id;
    }

    /** Hotspot SSIDs are "SL-" plus the device name; WifiInfo may wrap them in quotes. */
    public static boolean isShareLinkSSID(String ssid) {
        return ssid != null && unquote(ssid).startsWith(SSID_PREFIX);
    }

    public static String NameToSSID(String name) {
        return SSID_PREFIX + name;
    }

    public static String SSIDToName(String ssid) {
        String s = unquote(ssid);
        return s.startsWith(SSID_PREFIX) ? s.substring(SSID_PREFIX.length()) : s;
    }

    private static String unquote(String s) {
        return (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) ? s.substring(1, s.length() - 1) : s;
    }

    /**
     * This device's IPv4 address as WifiInfo gives it: little-endian, so 192.168.1.5 is
     * 0x0501A8C0. Without a Wi-Fi connection (e.g. as a hotspot) the first site-local IPv4
     * address of an interface is used; 0 when there is none.
     */
    public static int getLocalIP(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = (wm != null && wm.getConnectionInfo() != null) ? wm.getConnectionInfo().getIpAddress() : 0;
        if (ip != 0) {
            return ip;
        }
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface ni : (nis == null) ? new ArrayList<NetworkInterface>() : Collections.list(nis)) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) {
                        byte[] b = a.getAddress();
                        return (b[3] & 0xFF) << 24 | (b[2] & 0xFF) << 16 | (b[1] & 0xFF) << 8 | (b[0] & 0xFF);
                    }
                }
            }
        } catch (IOException e) {
            Log.w("Utils", "getLocalIP: " + e);
        }
        return 0;
    }

    /** Prefix length of the interface holding getLocalIP; 0 when it is unknown. */
    public static short getNetworkPrefixLength(Context context) {
        int ip = getLocalIP(context);
        try {
            InetAddress local = InetAddress.getByAddress(new byte[]{
                    (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
            NetworkInterface ni = NetworkInterface.getByInetAddress(local);
            if (ni != null) {
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    if (local.equals(ia.getAddress())) {
                        return ia.getNetworkPrefixLength();
                    }
                }
            }
        } catch (IOException e) {
            Log.w("Utils", "getNetworkPrefixLength: " + e);
        }
        return 0;
    }

    /** Dotted mask for a prefix length, e.g. 22 gives "255.255.252.0"; null outside 0..32. */
    public static String getIPv4LocalNetMask(short prefixLength) {
        if (prefixLength < 0 || prefixLength > 32) {
            return null;
        }
        int mask = (prefixLength == 0) ? 0 : -1 << (32 - prefixLength);
        return String.format(Locale.US, "%d.%d.%d.%d",
                mask >>> 24, (mask >> 16) & 0xFF, (mask >> 8) & 0xFF, mask & 0xFF);
    }

    /** "512 B", "1.5 KB", "2.0 MB", "1.1 GB" (units of 1024). */
    public static String makeSizeString(long size) {
        return sizeString(size, "%.1f %s");
    }

    /** As makeSizeString with two decimals, e.g. "1.50 MB". */
    public static String makeSizeStringPremium(long size) {
        return sizeString(size, "%.2f %s");
    }

    private static String sizeString(long size, String format) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), format, value, units[unit]);
    }

    /** Done and total sizes, e.g. "1.5 MB / 3.0 MB". */
    public static String getTransferringStatus(double totalSize, double doneSize) {
        return makeSizeString((long) doneSize) + " / " + makeSizeString((long) totalSize);
    }

    /** Size bucket for analytics. */
    public static String getFileByteRange(long size) {
        final long MB = 1024 * 1024;
        if (size < MB) return "< 1MB";
        if (size < 10 * MB) return "1MB - 10MB";
        if (size < 100 * MB) return "10MB - 100MB";
        if (size < 1024 * MB) return "100MB - 1GB";
        return ">= 1GB";
    }

    /** Duration bucket in seconds for analytics. */
    public static String getTransferringTimeRange(long seconds) {
        if (seconds < 10) return "< 10s";
        if (seconds < 30) return "10s - 30s";
        if (seconds < 60) return "30s - 60s";
        if (seconds < 300) return "1min - 5min";
        return ">= 5min";
    }

    /** Today as "yyyy/MM/dd", the date part of the text transfer time stamps. */
    public static String getDate() {
        return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date());
    }

    public static boolean isSender(CCFManagerServiceState state) {
        return state != null && state.name().startsWith("SERVICE_SENDER_");
    }

    public static boolean isReceiver(CCFManagerServiceState state) {
        return state != null && state.name().startsWith("SERVICE_RECEIVER_");
    }

    /**
     * Opens a received or sent item: a folder in CustomFileBrowser, anything else with the app
     * that views its MIME type. uriString is a URI ("file://", "content://") or a plain path.
     */
    public static void openFile(Context context, ConstantValue.ContentType slType, String uriString, String mimeType) {
        Uri uri = Uri.parse(uriString);
        if (uri.getScheme() == null) {
            uri = Uri.fromFile(new File(uriString));
        }
        Intent intent;
        if (ConstantValue.ContentType.TYPE_FOLDER == slType || FOLDER_MIME.equals(mimeType)) {
            intent = new Intent(context, CustomFileBrowser.class);
            intent.putExtra("path", uri.getPath());
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.file_not_supported, Toast.LENGTH_LONG).show();
        }
    }

    /** Lets the media store index a received file. */
    public static void scanFile(Context context, String uriString) {
        Uri uri = Uri.parse(uriString);
        String path = (uri.getScheme() == null) ? uriString : uri.getPath();
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /** Writes text into "<name>.<extension>" in the cache dir; the file's URI, or null on error. */
    public static Uri writeIntoFile(Context context, String content, String name, String extension) {
        String fileName = ((name == null) ? "text" : name.replaceAll("[\\\\/:*?\"<>|]", "_")) + "." + extension;
        File file = new File(context.getCacheDir(), fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        } catch (IOException e) {
            Log.e("Utils", "writeIntoFile: " + e);
            return null;
        }
        return Uri.fromFile(file);
    }

    /** Text type: 0 nothing, 16 phone number, 32 URL, 48 other text. */
    public static int getAlignedTextType(TextTransferItem item) {
        return (item == null) ? 0 : getAlignedTextType(item.text);
    }

    public static int getAlignedTextType(String text) {
        if (text == null || text.trim().isEmpty()) {
            return 0;
        }
        String t = text.trim();
        if (Patterns.PHONE.matcher(t).matches()) {
            return 16;
        }
        if (Patterns.WEB_URL.matcher(t).matches()) {
            return 32;
        }
        return 48;
    }

    /** A shared title that the text already contains is dropped. */
    public static void checkRepeatedTitle(TextTransferItem item) {
        if (item.title != null && item.text != null && item.text.contains(item.title)) {
            item.title = "";
        }
    }

    /** Every registered device except this one can receive. */
    public static boolean checkAvailableDevice(String myDeviceUUID, Registration device) {
        return device != null && device.deviceUniqueId != null && !device.deviceUniqueId.equals(myDeviceUUID);
    }

    /** Hidden debug trigger: no phrase turns it on. */
    public static boolean isDebugKeyText(Context context, String text) {
        return false;
    }

    public static boolean isDebugKeyText(Context context, String text, String tags) {
        return false;
    }

    public static String charSequenceToString(CharSequence cs) {
        return (cs == null) ? null : cs.toString();
    }

    /** The number of the contact with this display name, or the text itself (already a number). */
    public static String getPhoneNumber(Context context, String nameOrNumber) {
        Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ?", new String[]{nameOrNumber}, null);
        if (c == null) {
            return nameOrNumber;
        }
        try {
            return c.moveToFirst() ? c.getString(0) : nameOrNumber;
        } finally {
            c.close();
        }
    }

    /** Album art URI of a local audio file, or null. */
    public static String getLocalAudioUri(String uriString, Context context) {
        Cursor c = queryMedia(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, uriString, MediaStore.Audio.Media.ALBUM_ID);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? "content://media/external/audio/albumart/" + c.getLong(0) : null;
        } finally {
            c.close();
        }
    }

    /** Media store URI of a local video (the image loader makes its thumbnail), or null. */
    public static String getLocalVideoUri(String uriString, Context context) {
        Cursor c = queryMedia(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, uriString, MediaStore.Video.Media._ID);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, c.getLong(0)).toString() : null;
        } finally {
            c.close();
        }
    }

    private static Cursor queryMedia(Context context, Uri table, String uriString, String column) {
        Uri uri = Uri.parse(uriString);
        try {
            if ("content".equals(uri.getScheme())) {
                return context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            }
            String path = (uri.getScheme() == null) ? uriString : uri.getPath();
            return context.getContentResolver().query(table, new String[]{column},
                    MediaStore.MediaColumns.DATA + " = ?", new String[]{path}, null);
        } catch (RuntimeException e) {
            Log.w("Utils", "queryMedia: " + e);
            return null;
        }
    }

    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return (resId > 0) ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    public static int getActionBarHeight(Context context) {
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    public static int dpToPixel(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Screen width (or height) in pixels. */
    public static int getScreenSize(Context context, boolean width) {
        return width ? context.getResources().getDisplayMetrics().widthPixels
                : context.getResources().getDisplayMetrics().heightPixels;
    }

    /** The bitmap cut to the largest centred circle. */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - side) / 2;
        int top = (bitmap.getHeight() - side) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side), new Rect(0, 0, side, side), paint);
        return output;
    }

    public static Drawable getCircleDrawable(Context context, int resId) {
        Drawable d = context.getResources().getDrawable(resId);
        // A shape without a size has no intrinsic size: it is drawn at 48dp.
        int w = (d.getIntrinsicWidth() > 0) ? d.getIntrinsicWidth() : dpToPixel(48, context);
        int h = (d.getIntrinsicHeight() > 0) ? d.getIntrinsicHeight() : dpToPixel(48, context);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, w, h);
        d.draw(new Canvas(bitmap));
        return new BitmapDrawable(context.getResources(), getCircleBitmap(bitmap));
    }

    /** Saves the bitmap as PNG under the app's private "imageDir"; returns that folder's path. */
    public static String saveToInternalSorage(Bitmap bitmap, Context context, String fileName) {
        File dir = context.getDir("imageDir", Context.MODE_PRIVATE);
        try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e("Utils", "saveToInternalSorage: " + e);
        }
        return dir.getAbsolutePath();
    }

    /** The bitmap saved by saveToInternalSorage, or null. */
    public static Bitmap loadImageFromStorage(String path, String fileName) {
        try (FileInputStream in = new FileInputStream(new File(path, fileName))) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean hasActiveInternetConnection(Context context) {
        return isNetworkConnected(context);
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    public static boolean checkDeviceTelephony(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /** Whether this device can be a Wi-Fi hotspot (it names tetherable Wi-Fi interfaces). */
    public static boolean checkDeviceTethering(Context context) {
        try {
            // What ConnectivityManager.getTetherableWifiRegexs reports: the framework's configuration.
            Resources system = Resources.getSystem();
            int id = system.getIdentifier("config_tether_wifi_regexs", "array", "android");
            return id != 0 && system.getStringArray(id).length > 0;
        } catch (Throwable e) {
            return false;
        }
    }

    /** A device sold for mainland China (no Google services). */
    public static boolean isCNSKU() {
        return ReflectionApis.getSystemProperty("ro.product.locale").toUpperCase(Locale.US).endsWith("CN");
    }

    public static void showGooglePlayPage(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(intent);
        }
    }
}
