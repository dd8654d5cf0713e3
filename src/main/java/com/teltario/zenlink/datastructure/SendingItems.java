/*
 * Holds the items a user picked for sending, and builds the JSON list that describes them to the
 * receiver. When toJSON runs, it flattens those items into an internal send list in which each
 * folder is expanded recursively. Alongside that list it keeps a parallel map from each internal
 * entry back to the picked item it came from. getNextItem then walks the internal list in order,
 * so toJSON must run before sending starts. The methods that change the lists hold the instance
 * lock, and toJSON and processSubFolder share iCurrentPresentationIdx to tag each nested entry.
 */
package com.teltario.zenlink.datastructure;

import android.content.Context;
import android.net.Uri;

import com.teltario.zenlink.GlobalVariable;
import com.teltario.zenlink.obex.BluetoothOppSendFileInfo;
import com.teltario.zenlink.utils.FileUtils;
import com.teltario.zenlink.utils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendingItems {
	/**
	 * Flattened send order, rebuilt by each toJSON call: one entry per top-level item, plus one
	 * per kept file, subfolder and ".." marker found under a folder.
	 */
	private ArrayList<SendingItem> mInternalItems = new ArrayList<SendingItem>();
	/**
	 * Items in the order callers added them; toJSON reads this list but never changes it.
	 */
	private ArrayList<SendingItem> mPrensentationItems = new ArrayList<SendingItem>();	
	/**
	 * Parallel to mInternalItems: entry k holds the presentation index of the top-level item that
	 * internal entry k came from.
	 */
	private ArrayList<Integer> mInternalToPresentationIdx = new ArrayList<Integer>();
	public String receiverDevice;
	public int iNextSendingIdx = 0;	
	/**
	 * Set by toJSON to the item being expanded, so processSubFolder can tag every nested entry
	 * with it.
	 */
	public int iCurrentPresentationIdx = 0;
	public double mTotalSize = 0; 
	public double mSendedSize = 0;
	public double mDisplayUISendSize = 0;
	public boolean bFromASUSBackup = false;
	private HashMap<String, String> FlurryParams;
	/**
	 * Returns the entry at the cursor and advances it; once the cursor reaches the end it returns
	 * null and stays put, e.g. with 3 entries the fourth call returns null.
	 */
	public synchronized SendingItem getNextItem()
	{
		SendingItem aRetItem = null;
		if (iNextSendingIdx < mInternalItems.size()) {
			aRetItem = mInternalItems.get(iNextSendingIdx);
			iNextSendingIdx ++;
		}
		return aRetItem;
	}
	
	/**
	 * A negative index is clamped to 0, and an empty map or an index past the end yields 0, so an
	 * out-of-range index reports the first picked item.
	 */
	public int getPresentationIdx(int iIdx)
	{
		if(iIdx < 0)
			iIdx = 0;
		
		if(mInternalToPresentationIdx.size() == 0)
			return 0;

		if(iIdx>= mInternalToPresentationIdx.size())
			return 0;
		
		return mInternalToPresentationIdx.get(iIdx);
	}	
	
	public synchronized int getPresentationItemCount()
	{
		return mPrensentationItems.size();
	}
	public synchronized int getInternalItemCount()
	{
		return mInternalItems.size();
	}
	
	/**
	 * Only the picked list grows; the send list and index map pick up new items when toJSON runs
	 * again.
	 */
	public synchronized void add(SendingItem aNewItem)
	{
		mPrensentationItems.add(aNewItem);
	}
	
	public synchronized void addAll(ArrayList<SendingItem> itemArray)
	{
		 mPrensentationItems.addAll(itemArray);
	}
	
	public void setReceiver(String receiver)
	{
		receiverDevice =receiver;
	}
	
	/**
	 * On a JSONException the error is printed and the empty initial result is returned, although
	 * the internal lists may already be partly rebuilt.
	 */
	public synchronized String toJSON( Context context ,UUID sessionUUID, String aSender)
	{
		String result = "";
		
        try {
        	// Top-level items always use this folder value; nested paths append "/" and a name, so
        	// the children of a top-level folder named "Photos" get "/Photos".
        	String aCurrentFolder = "";
        	
        	// Rebuild the internal item lists from the presentation items.
        	mInternalItems = new ArrayList<SendingItem>();
        	mInternalToPresentationIdx = new ArrayList<Integer>();
        	
        	JSONObject jsonRoot = new JSONObject();
			jsonRoot.put("version", "1.0");
			jsonRoot.put("senderID", Utils.id(context));
			jsonRoot.put("senderName", aSender);
			jsonRoot.put("sessionUUID", sessionUUID.toString());
			
			JSONArray jsonArray = new JSONArray();
			double totalSize = 0; 
			for(int i =0;i< mPrensentationItems.size() ;++i)
			{
				iCurrentPresentationIdx = i;
				
				SendingItem aItem = mPrensentationItems.get(iCurrentPresentationIdx);
		        // The top-level entry goes in before any children, so a folder comes ahead of its
		        // contents in the send order.
		        SendingItem anInternalItem = new SendingItem(aItem.mShareLinkType,aItem.mUri,
		        		                aCurrentFolder);
		        mInternalItems.add(anInternalItem);
		        mInternalToPresentationIdx.add(iCurrentPresentationIdx);
		        
				// Gives the name, MIME type and length; its input stream is closed at the end of
				// the iteration.
				BluetoothOppSendFileInfo info = BluetoothOppSendFileInfo 
					         .generateFileInfo(context.getApplicationContext(),aItem.mUri,aItem.mShareLinkType,"");
			
				ConstantValue.ContentType type = aItem.mShareLinkType;
				
				String name = info.mFileName;
				JSONObject aItemJsonObject = new JSONObject();
				// Top-level ids are the plain picked-list index, and processSubFolder extends them
				// for nested items.
				aItemJsonObject.put("id", i); 
				aItemJsonObject.put("SLType",  type.getValue()); 
				aItemJsonObject.put("name", name);
				aItemJsonObject.put("folder", aCurrentFolder);
				jsonArray.put(aItemJsonObject);
				long length;
				// For a folder, the length is the recursive total of its kept files, and it is
				// also stored on the internal entry as mSubFolderSize.
				if ("application/com.teltario.sharelink.folder" == info.mMimetype) {
					JSONArray subjsonArray = new JSONArray(); 				
					aItemJsonObject.put("items",subjsonArray);	
					length  = processSubFolder(context,aItem.mUri, subjsonArray,
							  String.valueOf(i),aCurrentFolder + "/" + name,aItem.mPickerType);

					anInternalItem.mSubFolderSize = length;
					totalSize += length;
					aItemJsonObject.put("length", length);
				} else {
					length = info.mLength;
					totalSize += length;
					aItemJsonObject.put("length", length);
					
					// Each plain file logs a size-bucket event, and the cast requires the context
					// to be the GlobalVariable application object.
					FlurryParams = new HashMap<String, String>();
					FlurryParams.put("File size", Utils.getFileByteRange(length));
					((GlobalVariable) context).logFlurryEvent("Send file size", FlurryParams);
				}
		
				if (info != null && info.mInputStream != null) {
					try {
						info.mInputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// For example, a 2 MB file plus a folder whose kept files total 3 MB gives 5 MB.
			mTotalSize = totalSize;
			jsonRoot.put("totalSize", totalSize);
			jsonRoot.put("items",jsonArray);
			result = jsonRoot.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}	
			
		return result;
	}
	
	/**
	 * Appends the readable children of a file-scheme directory to both the JSON array and the send
	 * list, recursing into subfolders, and returns the total length of the files it kept. A URI
	 * that is not a file URI, or a path that is not an existing directory, returns 0 and adds
	 * nothing, not even "..".
	 */
	long processSubFolder(Context context, Uri aUri,JSONArray aJsonArray,String level,
			                  String aParentFolder,int pickerType) throws JSONException
	{
		String scheme = aUri.getScheme();
		long length = 0;
		if (!"file".equals(scheme)) {
			return length;
		}
		
		File aFile = new File(aUri.getPath());
		 if (!aFile.isDirectory() || !aFile.exists()){
			 return length;
		 }
		 
		 FileFilter filter = new FileFilter(){
			 public boolean accept(File f){
				 return f.canRead();
			 }
		 };
		 
		 int i =0;
		 File[] aSubFiles= aFile.listFiles(filter);
		 // listFiles returns null on an I/O error; this is treated as an empty folder, so only
		 // ".." is added.
		 if (aSubFiles == null) {
			 aSubFiles = new File[0];
		 }
		 
		 
		 for (File aSubFile : aSubFiles) {
			 if(aSubFile.isDirectory())
			 {
				 // Picker types 20 and 30 skip subdirectories, so only the direct files of each
				 // listed folder are kept.
				 if(pickerType == 20 || pickerType == 30)
				 {
					 continue;
				 }
				 
				 ConstantValue.ContentType type = ConstantValue.ContentType.TYPE_FOLDER;
				 mInternalItems.add(new SendingItem(type,Uri.fromFile(aSubFile),
					         aParentFolder));
				 mInternalToPresentationIdx.add(iCurrentPresentationIdx);
				 
				 String name = aSubFile.getName();
	             JSONObject aItemJsonObject = new JSONObject();
	             // The id is the parent level plus "-" and the child counter, e.g. the third kept
	             // child of top item 1 is "1-2" and its first child is "1-2-0".
	             aItemJsonObject.put("id", level + "-"+i);
	             aItemJsonObject.put("SLType", type.getValue()); 
	             aItemJsonObject.put("name", name);
				 aItemJsonObject.put("folder", aParentFolder);
				 aJsonArray.put(aItemJsonObject);
				 
				 
				 JSONArray subjsonArray = new JSONArray(); 				
				 aItemJsonObject.put("items",subjsonArray);	
				 long tmpLength  = processSubFolder(context,Uri.fromFile(aSubFile), 
						     subjsonArray,level +"-"+i,aParentFolder + "/" + name,pickerType);
				 
				 // A folder entry adds nothing itself; its length is the sum of the kept files
				 // below it.
				 aItemJsonObject.put("length", tmpLength);
				 length +=tmpLength;
			 } else 
			 {
				 // Type 20 keeps only files whose parsed type starts with "image", type 30 only
				 // those starting with "video", and any other value keeps every file.
				 if(pickerType == 20){
					String fileType=FileUtils.parseFileType(aSubFile.getPath());
					if(!(fileType.startsWith("image"))){
						continue;
					} 
				 }else if(pickerType == 30){
					 String fileType=FileUtils.parseFileType(aSubFile.getPath());
						if(!(fileType.startsWith("video"))){
							continue;
						} 
				 }
				 
				 ConstantValue.ContentType type = ConstantValue.ContentType.TYPE_FILE;
				 mInternalItems.add(new SendingItem(type,Uri.fromFile(aSubFile),
				   		         aParentFolder));
				 mInternalToPresentationIdx.add(iCurrentPresentationIdx);
				 
			     String name = aSubFile.getName();
			     long tmpLength = aSubFile.length();
			     FlurryParams = new HashMap<String, String>();

			     FlurryParams.put("File size", Utils.getFileByteRange(tmpLength));
			     ((GlobalVariable) context).logFlurryEvent("Send file size", FlurryParams);
			     
			     JSONObject aItemJsonObject = new JSONObject();
			     aItemJsonObject.put("id", level + "-"+i);
			     aItemJsonObject.put("SLType", type.getValue()); 
			     aItemJsonObject.put("name", name);
				 aItemJsonObject.put("folder", aParentFolder);
				 aItemJsonObject.put("length", tmpLength);
				 aJsonArray.put(aItemJsonObject);
				 length += tmpLength;
			 }
			
			 // Skipped children never reach this line, so the ids of kept entries have no gaps.
			 ++i;
		 }
		 
		 // Add back item ".."
		 File aFileUpFile = new File("..");
		 mInternalItems.add(new SendingItem(ConstantValue.ContentType.TYPE_FOLDER,
				 Uri.fromFile(aFileUpFile),aParentFolder));
		 mInternalToPresentationIdx.add(iCurrentPresentationIdx);
		 
		 
		 JSONObject aItemJsonObjectUp = new JSONObject();
		 aItemJsonObjectUp.put("id", level + "-"+i);
		 aItemJsonObjectUp.put("SLType", ConstantValue.ContentType.TYPE_FOLDER.getValue()); 
		 aItemJsonObjectUp.put("name", "..");
		 aItemJsonObjectUp.put("folder", aParentFolder);
		 aItemJsonObjectUp.put("length", 0);
		 aJsonArray.put(aItemJsonObjectUp);
		 
		 return length;
	}
}
