/*
 * Runtime permission helpers. checkPermissions asks the system for the missing permissions of a
 * group with request code 0, and the activity later passes the answer to
 * onRequestPermissionResult, which tells its Listener whether anything was refused and whether the
 * system will stop asking. Other methods check the write-settings permission and build dialogs or
 * intents that send the user to system settings or to PermissionCheckActivity. Below Android 6.0
 * every check reports granted, since permissions are granted at install there.
 */
package com.teltario.zenlink.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.teltario.zenlink.PermissionCheckActivity;
import com.teltario.zenlink.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    public static final String[] GENERAL_PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.GET_ACCOUNTS
    };

    public static final String[] LOCAL_FILE_TRANSFER_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    public static final String[] CAMERA_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA
    };

    public static final String[] NOTIFICATION_PERMISSIONS = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Implemented by the activity that handles the result; onRequestPermissionResult casts it to
     * Activity.
     */
    public interface Listener {

        void onPermissionDenied(boolean isNeverAsk);

    }

    /**
     * Precondition: context must be an Activity, since it is cast for the request. Returns true
     * when everything is already granted or on Android below 6.0. Otherwise it requests only the
     * missing permissions with request code 0 and returns false at once; the outcome arrives later
     * through the activity's result callback.
     */
    public static boolean checkPermissions(final Context context, String [] permissions) {
        //Display perission dialog for over Android 6.0
        boolean hasPermission = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d("PermissionUtils", "checkPermissions");
            List<String> permissionList = new ArrayList<String>();
            for(String permission: permissions) {
                if (context.checkSelfPermission(permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(permission);
                }
            }
            if (permissionList.size() > 0) {
                ActivityCompat.requestPermissions((Activity) context,
                        permissionList.toArray(new String[permissionList.size()]),
                        0);
                hasPermission = false;
            }
        }

        return hasPermission;
    }

    /**
     * Checks without requesting, stopping at the first permission not granted; an empty array
     * gives true.
     */
    public static boolean hasPermissions(final Context context, String [] permissions) {

        boolean hasPermission = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for(String permission: permissions) {
                if (context.checkSelfPermission(permission)
                        != PackageManager.PERMISSION_GRANTED) {
                            hasPermission = false;
                            break;
                }
            }
        }

        return hasPermission;
    }

    public static boolean hasWriteSettingsPermission(Context context) {
        // Below Android 6.0 there is no per-app write-settings switch, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(context.getApplicationContext())) {
                return false;
            }
        }
        return true;
    }

    @TargetApi(23)
    public static AlertDialog createWriteSettingsDialog(final Context context) {
        Spanned title = Html.fromHtml(context.getResources().getString(R.string
                .pref_title_change_setting_text));
        Spanned content = Html.fromHtml(context.getResources().getString(R.string
                .pref_summary_change_settings_text));
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context,
                R.style.SettingsDialogTheme))
                .setTitle(title)
                .setMessage(content)
                .setCancelable(false)
                .setPositiveButton(R.string.context_menu_setting, new
                        DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(Settings
                                .ACTION_MANAGE_WRITE_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .create();

        return dialog;
    }

    public static AlertDialog createPermissionSettingsDialog(Context context,
            int requestCode, final Runnable yes, final Runnable no) {
        Spanned title = Html.fromHtml(context.getResources().getString(R.string
                .permission_alert_title));
        Spanned content;
        // requestCode picks the message: 0 for storage, 1 for location, and any other value for
        // the generic text. Both Runnables must be non-null; they run from the positive and
        // negative buttons, and since the dialog is not cancelable, closing it by hand means
        // pressing one of them.
        switch (requestCode) {
            case 0: // storage
                content = Html.fromHtml(context.getResources().getString(R.string
                                .storage_permission_dialog_msg));
                break;
            case 1: // location
                content = Html.fromHtml(context.getResources().getString(R.string
                                .location_permission_dialog_msg));
                break;
            default:
                content = Html.fromHtml(context.getResources().getString(R.string
                                .permission_alert_content));
                break;
        }

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setCancelable(false)
                .setPositiveButton(R.string.context_menu_setting, new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                         yes.run();
                            }
                        })
                .setNegativeButton(R.string.dialog_button_Later, new DialogInterface
                        .OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        no.run();
                    }
                })
                .create();

        return dialog;
    }

    /* an empty grantResults array is treated as denied */
    public static void onRequestPermissionResult(int requestCode, String permissions[],
            int[] grantResults, Listener listener) {
        // Only request code 0, the one checkPermissions uses, is handled; other codes are ignored.
        // The listener must be an Activity.
        switch (requestCode) {
            case 0: {
                if (grantResults.length > 0) {
                    boolean isNeverAsk = false;
                    boolean deny = false;
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            deny = true;
                            // shouldShowRequestPermissionRationale returns false once the user has
                            // asked not to be asked again. isNeverAsk is overwritten for each
                            // denied entry, so the last denied permission in array order decides
                            // it. Example: if the first denied permission is past never-ask and
                            // the second still shows a rationale, isNeverAsk ends false.
                            if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) listener, permissions[i])) {
                                isNeverAsk = true;
                            } else {
                                isNeverAsk = false;
                            }
                        }
                    }

                    // When every entry is granted, the listener is not called.
                    if (deny) {
                        listener.onPermissionDenied(isNeverAsk);
                    }
                } else {
                    listener.onPermissionDenied(false);
                }
                break;
            }
        }
    }

    public static void startPermissionCheckActivity(Context context) {
        Intent i = new Intent(context, PermissionCheckActivity.class);
        // NEW_TASK lets this start from a non-activity context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public static void gotoSettings(Context context) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + context.getPackageName()));
        // Extras for the app details screen that name a permission_settings entry and a highlight
        // count of 3.
        i.putExtra(":settings:fragment_args_key", "permission_settings");
        i.putExtra(":settings:fragment_args_key_highlight_times", 3);
        context.startActivity(i);
    }
}
