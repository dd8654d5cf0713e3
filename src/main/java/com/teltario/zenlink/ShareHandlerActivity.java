/*
 * Receives text or file shares, forwards a copy of the incoming intent to the matching screen,
 * then finishes itself. All routing happens in onResume. It first sets the app-wide sending mode
 * on the GlobalVariable application. Long text then goes through a confirmation dialog to
 * SendActivity, short text or data URIs go to TextShareActivity, and anything else goes straight
 * to SendActivity.
 */
package com.teltario.zenlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.teltario.zenlink.send.SendActivity;

import java.util.UUID;

public class ShareHandlerActivity extends Activity {
    /**
     * The open large-text dialog; a later onResume while it is still showing returns early instead
     * of stacking a second one.
     */
    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ShareHandlerActivity", "onCreate");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        String action = intent.getAction();
        // Only send actions are handled; any other action leaves the activity open without
        // forwarding anything.
        if (action.equals(Intent.ACTION_SEND)
                || action.equals(Intent.ACTION_SEND_MULTIPLE)) {
            ((GlobalVariable) getApplicationContext())
                    .setMode(GlobalVariable.MODE_ANDROID);
            ((GlobalVariable) getApplicationContext()).mSenderTurnOffHotspot = true;
            // Copy of the incoming intent, so its extras and data travel along when its target
            // class is replaced.
            final Intent i = new Intent(intent);
            String message = i.getStringExtra(Intent.EXTRA_TEXT);
            // Text over 3000 bytes in the default charset takes the dialog path; for example 2000
            // characters at 2 bytes each is 4000 bytes.
            if (message != null && message.getBytes().length > 3000) {
                if (mDialog != null && mDialog.isShowing()) {
                    return;
                }

                Spanned title = Html.fromHtml(getResources().getString(
                        R.string.title_text_file_share));
                Spanned context = Html.fromHtml(getResources().getString(
                        R.string.share_text_file_dialog));
                // Not cancelable, so the user must pick OK or Cancel, and both finish the
                // activity.
                AlertDialog dialog = new AlertDialog.Builder(
                        new ContextThemeWrapper(ShareHandlerActivity.this,
                                R.style.AlertDialogTheme))
                        .setTitle(title)
                        .setMessage(context)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        // OK sends the text as a direct share: SendActivity starts
                                        // in a new task, clearing activities above it, with a
                                        // fresh random uIntentid and shareDirectly set.
                                        i.setClassName(getPackageName(),
                                                SendActivity.class.getName());
                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        i.putExtra("uIntentid", UUID
                                                .randomUUID().toString());
                                        i.putExtra("shareDirectly", true);
                                        startActivity(i);
                                        // Clears the held intent once it has been handed on.
                                        ShareHandlerActivity.this
                                                .setIntent(null);
                                        dialog.dismiss();
                                        ShareHandlerActivity.this.finish();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                        ShareHandlerActivity.this.finish();
                                    }
                                }).create();
                dialog.show();
                mDialog = dialog;
            } else {
                // Text within the limit, or a share carrying a data URI, goes to TextShareActivity
                // with no added flags; only a share with neither gets the SendActivity flags and
                // extras.
                if (message != null || i.getDataString() != null) {
                    i.setClassName(getPackageName(),
                            TextShareActivity.class.getName());
                } else {
                    i.setClassName(getPackageName(),
                            SendActivity.class.getName());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("uIntentid", UUID.randomUUID().toString());
                    i.putExtra("shareDirectly", true);
                }
                startActivity(i);
                setIntent(null);
                ShareHandlerActivity.this.finish();
            }

        }
    }

    @Override
    protected void onPause() {
        Log.d("ShareHandlerActivity", "ShareHandlerActivity onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.d("ShareHandlerActivity", "ShareHandlerActivity onStop");
        super.onStop();
    }
}
