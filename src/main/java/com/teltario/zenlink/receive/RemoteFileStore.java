/*
 * Chooses and prepares the root directory for received files and builds locations inside it.
 * initDirs accepts either a document tree URI string or a plain path, and each variant stores its
 * root in its own static field. Those fields are shared by all instances and read by
 * getRemoteItemUri and getRemoteItemPath, which return or build on null until the matching variant
 * has run. Both variants make sure .tmp and .thumbnails exist under the root, then pass .tmp to
 * FileUtils.removeFolderDescents. getAvailableSDCardDIR and its helpers separately locate a
 * writable secondary volume.
 */
package com.teltario.zenlink.receive;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.teltario.zenlink.datastructure.ConstantValue;
import com.teltario.zenlink.saf.DocumentFile;
import com.teltario.zenlink.utils.FileUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class RemoteFileStore {
    private Context mContext;

    private static String mExternalAppRootDirPath;
    private static Uri mExternalAppRootDirUri; //for indicating storage root dir

    public RemoteFileStore(Context context) {
        mContext = context;
    }

    /**
     * When preferredSDCard is true, path is parsed as a URI and handled as a document tree;
     * otherwise it is treated as a file system path.
     */
    public void initDirs(boolean preferredSDCard, String path) {
        if (preferredSDCard) {
            initAppDirs(Uri.parse(path));
        } else {
            initAppDirs(path);
        }
    }

    /**
     * Returns the last writable candidate whose absolute path does not start with the primary
     * external storage root, or null if none qualifies. On API 19 and up the candidates are this
     * app's external files directories, one per volume; below that they come from getSDpath.
     * aSDCardPath is overwritten on each match, so if two volumes qualify the later one in the
     * array wins.
     */
    @TargetApi(19)
    public static File getAvailableSDCardDIR(Context context) {
        File aSdcardRootDir = null;
        File[] possible_mounts = null;
        File availableSDCardDir = null;
        aSdcardRootDir = Environment.getExternalStorageDirectory();
        String aSDCardPath = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            possible_mounts = context.getExternalFilesDirs(null);
            for (File aFile : possible_mounts) {
                if (aFile != null && !aFile.getAbsolutePath().startsWith(aSdcardRootDir.getAbsolutePath())) {
                    if (aFile.canWrite()) {
                        aSDCardPath = aFile.getAbsolutePath();
                    }
                }
            }
        } else {
            ArrayList<File> aDirs = getSDpath();
            if (aDirs != null && aDirs.size() > 0) {
                possible_mounts = aDirs.toArray(new File[aDirs.size()]);
                for (File aFile : possible_mounts) {
                    if (aFile != null && !aFile.getAbsolutePath().startsWith(aSdcardRootDir.getAbsolutePath())) {
                        if (aFile.canWrite()) {
                            aSDCardPath = aFile.getAbsolutePath();
                        }
                    }
                }
            }
        }
        if (aSDCardPath != null) {
            availableSDCardDir = new File(aSDCardPath);
        }
        return availableSDCardDir;
    }

    /**
     * Reads /proc/mounts line by line and splits on spaces, so field 0 is the device and field 1
     * the mount point. It skips tmpfs devices and keeps each mount point the process can both read
     * and write. Any exception is printed and the paths gathered so far are returned, so a read
     * failure gives an empty or partial list instead of an error.
     */
    private static ArrayList<String> getReadablePath() {
        ArrayList<String> aRet = new ArrayList<String>();
        try {
            FileInputStream fs = new FileInputStream("/proc/mounts");
            DataInputStream in = new DataInputStream(fs);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            StringBuilder sb = new StringBuilder();
            while ((strLine = br.readLine()) != null) {
                sb.append(strLine);
                String[] strs = strLine.split(" ");
                if (strs.length > 2 && 0 != strs[0].compareToIgnoreCase("tmpfs")) {//skip tmpfs mounts
                    File aPath = new File(strs[1]);
                    if (aPath.canRead() && aPath.canWrite())
                        aRet.add(strs[1]);
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return aRet;
    }

    public static ArrayList<File> getSDpath() {
        //get all possibly sd card path
        ArrayList<String> aSDs = getReadablePath();
        ArrayList<File> aRetSDs = new ArrayList<File>();
        for (int i = 0; i < aSDs.size(); i++) {
            // Drops every mount point containing "emulated", so /storage/emulated/0 is excluded
            // while /storage/sdcard1 is kept.
            if (!aSDs.get(i).contains("emulated")) {

                String s = aSDs.get(i);
                aRetSDs.add(new File(aSDs.get(i)));
            }
        }

        return aRetSDs;
    }

    public static Uri getRemoteItemUri() {
        return mExternalAppRootDirUri;
    }

    /**
     * Joins the plain-path root and the name, e.g. root /sdcard/app and a.jpg give
     * /sdcard/app/a.jpg; only the file-path variant of initDirs sets that root.
     */
    public static String getRemoteItemPath(ConstantValue.ContentType type, String fileName) {
        return mExternalAppRootDirPath + "/" + fileName;
    }

    private void initAppDirs(Uri rootUri) {
        DocumentFile rootFile = DocumentFile.fromTreeUri(mContext, rootUri);
        DocumentFile externalAppRootDir = rootFile;
        mExternalAppRootDirUri = rootUri;

        //clean .tmp folder
        DocumentFile externalTempDir = rootFile.findFile(".tmp");
        if (null == externalTempDir || !externalTempDir.exists())
            externalTempDir = externalAppRootDir.createDirectory(".tmp");

        //check if thumbnail exist,if not, create file
        DocumentFile externalThumbnailDir = rootFile.findFile(".thumbnails");
        if (null == externalThumbnailDir || !externalThumbnailDir.exists()) {
            externalThumbnailDir = externalAppRootDir.createDirectory(".thumbnails");
        }

        FileUtils.removeFolderDescents(externalTempDir);
    }

    private void initAppDirs(String AppRootDir) {
        File rootFile = new File(AppRootDir);
        mExternalAppRootDirPath = rootFile.getAbsolutePath();

        //clean .tmp folder
        File externalTempDir = new File(mExternalAppRootDirPath, ".tmp");
        if (!externalTempDir.exists())
            externalTempDir.mkdirs();

        //check if thumbnail exist,if not, create file
        File externalThumbnailDir = new File(mExternalAppRootDirPath, ".thumbnails");
        if (!externalThumbnailDir.exists())
            externalThumbnailDir.mkdirs();


        FileUtils.removeFolderDescents(externalTempDir);
    }
}
