package com.uservoice.uservoicesdk.cache;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.jakewharton.disklrucache.DiskLruCache;
import com.uservoice.uservoicesdk.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class handles local cache management.
 * This class provides static functions, callers can call this directly without instantiating.
 * Basically, this class uses Disk LRU cache to operate cache.
 */
public class EKMCacheManager {

	private static final String TAG = EKMCacheManager.class.getSimpleName();

	/**
	 * A fixed thread pool, only handles cache operation!
	 */
	private static ExecutorService mFixedThreadPool = Executors.newFixedThreadPool(10); 

	/**
	 * Shared disk LRU cache instance, opened once and reused.
	 */
	private static DiskLruCache sDiskLruCache;

	/**
	 * Save cache asynchronously on the cache thread pool!
	 */
	public static void saveCache(final Context context, final String key, final String value) {

		// A null key or value is ignored and nothing is written.
		if(key == null || value == null) {

			LogUtils.v(TAG, "saveCache abort!");

			return;
		}

		// The cache is opened on the caller's thread; only the write itself runs on the pool.
		final DiskLruCache diskLruCache = getAvailableDiskLruCache(context);
		if(diskLruCache == null) {
			LogUtils.w(TAG, "Invalid disk LRU cache instance!");

			return;
		}

		try {

			mFixedThreadPool.execute(new Runnable() {

				@Override
				public void run() {
					try {
						// Write data to cache!
						final String diskCacheKey = hashKeyForDisk(key);
						// edit() returns null while another edit of the same entry is open, and
						// this write is then skipped.
						final DiskLruCache.Editor editor = diskLruCache.edit(diskCacheKey);

						if (editor != null) {
							// Index 0 is the only value slot, because the cache is opened with one
							// value per entry.
							ObjectOutputStream ous = new ObjectOutputStream(editor.newOutputStream(0));
							ous.writeObject(value);
							ous.close();
							editor.commit();
						}

						// Flush cache!
						diskLruCache.flush();

					} catch (IOException e) {
						LogUtils.w(TAG, "Unable to write data to cache!", e);
					}
				}
			});

		} catch(Exception e) {
			// Catches a task the pool rejects; that save is then lost.
			e.printStackTrace();
		}
	}

	/**
	 * Get cache! 
	 */
	public static String get(Context context, String key) {

		// Get disk LRU cache instance!
		DiskLruCache diskLruCache = getAvailableDiskLruCache(context);

		if(diskLruCache == null) {
			LogUtils.w(TAG, "Invalid disk LRU cache instance!");

			return null;
		}

		try {

			// Compute hashed key!
			String diskCacheKey = hashKeyForDisk(key);

			// Get snapshot from cache!
			DiskLruCache.Snapshot input = diskLruCache.get(diskCacheKey);

			// A null snapshot is a miss, and the method returns null just as it does on a read
			// error.
			if(input != null) {

				try {
					// Get value object!
					ObjectInputStream ois = new ObjectInputStream(input.getInputStream(0));
					return (String)ois.readObject();
				} finally {
					input.close();
				}
			}

		} catch (IOException e) {
			LogUtils.w(TAG, "Unable to get data from cache!", e);
		} catch (ClassNotFoundException e) {
			LogUtils.w(TAG, "Unable to get data from cache!", e);
		}

		return null;
	}

	/**
	 * Get an available disk lru cache instance, it will return null if both external and internal cache are unavailable!
	 */
	private static synchronized DiskLruCache getAvailableDiskLruCache(Context context) {

		if (sDiskLruCache != null && !sDiskLruCache.isClosed()) {
			return sDiskLruCache;
		}

		DiskLruCache diskLruCache = null;

		// Get app version!
		int appVersion = getAppVersion(context);

		// External storage is tried when it is mounted or built in (not removable); otherwise only
		// internal storage is tried.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {

			// Try to use external storage first!
			LogUtils.v(TAG, "Open LRU cache from external storage...");

			try {
				// Create cache directory recursively, if needed!
				String cacheStoragePath = context.getExternalCacheDir().getPath();
				File diskCacheDir = new File(cacheStoragePath + File.separator + "articles");
				if(!diskCacheDir.exists()) {
					diskCacheDir.mkdirs();
				}

				// DiskLruCache setting!
				// Total 10MB, each element stores one file!
				diskLruCache = DiskLruCache.open(diskCacheDir, appVersion, 1, 10 * 1024 * 1024);

			} catch (IOException e) {

				LogUtils.w(TAG, "Open disk LRU cache failed!", e);

				diskLruCache = null;

			} catch (Exception e) {

				LogUtils.w(TAG, "Something goes wrong!", e);

				diskLruCache = null;
			}
		}

		if(diskLruCache == null) {
			// If external storage is unavailable, try internal storage as disk lru cache!
			LogUtils.v(TAG, "Open LRU cache from internal storage...");

			try {
				// Create cache directory recursively, if needed!
				String cacheStoragePath = context.getCacheDir().getPath();
				File diskCacheDir = new File(cacheStoragePath + File.separator + "articles");
				if(!diskCacheDir.exists()) {
					diskCacheDir.mkdirs();
				}

				// DiskLruCache setting!
				// Total 10MB, each element stores one file!
				diskLruCache = DiskLruCache.open(diskCacheDir, appVersion, 1, 10 * 1024 * 1024);

			} catch (IOException e) {

				LogUtils.w(TAG, "Open disk LRU cache failed!", e);

				diskLruCache = null;

			} catch (Exception e) {

				LogUtils.w(TAG, "Something goes wrong!", e);

				diskLruCache = null;
			}
		}

		sDiskLruCache = diskLruCache;

		return diskLruCache;
	} 

	/**
	 * Get app version code!
	 */
	private static int getAppVersion(Context context) {

		// Falls back to 1 when the app's own package can't be found.
		int versionCode = 1;

		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			versionCode = 1;
			e.printStackTrace();
		}

		return versionCode;
	} 

	/**
	 * Get hashed key, MD5 algorithm!
	 */
	private static String hashKeyForDisk(String key) {

		String cacheKey;
		try {
			// Keys become 32 hex characters, usable as file names whatever characters the URL
			// holds.
			final MessageDigest mDigest = MessageDigest.getInstance("MD5");
			mDigest.update(key.getBytes());
			cacheKey = bytesToHexString(mDigest.digest());
		} catch (NoSuchAlgorithmException e) {
			// The fallback key is the decimal hashCode, which may start with a minus sign.
			cacheKey = String.valueOf(key.hashCode());
		}
		return cacheKey;
	}

	/**
	 * For MD5 algorithm!
	 */
	private static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// Masking treats the byte as unsigned: byte -1 gives "ff" rather than "ffffffff".
			String hex = Integer.toHexString(0xFF & bytes[i]);
			// Single-digit values are zero-padded, e.g. 0x0a becomes "0a", keeping two characters
			// per byte.
			if (hex.length() == 1) {
				sb.append('0');
			}
			sb.append(hex);
		}
		return sb.toString();
	}
}
