/*
 * Opens a link string by its scheme. "asussupport" links go to the installed support app or,
 * failing that, are decoded here into article, app-launch or action requests. "intent" links are
 * parsed into an Intent, and anything else goes to ACTION_VIEW. Any exception in handleUri is
 * logged rather than thrown.
 */
package com.uservoice.uservoicesdk.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.customization.Customization;

import java.util.List;

public class UriUtils {

    private static final String TAG = UriUtils.class.getSimpleName();

	public static void handleUri(Context context, String url) {
		try {
			Uri uri = Uri.parse(url);
			String scheme = uri.getScheme();
			if ("asussupport".equals(scheme)) {
				// Falls back to in-SDK handling when the app is not installed or no activity
				// accepted the view intent.
				if (!Customization.isAsusSupportInstalled(context) || !handleByAsusSupport(context, uri)) {
					handleBySDK(context, uri);
				}
			} else if ("intent".equals(scheme)) {
				Intent i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				// Adds the browsable category, clears the explicit component and selector, and
				// strips URI grant flags, so resolution is left to matching browsable activities
				// and no URI permissions are passed on.
				i.addCategory(Intent.CATEGORY_BROWSABLE);
				i.setComponent(null);
				i.setSelector(null);
				i.setFlags(i.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
						| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
						| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				context.startActivity(i);
			} else {
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(i);
			}
		} catch (Exception ex) {
            LogUtils.w(TAG, "handleUri() - failed: ", ex);
		}
	}

	/**
	 * Returns true once startActivity succeeds and false when no activity is found; other
	 * exceptions propagate to handleUri's catch.
	 */
	private static boolean handleByAsusSupport(Context context, Uri uri) {
		boolean result = false;
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			context.startActivity(i);
			result = true;
		} catch (ActivityNotFoundException ex) {
            LogUtils.w(TAG, "handleByAsusSupport() - failed: ", ex);
		}
		return result;
	}

	private static void handleBySDK(Context context, Uri uri) {
		String host = uri.getHost();
		List<String> segments = uri.getPathSegments();
		if ("article".equals(host)) {
			handleArticle(context, segments);
		} else if("launch".equals(host)){
			handleLaunch(context, segments);
        } else if("action".equals(host)){
            handleAction(context, segments);
        } else {
            LogUtils.w(TAG, "unknown uri: " + uri);
		}
	}

	private static void handleArticle(Context context, List<String> segments) {
		int segmentsSize = segments.size();
		if (segmentsSize == 0) {
            LogUtils.w(TAG, "there is no segment");
		} else {
			String backend = segments.get(0);
			if (segmentsSize > 1) {
				String articleId = segments.get(1);
				if ("zenui".equals(backend)) {
					UserVoice.launchArticle(context, UserVoice.BackendId.ZENUI, articleId);
				} else if ("zencare".equals(backend)) {
					UserVoice.launchArticle(context, UserVoice.BackendId.ZENCARE, articleId);
                } else if ("news".equals(backend)) {
					UserVoice.launchArticle(context, UserVoice.BackendId.ZENUI, articleId);
				} else if ("ekm".equals(backend)) {
                    UserVoice.launchArticle(context, UserVoice.BackendId.EKM, articleId);
				} else {
                    LogUtils.w(TAG, "unknown backend: " + backend);
				}
			} else {
                LogUtils.w(TAG, "there is no article id");
			}
		}
	}
	
	/**
	 * The first path segment is a package name whose launcher intent is started; an unknown
	 * package does nothing, and an empty segment list throws, which handleUri's catch absorbs.
	 */
	public static void handleLaunch(Context context, List<String> segments){
		String pkg = segments.get(0);
		PackageManager pm = context.getPackageManager();
		Intent intent = pm.getLaunchIntentForPackage(pkg);
		if(intent != null){
			context.startActivity(intent);
		}
	}

	public static void handleAction(Context context,
									List<String> segments) {
        // The first segment becomes an intent action with no data; a missing activity is logged
        // here.
        String action = segments.get(0);
        Intent intent = new Intent(action);
        try {
            Log.d(TAG, "startActivity(new Intent(" + action + "))");
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "handleAction() - activity not found");
        }
	}
}
