/*
 * Tracks received items keyed by unique ID, in insertion order. Every item goes into the main map.
 * Items with an empty root ID are top-level: they also go into the root map and add to the total
 * size, while the others are listed under their root's ID. An item counts as processed once its
 * state is neither STATE_INIT nor PROCESSING, and markUnfinishedToCancel cancels everything
 * outside that set. Item methods lock the instance; the size counters do not.
 */
package com.teltario.zenlink.datastructure;

import android.util.Log;

import com.teltario.zenlink.records.ShareItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class ReceivingItems {

    private long mAllItemsTotalSize = 0;
    private long mAllItemsCompleteSize = 0;
    private LinkedHashMap<String, ShareItem> mItemsHashMap = new LinkedHashMap<String, ShareItem>();
    private LinkedHashMap<String, ShareItem> mRootItemsHashMap = new LinkedHashMap<String, ShareItem>();
    /**
     * IDs are only ever added here, never removed, so an item stays processed even if a later
     * update sets it back to PROCESSING.
     */
    private LinkedHashSet<String> mProcessedSet = new LinkedHashSet<String>();
    /**
     * Maps a root ID to its children's IDs in arrival order. Adding the same child twice lists its
     * ID twice.
     */
    private LinkedHashMap<String, ArrayList<String>> mSubItemsMap = new LinkedHashMap<String, ArrayList<String>>();

    public synchronized void addItem(ShareItem aItem) {
        mItemsHashMap.put(aItem.getUniqueId(), aItem);
        if (ShareItem.ShareItemState.STATE_INIT != aItem.getState() &&
                ShareItem.ShareItemState.PROCESSING != aItem.getState() ) {
            mProcessedSet.add(aItem.getUniqueId());
        }

        if (aItem.getRootId().length() == 0) {
            mRootItemsHashMap.put(aItem.getUniqueId(), aItem);
            // Only top-level items add to the total. Adding the same root twice counts its length
            // twice.
            mAllItemsTotalSize += aItem.getTotalLength();
        } else {
            ArrayList<String> aChildStrings = mSubItemsMap.get(aItem.getRootId());
            if (aChildStrings == null) {
                aChildStrings = new ArrayList<String>();
                mSubItemsMap.put(aItem.getRootId(), aChildStrings);
            }
            aChildStrings.add(aItem.getUniqueId());
        }
    }

    public synchronized ArrayList<String> getChildList(String aRootID) {
        return mSubItemsMap.get(aRootID);
    }

    public synchronized ShareItem getItem(String aid) {
        return mItemsHashMap.get(aid);
    }

    public synchronized void updateItem(ShareItem aItem) {
        // When the ID is already stored, the new copy takes the old SL type, root ID and parent
        // ID, overwriting its own. An ID not stored before is only put in the main map, not in the
        // root map or a child list.
        ShareItem aOldItem = mItemsHashMap.put(aItem.getUniqueId(), aItem);
        if(aOldItem != null) {
            aItem.setSLType(aOldItem.getSLType());
            aItem.setRootId(new String(aOldItem.getRootId()));
            aItem.setParentId(new String(aOldItem.getParentId()));
        }
        // Replaces the root entry only if the ID was already a root, so getList returns the latest
        // copy.
        if (mRootItemsHashMap.get(aItem.getUniqueId()) != null) {
            mRootItemsHashMap.put(aItem.getUniqueId(), aItem);
        }
        if (ShareItem.ShareItemState.STATE_INIT != aItem.getState() &&
                ShareItem.ShareItemState.PROCESSING != aItem.getState() ) {
            mProcessedSet.add(aItem.getUniqueId());
        }
    }
    public synchronized boolean markUnfinishedToCancel() {
        boolean bCancel = false;
        int size = mItemsHashMap.size();
        Log.d("ReceivingItems", "-markUnfinishedToCancel receiving items size = " + size);
        // Works on a copy because keySet() is a live view; removeAll on the view itself would
        // delete processed items from the map.
        Set<String> allKeys = new LinkedHashSet<String>(mItemsHashMap.keySet());
        allKeys.removeAll(mProcessedSet);
        size = mItemsHashMap.size();
        Log.d("ReceivingItems", "--markUnfinishedToCancel receiving items size = " + size);
        for (String key : allKeys) {
            bCancel = true;
            ShareItem aItem = mItemsHashMap.get(key);
            aItem.setState(ShareItem.ShareItemState.CANCELED);
            // Only top-level items are posted to the default EventBus, as a new ShareItem built
            // from the stored one; children are marked canceled without an event.
            if (aItem.getRootId().compareTo("") == 0) {
                EventBus.getDefault().post(new ShareItem(mItemsHashMap.get(key)));
            }
        }
        // True when at least one item was unprocessed. Canceled items are not added to the
        // processed set, so a second call marks and posts them again.
        return bCancel;
    }

    /**
     * Returns a new list of top-level items in insertion order; changing it does not change the
     * store.
     */
    public synchronized ArrayList<ShareItem> getList() {
        ArrayList<ShareItem> retList = new ArrayList<ShareItem>();
        retList.addAll(mRootItemsHashMap.values());
        return retList;
    }

    public synchronized int getCount() {
        return mRootItemsHashMap.size();
    }

    /**
     * These counters are read and written without the instance lock, unlike the item maps.
     */
    public long getAllItemsTotalSize() {
        return mAllItemsTotalSize;
    }

    public long getAllItemsCompleteSize() {
        return mAllItemsCompleteSize;
    }

    /**
     * Adds a delta to the running total; it does not set an absolute value.
     */
    public void updateTotalItemCompleteSize(long size){
        mAllItemsCompleteSize += size;
    }

    /**
     * Resets only the two counters; the item maps keep their contents.
     */
    public void clearAllItemsSizeInfo() {
        mAllItemsTotalSize = 0;
        mAllItemsCompleteSize = 0;
    }
}
