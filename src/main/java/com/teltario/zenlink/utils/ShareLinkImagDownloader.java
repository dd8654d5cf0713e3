package com.teltario.zenlink.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.List;

/**
 * Universal Image Loader downloader that refuses URLs already recorded as failed. For other URI
 * schemes it returns the icon of an app that handles a MIME type.
 */
public class ShareLinkImagDownloader extends BaseImageDownloader {
	/**
	 * Failed url list
	 */
	public static HashSet<String> failedSet = new HashSet<String>();

	/**
	 * If the url have been failed to cached
	 * 
	 * @param aUrl
	 *            Url of the image
	 * @return true if the url is in the failed list
	 */
	public static boolean uriHasFailed(String aUrl) {
		boolean hasFailed;
		synchronized (failedSet) {
			hasFailed = failedSet.contains(aUrl) ? true : false;
		}
		return hasFailed;
	}

	/**
	 * Add failed url to collection
	 * 
	 * @param aUrl
	 *            Failed url
	 */
	public static void addFailedUri(String aUrl) {
		// synchronized keyword is utilized because the variable of failed set
		// can be accessed by multiple thread,
		// so we want it to be thread-safe by synchronized.
		// When multiple threads run into this method, only one thread can
		// execute on the protected area.
		synchronized (failedSet) {
			if (!failedSet.contains(aUrl)) {
				failedSet.add(new String(aUrl));
			}
		}
	}

	public ShareLinkImagDownloader(Context context) {
		super(context);
	}

	@Override
	public InputStream getStream(String imageUri, Object extra) throws IOException {
		// Returns a null stream for a known failure so the same URL is not fetched again.
		if (uriHasFailed(imageUri)) {
			return null;
		}

		return super.getStream(imageUri, extra);
	}

	@Override
	protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
		URI uri = null;
		try {
			uri = new URI(imageUri);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		if (uri == null) {
			return null;
		}

		// The URI authority is read as a MIME type.
		String mimeType = uri.getAuthority();
		InputStream stream;
		if (mimeType != null) {
			PackageManager pm = context.getPackageManager();
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			// An empty file URI plus the type makes resolution depend on the MIME type alone.
			intent.setDataAndType(Uri.fromParts("file", "", null), mimeType);
			List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, PackageManager.MATCH_DEFAULT_ONLY);
			// Activities take precedence, and receivers are used only when no activity matches.
			// The first match's icon is used.
			if (activities != null && activities.size() > 0) {
				ApplicationInfo applicationInfo = activities.get(0).activityInfo.applicationInfo;
				Resources resources = null;
				try {
					resources = pm.getResourcesForApplication(applicationInfo);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				// The stream is null when the app's resources cannot be loaded.
				stream = (resources == null ? null : resources.openRawResource(applicationInfo.icon));
			} else if (receivers != null && receivers.size() > 0) {
				ApplicationInfo applicationInfo = receivers.get(0).activityInfo.applicationInfo;
				Resources resources = null;
				try {
					resources = pm.getResourcesForApplication(applicationInfo);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				stream = (resources == null ? null : resources.openRawResource(applicationInfo.icon));
			} else {
				stream = null;
			}
		} else {
			stream = null;
		}
		return stream;
	}
}
