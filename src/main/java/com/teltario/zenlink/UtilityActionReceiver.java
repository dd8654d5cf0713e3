/*
 * Handles broadcast actions that dial a number, open a URL, open an SMS composer, offer a share
 * chooser or copy text to the clipboard, plus package-replaced and boot broadcasts. Each user
 * action starts an activity with FLAG_ACTIVITY_NEW_TASK, which is required when starting from a
 * non-activity context. The dial, browser, SMS and copy actions also cancel the text notification;
 * the share action leaves it showing.
 */
package com.teltario.zenlink;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.teltario.zenlink.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class UtilityActionReceiver extends BroadcastReceiver {
	/**
	 * Fetched again on every onReceive and not used outside it.
	 */
	private NotificationManager mNM;

	@Override
	public void onReceive(Context context, Intent intent) {
		mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String action = intent.getAction();
		switch(action) {
			case "com.teltario.zenlink.dialnumber":
				String phoneNumber = intent.getStringExtra("extra_phone_number");
				Intent dialIntent = new Intent(Intent.ACTION_DIAL);
				dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				dialIntent.setData(Uri.parse("tel:" + phoneNumber));
				context.startActivity(dialIntent);
				mNM.cancel(NotificationListener.TEXT_NOTIFICATION_ID);
				break;
				
			case "com.teltario.zenlink.openbrowser":
				String url = intent.getStringExtra("extra_url");
				// A missing URL becomes an empty string, so Uri.parse never receives null.
				url = (url == null) ? "" : url;
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(browserIntent);
				mNM.cancel(NotificationListener.TEXT_NOTIFICATION_ID);
				break;
				
			case "com.teltario.zenlink.opensms":
				String smsContent = intent.getStringExtra("extra_sms_content");
				boolean isAddress = intent.getBooleanExtra("extra_is_address", false);
				Log.w("UtilityActionReceiver", "sms isAddress? " + isAddress);
				Intent smsIntent = new Intent(Intent.ACTION_VIEW);
				
				smsIntent.setType("vnd.android-dir/mms-sms");  
				// The boolean decides whether the content fills the recipient ("address") or the
				// message text ("sms_body").
				smsIntent.putExtra(((isAddress) ? "address" : "sms_body"), smsContent);
				smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(smsIntent);
				mNM.cancel(NotificationListener.TEXT_NOTIFICATION_ID);
				break;
				
			case "com.teltario.zenlink.sharevia":
				PackageManager pm = context.getPackageManager();
				String shareContent = intent.getStringExtra("extra_text_content");
				// The content type is used only to decide whether the second excluded package is
				// filtered out below.
				int contentType = Utils.getAlignedTextType(shareContent);
				
				Intent intentTemp = new Intent(android.content.Intent.ACTION_SEND);
				intentTemp.putExtra(Intent.EXTRA_TEXT, shareContent);
				intentTemp.setType("text/plain");

				
				// Finds every activity that accepts a plain-text send. The loop then builds one
				// explicit intent per activity that passes the package filter.
				List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intentTemp, 0);

				List<Intent> targetedShareIntents = new ArrayList<Intent>();
				
				for (ResolveInfo info : resolveInfo) {
		            String packageName = info.activityInfo.packageName;

		            Intent tmpIntent = new Intent(android.content.Intent.ACTION_SEND);
		            tmpIntent.setType("text/plain");
		            tmpIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
		            tmpIntent.setPackage(packageName);
		            
		            // Skip this app, and Facebook unless the content is of type 32
		            if (packageName.equals("com.teltario.zenlink") || (contentType != 32 
		            		&& packageName.equals("com.facebook.katana"))) {
		            	continue;
		            }
		            // Setting both package and class sends each entry to exactly that activity.
		            tmpIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		            targetedShareIntents.add(tmpIntent);
		        } 
				
				// The explicit intents are offered as the chooser's initial intents, next to
				// whatever the action-less base intent matches.
				Intent dummyIntent = new Intent();
				dummyIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
				Intent chooserIntent = Intent.createChooser(dummyIntent, 
						context.getResources().getString(R.string.other_app_text));
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, 
						targetedShareIntents.toArray(new Parcelable[]{}));
				
				
				chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(chooserIntent);
				
				break;
				
			case "com.teltario.zenlink.copytoclipboard":
				String copyContent = intent.getStringExtra("extra_copy_content");
				ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				// The package name serves as the clip's label.
				ClipData clip = ClipData.newPlainText(context.getPackageName(), copyContent);
				clipboard.setPrimaryClip(clip);
				Toast.makeText(context, R.string.str_copied_to_clipboard, Toast.LENGTH_LONG).show();
				mNM.cancel(NotificationListener.TEXT_NOTIFICATION_ID);
				break;
			
			case Intent.ACTION_PACKAGE_REPLACED:
				Log.w("UtilityActionReceiver", "package replaced detected!");
				// Records the app update in a global flag for other code to read.
				GlobalVariable.setPackageReplaced(true);
				break;
				
			// Boot completion is accepted and does nothing.
			case Intent.ACTION_BOOT_COMPLETED:
				
				break;
		}
	}

}
