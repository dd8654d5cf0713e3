/*
 * Keeps one current log file: it deletes the file at the global log path, then renames the last
 * path listed by ZenLogger into the configured folder under the configured file name. Nothing
 * happens when the globals or the file list are null.
 */
package com.teltario.zenlink.utils;

import android.util.Log;

import com.teltario.log4zenlink.ZenLogger;
import com.teltario.zenlink.GlobalVariable;

import java.io.File;

public final class ZenLoggerUtils {

    public static void saveLog(GlobalVariable mGlobalVariable){

        if(mGlobalVariable!=null){
            String[] LogFiles = ZenLogger.getLogFile();

            if(LogFiles!=null){
                // The listed array must hold at least one path, because the last entry is taken as
                // the one to keep.
                String latestFilePath = LogFiles[LogFiles.length-1];

                try{
                    File uploadFile = new File(mGlobalVariable.mLogPath);
                    // A failed delete is only logged, and the rename below runs either way.
                    boolean bDelete = uploadFile.delete();

                    Log.i("ZenLoggerUtils","uploadFile.delete() :"+bDelete);

                }catch (Exception e){
                    e.printStackTrace();
                }

                File lastestFile = new File(latestFilePath);
                boolean bRename = lastestFile.renameTo(new File(mGlobalVariable.mLogFolderPath,mGlobalVariable.mLogFileName));
                Log.i("ZenLoggerUtils","rename latest log file :"+bRename);
            }
        }
    }
}
