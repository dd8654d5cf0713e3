/*
 * Sends the user to a package's Play Store page to rate it, and shows the rating dialog that leads
 * there. showEncourageUsDialog builds a RecommandDialogFragment whose buttons call encourageus.
 * encourageus first sends an optional analytics event, then tries the pinned Play Store activity,
 * and if that is missing falls back to a web link or a plain market link.
 */
package com.uservoice.uservoicesdk.encourageus;

import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.uservoice.uservoicesdk.ga.GAManager;
import com.uservoice.uservoicesdk.util.HudToastAnimation;

import java.util.List;

public class EncourageUsUtils {

	public static void showEncourageUsDialog(final Context context,
			FragmentManager fm, String pagkagename, boolean checkbox) {
		// The fragment manager's class name is the tag, so all dialogs shown through the same
		// manager type share one tag.
		String tag = fm.getClass().getName();
		// Shows the dialog with analytics off and the new layout; only checkbox visibility comes
		// from the caller.
		RecommandDialogFragment dialog = RecommandDialogFragment.newInstance(
				pagkagename, false, true, checkbox);
		dialog.show(fm, tag);

	}

	public static void encourageus(Context context, String packagename,
			boolean ga, boolean newStyle) {
		if (ga && GAManager.isGAEnable()) {
			String label = newStyle ? "label_style_new" : "label_style_original";
			Log.d("EncourageUsUtils", "send ga {rate_us_dialog, action_rate_us_now, " + label +"}");
			
			GAManager.sendGeneralGA(context, "UA-00000000-0", "rate_us_dialog", "action_rate_us_now", label);
		}
		boolean showToast = false;
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse("market://details?id="+packagename));
			// Pinning the class makes startActivity throw ActivityNotFoundException when that
			// store app is absent, which sends control to the fallbacks below.
			intent.setClassName("com.android.vending", "com.google.android.finsky.activities.MainActivity");
		
			context.startActivity(intent);
			showToast = true;
		} catch (ActivityNotFoundException e){
			Intent webStoreIntent = new Intent(Intent.ACTION_VIEW);
			webStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			webStoreIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id="+packagename));
			PackageManager pm = context.getPackageManager();
			List<ResolveInfo> webHandlers = pm.queryIntentActivities(webStoreIntent, 0);
			// With no handler for the https link, a market URI without a pinned class is tried; if
			// nothing resolves that either, the request is only logged.
			if (webHandlers.size()==0) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packagename));
				marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				List<ResolveInfo> marketHandlers = pm.queryIntentActivities(marketIntent, 0);
				if (marketHandlers.size()==0) {
					Log.d("EncourageUsUtils", "No activity can handle this intent:"+marketIntent.toString());
				} else {
					context.startActivity(marketIntent);
				}
			} else {
				context.startActivity(webStoreIntent);
			}
			
		}
		// showToast stays false on every fallback path, so the animation runs 1700 ms later only
		// after the pinned store launch.
		if(showToast) {
			new Handler().postDelayed(new HudToastAnimation(context), 1700);
		}
	}

}
