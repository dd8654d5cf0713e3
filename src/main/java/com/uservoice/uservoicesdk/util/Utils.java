package com.uservoice.uservoicesdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import java.util.Locale;

public class Utils {

    public static boolean isRunningOnUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The IETF tag of the app's current locale, e.g. "en-US" or "zh-Hant-TW".
     */
    public static String getCurrentLanguageTag(Context context) {
        return context.getResources().getConfiguration().locale.toLanguageTag();
    }

    /**
     * True when red, green and blue are all above 0xE0, where white text or a white bar would not
     * stand out.
     */
    public static boolean isSimilarToWhite(int color) {
        return Color.red(color) > 0xE0 && Color.green(color) > 0xE0 && Color.blue(color) > 0xE0;
    }

    /**
     * KitKat only: lets the window draw under the status bar, which the activity's "background"
     * view then colours. Lollipop on colours the status bar from the theme.
     */
    public static void setupWindowTranslucentStatus(Activity activity) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * The plural for count, with count put into it (e.g. "3 comments").
     */
    public static String getQuantityString(View view, int id, int count) {
        return view.getResources().getQuantityString(id, count, count);
    }

    /**
     * A device for the Chinese market, where Wi-Fi is called WLAN.
     */
    public static boolean isCNSku() {
        return "CN".equals(Locale.getDefault().getCountry());
    }

    public static void launchPermissionSetting(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /**
     * The file path behind a picked file: a file: URI's own path, or a content: URI's data column.
     * Null when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }
}
