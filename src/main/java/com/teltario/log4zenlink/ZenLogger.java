/*
 * Keeps an appended text log in one directory and rotates it through three numbered slots, each
 * holding a text file <name>_<n>.txt or the zip <name>_<n>.zip made from it. initLogger must run
 * first: it picks the slot to resume from the files already present and sets the static directory,
 * current file and index that appendLog and getLogFile share. appendLog writes timestamped lines
 * and, once the file passes the size limit, zips it and moves to the next slot. getLogFile zips
 * the text file it finds and returns the log paths; both methods are synchronized on the class, so
 * export and rotation do not interleave.
 */
package com.teltario.log4zenlink;

import android.os.StatFs;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZenLogger{

	private static String mParentDir;
	/**
	 * Text file appendLog writes to; stays null if initLogger finds no directory.
	 */
	private static File curFile;
	private static String mMainLogFileName;
	/**
	 * Current slot, kept in 1..3; it names both the text file and the zip made from it.
	 */
	private static int fileIndex;
	/**
	 * Size in bytes that triggers rotation, and also the free space needed before any zip is
	 * written.
	 */
	private static int fileSize= 1024*1024; //default log size is 1 MB
	private static String TAG = "ZenLogger";
	/**
	 * appendLog writes nothing while this is false, which is its starting value.
	 */
	private static boolean enableLog=false;
	
	
	public static void disableLog(){
		enableLog = false;
	}
	
	/**
	 * Picks the slot to resume: a text log that exists keeps its own index, otherwise the slot
	 * after the newest zip is used, and with no logs at all slot 1 is used.
	 */
	public static void initLogger(String parentDir, String mainName) {

		mParentDir = parentDir;
		mMainLogFileName = mainName;
		Log.w(TAG, "parent dir = " + mParentDir);
		File tmp = new File(mParentDir);
		if (tmp.isDirectory()) {
			// find out if there is unfinished text log file
			File[] unfinishedLog = tmp
					.listFiles(new LogFileFilter(mMainLogFileName));
			// listFiles has no fixed order, so if several text logs exist the first one listed is
			// resumed.
			if (unfinishedLog != null && unfinishedLog.length > 0) {
				Log.w(TAG,"txt file: " + unfinishedLog[0].getName() + " not fullfill, assign it to curFile");
				curFile = unfinishedLog[0];
				// The index is the single character after "<name>_", e.g. "app_2.txt" with name
				// "app" splits to "2.txt" and gives 2, so indexes are one digit.
				String fileIndexStr = curFile.getName().split(
						mMainLogFileName + "_")[1].substring(0,1);
				fileIndex = Integer.valueOf(fileIndexStr);
			}else{//check if there is some zip file
			    Log.w(TAG,"No txt, check if there is some zip file");			
				File[] zipfiles = tmp.listFiles(new ZipFileFilter(mMainLogFileName));
				if(zipfiles!=null && zipfiles.length>0){
					File latestlog = zipfiles[0];					
					// The zip with the latest modification time is taken as the last slot written.
					if(zipfiles.length>1){
						Log.w(TAG,"Two zip files, check which one is the latest");	
						for(int i=1;i<zipfiles.length;i++){
							if(latestlog.lastModified()<zipfiles[i].lastModified()){
								latestlog = zipfiles[i];
							}
						}
					}	
					Log.w(TAG,"start the text log file next to the current zip file index");	
					String fileIndexStr = latestlog.getName().split(
							mMainLogFileName + "_")[1].substring(0,1);
					// Advances cyclically: 1 goes to 2, 2 goes to 3 because (2+1)%3 = 0 is mapped
					// to 3, and 3 goes to 1.
					fileIndex = Integer.valueOf(fileIndexStr)+1;
                    fileIndex = fileIndex %3;
					if(fileIndex==0){
						fileIndex = 3; //default log file amount is 3
					}
				}else{//totally no log files
					Log.w(TAG,"there is no zip file, start a new txt");					
					fileIndex = 1;
				}
				// Only the path is set here; FileWriter in appendLog creates the file on first
				// write.
				curFile = new File(mParentDir +File.separator+mMainLogFileName+"_"+fileIndex+".txt");
				Log.w(TAG,"file path:"+ mParentDir +File.separator+mMainLogFileName+"_"+fileIndex+".txt" );	
			}
		}
	}

    /**
     * Returns the text log path when there is no room to zip it, then every zip path; a fresh zip
     * is reported through the later zip listing rather than added directly. Returns null when
     * nothing is found.
     */
    public synchronized static String[] getLogFile(){
    	List<String> list = new ArrayList<String>();
	    File tmp = new File(mParentDir);
	    if(tmp.isDirectory()){
   	    	File[] txtFiles = tmp.listFiles(new LogFileFilter(mMainLogFileName));		    	
		    if (txtFiles!= null && txtFiles.length > 0) {
		    	File latestfile = txtFiles[0];
    		    long blockSize = 0;
	    		long availableBlocks = 0;
	    		// If StatFs throws, both values stay 0, their product is 0 and storage counts as
	    		// insufficient.
	    		try{
	      		    StatFs fs = new StatFs(mParentDir);
	     		    blockSize = fs.getBlockSize();
	     		    availableBlocks = fs.getAvailableBlocks();
	    		}catch (Exception e){  			
	    		}
		    	if((blockSize*availableBlocks) < fileSize){
   				    android.util.Log.e(TAG, "insufficient storage");	 
				    list.add(latestfile.getPath());
		    	}else{			    	
		    		try {		    
					    // Overwrites any zip already in the current slot; the text file is kept,
					    // so appendLog goes on writing to it.
					    File zipFile = new File(mParentDir +File.separator+mMainLogFileName+"_"+fileIndex+".zip");	
		                FileOutputStream dest = new FileOutputStream(zipFile);	
		                ZipOutputStream out = new ZipOutputStream(
				    		new BufferedOutputStream(dest));
						BufferedInputStream origin = null;
						try {
						FileInputStream fi = new FileInputStream(latestfile);
						byte data[] = new byte[2048];
						origin = new BufferedInputStream(
								fi, 2048);
						// The entry is named after curFile, while the bytes come from latestfile.
						ZipEntry entry = new ZipEntry(curFile.getName());
						out.putNextEntry(entry);
						int count;
						while ((count = origin.read(data, 0, 2048)) != -1) {
							out.write(data, 0, count);
						}		
						origin.close();						
						out.close();																
						} finally {
							// The nested finally closes out even if closing origin throws.
							try {
								if (origin != null) origin.close();
							} finally {
								out.close();
							}
						}
			       } catch (IOException e) {
			    	   e.printStackTrace();
			       }
		    	}
	    	    	    	
		    }else{
		    	android.util.Log.e(TAG, "No txt log file to zip when getLogFile()");
		    }
		    File[] zipfiles = tmp.listFiles(new ZipFileFilter(mMainLogFileName));				    	
		    if(zipfiles!=null && zipfiles.length>0){
		    	android.util.Log.w(TAG, "getZipfiles");		   
				for(int i=0; i<zipfiles.length;i++){
					list.add(zipfiles[i].getPath());
				}
		    }else{
		    	android.util.Log.w(TAG, "No zip files when retrieve file");		   		    	
		    }	    
	    }	    
	    if(list.isEmpty()){
	    	return null;
	    }else{
	    	return list.toArray(new String[0]);
	    }
    }
		
	/**
	 * Appends one line "[time] tag: text" to curFile, rotating first when the file is over
	 * fileSize; requires initLogger to have set curFile.
	 */
	public synchronized static void appendLog(String customtag, String text) {

		if(enableLog){
			Time nowTime = new Time();
			nowTime.setToNow();
			String timeStr = nowTime.format("%Y-%m-%d %H:%M:%S");
			
			// Rotation zips the full file into this slot's zip, advances the slot, deletes the
			// text file and removes the zip in the new slot so that slot can be reused.
			if(curFile.length()>fileSize){
				android.util.Log.w(TAG, "FileSize limit, compress the old file to zip");		
				try {		    
		    		File zipFile = new File(mParentDir +File.separator+mMainLogFileName+"_"+fileIndex+".zip");	
		    		android.util.Log.w(TAG, "New Zip: " + mParentDir +File.separator+mMainLogFileName+"_"+fileIndex+".zip");				    		
		    		long blockSize = 0;
		    		long availableBlocks = 0;
		    		try{
			    		 StatFs fs = new StatFs(mParentDir);
			     		 blockSize = fs.getBlockSize();
			     		 availableBlocks = fs.getAvailableBlocks();
		    		}catch (Exception e){
		    		}
		    		// Without room for a full-size zip the whole call returns, so this line is
		    		// dropped and the file stays over the limit until space frees.
		    		if((blockSize*availableBlocks) < fileSize){
		   				android.util.Log.e(TAG, "insufficient storage");	 
		   				return;			   
		   			}else{
		   				FileOutputStream dest = new FileOutputStream(zipFile);	
		   				ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
		   				BufferedInputStream origin = null;
		   				try {
		   				FileInputStream fi = new FileInputStream(curFile);
		   				byte data[] = new byte[2048];
		   				origin = new BufferedInputStream(fi, 2048);
		   				ZipEntry entry = new ZipEntry(curFile.getName());
		   				out.putNextEntry(entry);
		   				int count;
		   				while ((count = origin.read(data, 0, 2048)) != -1) {
		   					out.write(data, 0, count);
		   				}
		   				origin.close();
		   				out.close();		   			
		   				} finally {
		   					try {
		   						if (origin != null) origin.close();
		   					} finally {
		   						out.close();
		   					}
		   				}
		   			}
				 } catch (IOException e) {
					 	// On a zip failure the line is dropped too, and nothing is rotated or
					 	// deleted.
					 	e.printStackTrace();
					 	return;
					}
				fileIndex = fileIndex+1;
				fileIndex = fileIndex %3;
				if(fileIndex==0){
					fileIndex = 3; //default log file amount is 3
				}
				// Reached only after the zip was written without an IOException, so the text is
				// not lost.
				curFile.delete();		
				curFile = new File(mParentDir +File.separator+mMainLogFileName+"_"+fileIndex+".txt");		
				// The zip in the new slot is the oldest kept, e.g. moving from slot 3 to slot 1
				// deletes <name>_1.zip.
				File preZip = new File(mParentDir +File.separator+mMainLogFileName+"_"+fileIndex+".zip");
				if(preZip.exists()){
					preZip.delete();
				}		
			}
		    
    		long blockSize = 0;
    		long availableBlocks = 0;
    		try{
      		 StatFs fs = new StatFs(mParentDir);
     		 blockSize = fs.getBlockSize();
     		 availableBlocks = fs.getAvailableBlocks();
    		}catch (Exception e){
    		}
    		// Plain writes need only 8000 bytes free, far less than zipping needs.
    		if((blockSize*availableBlocks) < 8*1000){
   				android.util.Log.e(TAG, "insufficient storage");	    				
   			}else{		
			  // IOExceptions from opening or writing are swallowed, so a failed write loses only
			  // that line.
			  try {
					BufferedWriter buf = new BufferedWriter(new FileWriter(curFile, true));					
					try {
					buf.append("["+timeStr+"] "+customtag+": "+text);
					buf.newLine();
					buf.flush();  // actually write the text into the file
					} finally {
					buf.close();
					}
				} catch (IOException e) {
					
				}
    		}
		}
	}

}
