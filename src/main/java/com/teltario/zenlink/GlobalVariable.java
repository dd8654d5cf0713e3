/*
 * Application-wide state and services for the app: one Application instance holds the transfer
 * mode, a shared item list, log-folder paths and a GoogleAnalyticsBase observer, and other screens
 * reach them by casting getApplicationContext(). onCreate must run first: it creates the observer
 * that the Flurry and observer-registration methods dereference, installs a crash handler that
 * restores Wi-Fi settings and relaunches the app, and loads the saved mode. initUserFeedback wires
 * UserVoice to a callback that dumps logcat into a zip on demand, while getLogFolderPath sets up
 * the same log folder lazily. Static flags record whether the main screen is in the foreground.
 */
package com.teltario.zenlink;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.teltario.zenlink.ccf.FileTransferService;
import com.teltario.zenlink.datastructure.MultipleTypeItem;
import com.teltario.zenlink.ga.GoogleAnalyticsBase;
import com.teltario.zenlink.utils.ThumbnailUtils;
import com.teltario.zenlink.utils.Utils;
import com.teltario.zenlink.utils.WifiConfigurationUtils;
import com.flurry.android.FlurryAgent;
import com.uservoice.uservoicesdk.NewConfigInterface;
import com.uservoice.uservoicesdk.UserVoice;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GlobalVariable extends Application {

    /**
     * Static, so one value is shared across the whole process; it stays false until
     * mainScreenResume runs.
     */
    private static boolean sIsMainScreenActive = false;
    private static boolean sIsPackageReplaced = false;

    /**
     * Created empty in onCreate and shared with any code that holds this Application.
     */
    public ArrayList<MultipleTypeItem> mMultipleTypeItemList;
    public boolean mSenderTurnOffHotspot;
    /**
     * Defaults to the device model string from Build.MODEL until other code assigns a name.
     */
    public String mUserName = Build.MODEL;
    public boolean bWasInBackground = false;
    public boolean bNeedRecordAvailableAction = false;
    public int availableAction = 0;
    public int availableActionWithTransferSuccess = 0;
    public boolean mNeedShowForceToLanMode = false;
    public static int numOfBindActivity = 0;
    /**
     * Raw value read from or written to preferences; read it through getMode, which maps values
     * above the valid range to MODE_ANDROID.
     */
    private int mMode;
    public GoogleAnalyticsBase mObserver;

    public String mLogFolderPath;
    public String mLogPath;
    public String mLogFileName;

    /**
     * Transfer mode codes; MODE_MAX is the highest valid value and serves as getMode's upper
     * bound.
     */
    public static int MODE_ANDROID = 0;
    public static int MODE_LAN = 1;
    public static int MODE_MAX = MODE_LAN;

    /**
     * Updates the in-memory mode and persists it under the same preference key that onCreate
     * reads, so the choice survives restarts; apply() writes asynchronously and reports no
     * failure.
     */
    public void setMode(int aMode) {
        mMode = aMode;
        SharedPreferences settings = getSharedPreferences("ZenLinkPrefsFile", MODE_PRIVATE);
        settings.edit().putInt("com.teltario.zenlink.transfermode", mMode).apply();
    }

    public int getMode() {
        // Values above MODE_MAX fall back to MODE_ANDROID: a stored 5 returns 0, while 1 returns
        // MODE_LAN unchanged. Negative values are not clamped and pass through.
        return mMode > MODE_MAX ? MODE_ANDROID : mMode;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before anything calls logFlurryEvent or the observer-registration method,
        // since both dereference mObserver without a null check.
        mObserver = new GoogleAnalyticsBase(new Handler(), getApplicationContext());

        // Replaces the process-wide default handler, so a crash on any thread that has no handler
        // of its own ends up here.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Log.d("ShareLink", "uncaughtException: " + e);

                final Writer eResult = new StringWriter();
                final PrintWriter printWriter = new PrintWriter(eResult);
                e.printStackTrace(printWriter);
                System.err.println(eResult);
                String stacktrace = eResult.toString();
                if (stacktrace != null) {
                    Log.d("ERROR", stacktrace);
                }

                // Runs before the relaunch and kill so the Wi-Fi configuration kept by
                // FileTransferService is put back before the process dies.
                WifiConfigurationUtils.restoreWifiConfiguration(getApplicationContext(),
                                                                FileTransferService.getOriginWifiConfigrationStatus(), true);

                Intent mStartActivity = getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(getBaseContext().getPackageName());
                // NEW_TASK is required because the activity is started from the application
                // context rather than from an activity; CLEAR_TOP removes any activities above an
                // existing instance of the launcher activity.
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mStartActivity);

                // Killing the process after the launch is requested means the relaunched activity
                // starts in a fresh process with reset static state.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }

        });

        //  For testDroid.
        Utils.USE_FOR_TESTDROID = getResources().getBoolean(R.bool.use_for_testdroid);


        SharedPreferences settings = getSharedPreferences("ZenLinkPrefsFile", MODE_PRIVATE);
        // Restores the mode saved by setMode, defaulting to MODE_ANDROID when nothing has been
        // stored yet.
        mMode = settings.getInt("com.teltario.zenlink.transfermode", MODE_ANDROID);
        mMultipleTypeItemList = new ArrayList<>();
    }

    /**
     * Must be called before the UserVoice SDK is used. It also fills the same log path fields that
     * getLogFolderPath would otherwise set lazily. The primary color is resolved once here and
     * captured by the config callback.
     */
    public void initUserFeedback() {
        int color = getResources().getColor(R.color.colorPrimary);

        // create the folder to store log file
        File mExternalLogDir = new File(getApplicationInfo().dataDir, "ZenLog/");
        if (!mExternalLogDir.exists()) {
            mExternalLogDir.mkdirs();
        }
        mLogFolderPath = mExternalLogDir.toString();
        mLogPath = mLogFolderPath + "/LatestLog.zip";  //create a zip log file
        mLogFileName = "LatestLog.zip";

        // Callbacks the UserVoice SDK queries for its configuration; the topic and forum IDs are
        // fixed at 0.
        NewConfigInterface configInterface = new NewConfigInterface() {
            @Override
            public String getAttachmentPath() {
                // Rechecks the folder because it may have been removed since initUserFeedback ran.
                File mExternalLogDir = new File(getApplicationInfo().dataDir, "ZenLog/");
                if (!mExternalLogDir.exists()) {
                    Log.w("GlobalVariable", "folder does not exist. mkdir");
                    mExternalLogDir.mkdirs();
                }
                String logFilePath = mExternalLogDir.getAbsolutePath() + "/log.txt";
                String logFilePathZip = mExternalLogDir.getAbsolutePath() + "/log.zip";

                // The -d switch makes logcat dump the current buffer and exit, so waitFor returns
                // instead of blocking on a live stream; -f writes the dump to log.txt.
                String command = "logcat -v threadtime -d -f " + logFilePath;
                try {
                    Process mLogcatProc = Runtime.getRuntime().exec(command);
                    mLogcatProc.waitFor();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The zip path is returned even when logcat or zipping failed, since both errors
                // are only printed, so the file may be stale or missing.
                zipLogFiles(new String[]{logFilePath}, logFilePathZip);

                return logFilePathZip;
            }

            @Override
            public int getTopicID() {
                return 0;
            }

            @Override
            public int getForumID() {
                return 0;
            }

            @Override
            public int getPrimaryColor() {
                return color;
            }

            @Override
            public String getAppCatalogName() {
                return getResources().getString(R.string.uservoice_catalog_name);
            }
        };
        UserVoice.init(configInterface, this);
    }

    /**
     * Writes each existing path in files as one entry of a new zip at zipFile, overwriting any
     * earlier file. Null entries and missing paths are skipped, so an all-missing list yields an
     * empty archive. Any IOException is printed and swallowed, and callers are not told about the
     * failure.
     */
    private static void zipLogFiles(String[] files, String zipFile) {
        final int BUFFER = 1024;
        try {
            FileOutputStream dest = new FileOutputStream(zipFile);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[BUFFER];

            for (String fileName : files) {
                if (fileName == null) {
                    continue;
                }
                File file = new File(fileName);
                if (!file.exists()) {
                    continue;
                }
                FileInputStream fi = new FileInputStream(fileName);
                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);

                // Entries are flattened to their base name, so /a/b/log.txt is stored as log.txt;
                // two inputs with the same base name would give duplicate entry names, which
                // ZipOutputStream rejects with a ZipException.
                ZipEntry entry = new ZipEntry(fileName.substring(fileName.lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                // Copies in 1024-byte chunks; read returns -1 at end of file, and count can be
                // shorter than the buffer on the last pass.
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
                out.closeEntry();
            }
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lazily creates the app-private ZenLog folder and sets the log path fields only if
     * initUserFeedback has not already done so; later calls return the cached path.
     */
    public String getLogFolderPath() {
        if (mLogFolderPath == null) {
            // create the folder to store log file
            File mExternalLogDir = new File(getApplicationInfo().dataDir, "ZenLog/");
            if (!mExternalLogDir.exists()) {
                mExternalLogDir.mkdirs();
            }
            mLogFolderPath = mExternalLogDir.toString();
            mLogPath = mLogFolderPath + "/LatestLog.zip";  //create a zip log file
            mLogFileName = "LatestLog.zip";
        }
        return mLogFolderPath;
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d("GlobalVariable", "onTrimMemory with level = " + level);
        // Only TRIM_MEMORY_UI_HIDDEN, which is sent when the app's UI goes to the background,
        // drops the thumbnail memory cache; other levels are only logged.
        if(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN == level) {
            ThumbnailUtils.trimMemoryCache();
        }
        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        Log.d("GlobalVariable", "onLowMemory");
        super.onLowMemory();
    }

    /**
     * Static flag that starts false and is toggled by mainScreenPause and mainScreenResume.
     */
    public static boolean isMainScreenActive() {
        return sIsMainScreenActive;
    }
    public static void mainScreenPause () {
        sIsMainScreenActive = false;
    }

    public static void mainScreenResume () {
        sIsMainScreenActive = true;
    }

    public static void setPackageReplaced (boolean replaced) {
        sIsPackageReplaced = replaced;
    }

    public void enableInspireAsusObserver(boolean aIsRegist, Context aContext) {
        mObserver.enableInspireAsusObserver(aIsRegist, aContext);
    }
    public void logFlurryEvent(String aItem) {
        // Events are sent only when the observer reports consent for Flurry recording and the test
        // flag in Utils is off; otherwise the call is silently dropped.
        if (mObserver.bAcceptRecordFlurryData && !Utils.USE_FOR_TESTDROID) {
            FlurryAgent.logEvent(aItem);
        }
    }

    /**
     * Uses the same gating as the single-argument form; aParams is passed to Flurry as the event's
     * parameters.
     */
    public void logFlurryEvent(String aItem, HashMap<String, String> aParams) {
        if (mObserver.bAcceptRecordFlurryData && !Utils.USE_FOR_TESTDROID) {
            FlurryAgent.logEvent(aItem, aParams);
        }
    }

    // Use the primary storage name for the primary storage folder.
    public String getShowName(String bucketName, String filePath) {
        // Compares the file's parent directory with /storage/emulated/<bucketName>. For bucketName
        // 0 and filePath /storage/emulated/0/a.jpg, the parent matches and the localized primary
        // storage name is returned; /storage/emulated/0/DCIM/a.jpg returns 0. filePath must
        // contain a slash, or substring(0, -1) throws.
        String primaryStorageDir = "/storage/emulated/" + bucketName;
        String file = filePath.substring(0, filePath.lastIndexOf("/"));
        if (file.equals(primaryStorageDir)) {
            return getApplicationContext().getString(R.string.primary_storage_name);
        }
        return  bucketName;
    }
}
