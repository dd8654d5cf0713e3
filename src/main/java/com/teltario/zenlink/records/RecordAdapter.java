/*
 * Backs a list view with share records. They are kept in a map keyed by unique ID, plus a list of
 * keys that fixes row order by first insertion. Every access to either structure locks on the map,
 * so items can be added on one thread while rows are read on another. getView registers each row
 * view as an observer of its item and picks one of three image-loader option sets by content type;
 * the sets differ only in their placeholder drawable.
 */
package com.teltario.zenlink.records;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.teltario.zenlink.R;
import com.teltario.zenlink.datastructure.ConstantValue;
import com.teltario.zenlink.utils.ThumbnailUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.HashMap;

public class RecordAdapter extends BaseAdapter {

    private HashMap<String, ShareItem> mShareItems = new HashMap<String, ShareItem>();
    private ArrayList<String> mShareItemsIndex = new ArrayList<String>();

    //image loader
    private DisplayImageOptions mDisplayImgOpt_image;
    private DisplayImageOptions mDisplayImgOpt_video;
    private DisplayImageOptions mDisplayImgOpt_default;

    /**
     * Initializes the shared image loader with the application context before the option sets are
     * built. Each set shows one drawable while loading, for an empty URI and on failure, and
     * caches both in memory and on disk.
     */
    public RecordAdapter(Context context) {
        ThumbnailUtils.initGlobalImageLoader(context.getApplicationContext());

        mDisplayImgOpt_image = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.thumb_image)
                .showImageForEmptyUri(R.drawable.thumb_image)
                .showImageOnFail(R.drawable.thumb_image)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(ThumbnailUtils.mBitmapConfig)
                .considerExifParams(true)
                .build();

        mDisplayImgOpt_video = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.thumb_video)
                .showImageForEmptyUri(R.drawable.thumb_video)
                .showImageOnFail(R.drawable.thumb_video)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(ThumbnailUtils.mBitmapConfig)
                .considerExifParams(true)
                .build();

        mDisplayImgOpt_default = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.thumb_file)
                .showImageForEmptyUri(R.drawable.thumb_file)
                .showImageOnFail(R.drawable.thumb_file)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(ThumbnailUtils.mBitmapConfig)
                .considerExifParams(true)
                .build();
    }

    public int getCount() {
        synchronized (mShareItems) {
            return mShareItems.size();
        }
    }

    /**
     * Resolves the position through the key list, so position 0 is the first ID ever added; a
     * position out of range throws from ArrayList.get.
     */
    public ShareItem getItem(int position) {
        synchronized (mShareItems) {
            return mShareItems.get(mShareItemsIndex.get(position));
        }
    }

    /**
     * Returns null for an ID that was never added.
     */
    public ShareItem getItem(String ID) {
        ShareItem aRet = null;
        synchronized (mShareItems) {
            if (mShareItems.containsKey(ID))
                aRet = mShareItems.get(ID);
            return aRet;
        }
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        synchronized (mShareItems) {
            RecordView itemVw;
            String key = mShareItemsIndex.get(position);
            ShareItem si = mShareItems.get(key);
            assert (si != null);

            if (convertView == null) { // if it's not recycled, initialize some attributes
                itemVw = new RecordView(parent.getContext());
                convertView = itemVw;
                //might have stay on other view
            } else {
                // A recycled row is still registered on the item it showed before. Removing it
                // first stops that item's later updates from redrawing a row that now shows
                // another item.
                itemVw = (RecordView) convertView;
                ShareItem oldItem = itemVw.getShareItem();
                oldItem.deleteObserver(itemVw);
            }

            si.addObserver(itemVw); // start observing item
            if (ConstantValue.ContentType.TYPE_IMAGE == si.getSLType()) {
                itemVw.bindItem(si, mDisplayImgOpt_image);
            } else if (ConstantValue.ContentType.TYPE_VIDEO == si.getSLType()) {
                itemVw.bindItem(si, mDisplayImgOpt_video);
            } else {
                itemVw.bindItem(si, mDisplayImgOpt_default);
            }
            convertView.setTag(Integer.valueOf(position));
            return convertView;
        }
    }

    /**
     * A new ID is appended to the order list. A repeated ID only replaces the stored object and
     * keeps its position, so adding the same records again never duplicates rows.
     */
    public void addItem(ShareItem item) {
        synchronized (mShareItems) {
            if (!mShareItems.containsKey(item.getUniqueId())) {
                mShareItems.put(item.getUniqueId(), item);
                mShareItemsIndex.add(item.getUniqueId());
            } else
                mShareItems.put(item.getUniqueId(), item); //update item
        }
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }
}
