/*
 * Decides whether the app may save into a folder on removable storage and records the chosen save
 * location in the "ZenLinkPrefsFile" preferences. For a target path, checkPermissionIsObtained
 * looks through the persisted tree-Uri grants for one whose root name matches the path's third
 * segment, then descends the remaining segments to find the folder. isNeedToShowSafDialog uses
 * that result either to ask for a grant or to store the location through the Uri overload of
 * updateSaveLocation. Both updateSaveLocation overloads write save.location,
 * save.location.visiblepath and preferSDCard, and checkStoragePermission reads them back, using
 * preferSDCard to choose between a Storage Access Framework check and a plain File check.
 */
package com.teltario.zenlink.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.zenlink.saf.DocumentFile;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SafOperationUtility {
	/**
	 * Set on the first getInstance call and reused afterwards, so the Context from that first call
	 * is the one every later caller gets.
	 */
	public static SafOperationUtility mSafInstance = null;
	/**
	 * Each directory comes from its environment variable when that is set, otherwise from the
	 * given default path; see getDirectory.
	 */
	public static final File EPAD_INTERNAL_STORAGE_DIRECTORY = getDirectory("EPAD_INTERNAL_STORAGE", Environment
			.getExternalStorageDirectory().getPath());
	public static final File EPAD_EXTERNAL_STORAGE_DIRECTORY_NO_REMOVABLE = getDirectory("EPAD_EXTERNAL_STORAGE",
			"/storage");
	/**
	 * Evaluated once, when the class is loaded.
	 */
	public static final boolean SUPPORT_REMOVABLE = new File("/Removable").exists();
	public static final File EPAD_EXTERNAL_STORAGE_DIRECTORY = getDirectory("EPAD_EXTERNAL_STORAGE", "/Removable");
	private static boolean SearchOk = false;

	private Context mContext = null;
	private int Call_Action = -1;

	public SafOperationUtility(Context context) {
		mContext = context;
	}

	public static SafOperationUtility getInstance(Context context) {
		if (mSafInstance == null)
			mSafInstance = new SafOperationUtility(context);

		return mSafInstance;
	}

	/**
	 * Returns true only when the brand property contains "asus" in any case, an installed
	 * com.teltario.zenlink package is a system app, and WRITE_MEDIA_STORAGE is granted. If getprop
	 * fails, the brand check stays false.
	 */
	public boolean isAsusPhone() {
		boolean asus = false;

		try {
			// The whole getprop output is read, trailing newline included; the contains check
			// below tolerates that.
			Process process = Runtime.getRuntime().exec("getprop ro.product.brand");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			char[] buffer = new char[4096];
			StringBuilder output = new StringBuilder();
			int read;
			while ((read = bufferedReader.read(buffer)) > 0) {
				output.append(buffer, 0, read);
			}
			bufferedReader.close();

			String brand = output.toString();

			if (!TextUtils.isEmpty(brand) && brand.toLowerCase().contains("asus")) {
				asus = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		List<ApplicationInfo> applicationInfo = mContext.getPackageManager().getInstalledApplications(
				PackageManager.GET_META_DATA);

		// When the package is found and is not a system app, the brand result is cleared; when it
		// is not installed at all, the brand result stands.
		for (ApplicationInfo appInfo : applicationInfo) {
			if (appInfo.packageName.compareToIgnoreCase("com.teltario.zenlink") == 0) {
				if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
					asus = false;
				}
				break;
			}
		}

		// The permission check runs only when both earlier checks passed.
		if (asus == true)
			asus = checkWriteMediaStoragePermission();

		return asus;
	}

	public boolean isNeedToShowSafDialog(String targetPath) {

		Uri targetPathUri = null;

		boolean needToShowSafDialog = false;

		// For "/storage/ABCD-1234/Pictures", getRootPathFromFullPath returns "ABCD-1234", the name
		// compared against each grant's root.
		targetPathUri = checkPermissionIsObtained(targetPath, getRootPathFromFullPath(targetPath));

		if (targetPathUri == null) {
			needToShowSafDialog = true;
			Log.d("SAF", "==isNeedToShowSafDialog=true");
		} else {
			// A grant exists, so the location is stored after a write test; the returned flag
			// stays false whatever the test gives.
			updateSaveLocation(targetPath, targetPathUri);
		}

		return needToShowSafDialog;
	}

	/*
	 * Check if the folder and write permission are obtained then update save
	 * location
	 */
	public boolean updateSaveLocation(String targetPath) {

		boolean updateFolderSuccess = false;
		File rootFolder = new File(targetPath);

		// Only an existing, writable directory is stored, as a plain path in both keys with
		// preferSDCard false, so checkStoragePermission takes its File branch.
		if (rootFolder != null && rootFolder.exists() && rootFolder.canWrite() && rootFolder.isDirectory()) {
			SharedPreferences settings = mContext.getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = settings.edit();

			editor.putString("save.location", targetPath);
			editor.putString("save.location.visiblepath", targetPath);
			editor.putBoolean("preferSDCard", false);
			// commit writes synchronously, so a checkStoragePermission call right after sees the
			// new values.
			editor.commit();

			updateFolderSuccess = true;
		}

		return updateFolderSuccess;
	}

	/*
	 * Check if a file can be created in the granted folder then update save
	 * location
	 */
	public boolean updateSaveLocation(String locationPath, Uri locationUri) {

		boolean updateFolderSuccess = true;
		DocumentFile targetFolder = DocumentFile.fromSingleUri(mContext, locationUri);

		if (targetFolder != null && targetFolder.isDirectory()) {
			// Create and delete a temporary file to verify write access
			DocumentFile testFile = targetFolder.createFile("*/*", "shareLinkTempTestFile");

			if (testFile != null && testFile.exists()) {
				// Removing the probe file leaves nothing behind in the user's folder.
				testFile.delete();

				SharedPreferences settings = mContext.getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);

				SharedPreferences.Editor editor = settings.edit();

				// The Uri string is stored for access and the path only for display; preferSDCard
				// true makes checkStoragePermission parse save.location back into a Uri.
				editor.putString("save.location", locationUri.toString());
				editor.putString("save.location.visiblepath", locationPath);
				editor.putBoolean("preferSDCard", true);
				editor.commit();
			} else {
				Log.e("SAF", "updateSaveLocation: testFile null or not exist.");
				updateFolderSuccess = false;
			}
		} else {
			Log.e("SAF", "updateSaveLocation: rootFolder null or not directory.");
			updateFolderSuccess = false;
		}

		return updateFolderSuccess;
	}

	//
	// Build.VERSION_CODES.KITKAT = 19
	// Build.VERSION_CODES.LOLLIPOP = 21
	//
	public boolean isNeedToWriteSdToAppFolder(String targetPath) {
		// Only kitkat, and target folder under sd card
		boolean needToShow = false;

		// True only on API 19 and 20, for a path under a non-emulated writable mount, on a device
		// where isAsusPhone is false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && isPathStartsWithExternalStorageDiretory(targetPath)
				&& !isAsusPhone())
			needToShow = true;

		return needToShow;
	}

	public boolean isPathStartsWithExternalStorageDiretory(String targetPath) {
		boolean startsWithExternalStorage = false;

		String path[] = getReadablePath();

		for (String checkPath : path) {
			// Emulated mounts are skipped so internal shared storage never counts; the match is by
			// prefix, e.g. mount "/storage/ABCD-1234" matches "/storage/ABCD-1234/Music".
			if (!checkPath.startsWith("/storage/emulated")
					&& targetPath.startsWith(checkPath)) {
				startsWithExternalStorage = true;
				break;
			}
		}
		return startsWithExternalStorage;
	}

	private static File getDirectory(String variableName, String defaultPath) {
		String path = System.getenv(variableName);
		return path == null ? new File(defaultPath) : new File(path);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public Uri checkPermissionIsObtained(String targetPath, String rootPath) {
		Log.d("SAF", "checkPermissionIsObtained, rootPath = " + rootPath);
		DocumentFile targetFolder = null;
		DocumentFile rootDir;

		// A null root means no grant can match, so the answer is null at once.
		if (rootPath == null)
			return null;

		File rootDirFile = new File(rootPath);

		String rootFileName = rootDirFile.getName();
		List<UriPermission> permissionList = mContext.getContentResolver().getPersistedUriPermissions();

		if (permissionList != null && permissionList.size() > 0) {
			// Grants are checked in list order, and only the first whose root name matches is
			// used.
			for (UriPermission p : permissionList) {
				try {
					rootDir = DocumentFile.fromTreeUri(mContext, p.getUri());
					String name = rootDir.getName();

					Log.d("SAF", "checkPermissionIsObtained, rootDir name = " + name + ", rootFileName = "
							+ rootFileName);
					if (rootDir.getName() != null && rootDir.getName().equals(rootFileName)) {
						Uri mSDcardUri = p.getUri();
						targetFolder = DocumentFile.fromTreeUri(mContext, mSDcardUri);

						if (targetFolder == null || !targetFolder.exists()) {
							return null;
						}

						// Splitting "/storage/ABCD-1234/Pictures/Zen" gives "", "storage",
						// "ABCD-1234", "Pictures", "Zen", so the loop starts at index 3 and calls
						// findFile("Pictures") then findFile("Zen").
						String[] splitPath = targetPath.split("/");

						for (int i = 3; i < splitPath.length; i++) {
							targetFolder = targetFolder.findFile(splitPath[i]);
							// Any missing segment makes the whole lookup null rather than
							// returning a partial folder.
							if (targetFolder == null || !targetFolder.exists()) {
								return null;
							}
						}
						break;
					}
				} catch (IllegalArgumentException e) {
					// A grant that raises IllegalArgumentException is skipped and the loop goes on
					// to the next one.
					Log.d("SAF", "====e====" + e);
				}
			}
		} else {
			Log.d("SAF", "====no permission====");
		}

		// No matching grant leaves targetFolder null; a match with no deeper segments returns the
		// granted tree's own Uri.
		return targetFolder == null ? null : targetFolder.getUri();
	}

	public String getRootPathFromFullPath(String fullpath) {
		// A path with fewer than three segments has no index 2 and throws
		// ArrayIndexOutOfBoundsException.
		String[] checkRootPathArray = fullpath.split("/");
		String rootPath = checkRootPathArray[2]; // /storage/sdcardx

		Log.d("SAF", "getRootPathFromFullPath rootPath==" + rootPath + ", fullpath = " + fullpath);

		return rootPath;
	}
	
	
	/**
	 * Holds the descriptor behind the last stream handed out; it must stay open while that stream
	 * is written.
	 */
	private ParcelFileDescriptor pdf = null;

	public FileOutputStream getDocFileOutputStream(DocumentFile file) {
		FileOutputStream outputStream = null;
		try {
			// Closing the previous descriptor ends the stream from the previous call, so only one
			// stream from this instance is usable at a time.
			if(pdf != null) {
				pdf.close();
				pdf = null;
			}

			pdf = mContext.getContentResolver().openFileDescriptor(file.getUri(), "w");
			outputStream = new FileOutputStream(pdf.getFileDescriptor());

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null when opening fails for any reason; callers must check before writing.
		return outputStream;
	}

	public static boolean isFirstSDPermission(Context context) {
		SharedPreferences fileInfo = context.getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
		// Reads true until saveFirstSDPermission writes false; the tutorial screen does that when
		// its skip text is tapped.
		return fileInfo.getBoolean("com.teltario.zenlink.first.sd.permission", true);
	}

	public static void saveFirstSDPermission(Context context) {
		SharedPreferences fileInfo = context.getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = fileInfo.edit();

		editor.putBoolean("com.teltario.zenlink.first.sd.permission", false);
		editor.commit();
	}

	/**
	 * Read proc/mounts to get writable and readable path
	 */
	private String[] getReadablePath() {
		ArrayList<String> paths = new ArrayList<String>();

		try {
			FileInputStream fs = new FileInputStream("/proc/mounts");
			DataInputStream in = new DataInputStream(fs);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));

			String strLine;
			StringBuilder sb = new StringBuilder();

			while ((strLine = br.readLine()) != null) {
				sb.append(strLine);
				// A mounts line reads "device mountpoint fstype ...", so strs[0] is the device and
				// strs[1] the mount point.
				String[] strs = strLine.split(" ");
				if (strs.length > 2) {

					// Entries whose device is tmpfs are left out; any other mount point is kept
					// only if it is both readable and writable.
					if (strs[0].compareToIgnoreCase("tmpfs") != 0) {
						File path = new File(strs[1]);

						if (path.canRead() && path.canWrite())
							paths.add(strs[1]);

					}
				}
			}

			in.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		// If /proc/mounts cannot be read, whatever was collected so far is returned, possibly an
		// empty array.
		return paths.toArray(new String[paths.size()]);
	}

	/**
	 * Special permission is only obtained if the permission
	 * android.permission.WRITE_MEDIA_STORAGE is granted.
	 */
	private boolean checkWriteMediaStoragePermission() {
		boolean hasSpecialPermission = false;

		int permission = mContext.checkCallingOrSelfPermission("android.permission.WRITE_MEDIA_STORAGE");
		if (permission == PackageManager.PERMISSION_GRANTED) {
			hasSpecialPermission = true;
		}

		return hasSpecialPermission;
	}

	public boolean checkStoragePermission() {
		boolean isStoragePermissionOK = false;
		SharedPreferences settings = mContext.getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);

		boolean preferSD = settings.getBoolean("preferSDCard", false);

		// The defaults apply when nothing has been saved; preferSDCard false then selects the File
		// branch on "/storage/emulated/0".
		String preferSDCardUri = settings.getString("save.location", "/storage/emulated/0");

		String preferSDCardPath = settings.getString("save.location.visiblepath", "/storage/emulated/0/");

		if (preferSD) {
			boolean isRootUriAvailable;
			// The grant is re-verified through the visible path before the stored Uri itself is
			// tested for read and write access.
			isRootUriAvailable = (checkPermissionIsObtained(preferSDCardPath,
					getRootPathFromFullPath(preferSDCardPath)) != null) ? true : false;

			if (isRootUriAvailable) {
				DocumentFile rootFile = DocumentFile.fromTreeUri(mContext, Uri.parse(preferSDCardUri));
				if (rootFile.canRead() && rootFile.canWrite())
					isStoragePermissionOK = true;
			}
		} else {
			// In this branch save.location holds a plain path written by the String overload of
			// updateSaveLocation.
			File rootFolder = new File(preferSDCardUri);

			Log.d("GlobalVariable", rootFolder.exists() + " " + rootFolder.canWrite() + " " + rootFolder.isDirectory());

			if (rootFolder != null && rootFolder.exists() && rootFolder.canWrite() && rootFolder.isDirectory()) {
				isStoragePermissionOK = true;
			}
		}

		return isStoragePermissionOK;
	}
}
