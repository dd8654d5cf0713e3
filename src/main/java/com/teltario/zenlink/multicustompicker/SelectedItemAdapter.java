/*
 * Backs the list of picked items. The picker adds and removes SelectedItemInfo entries, getView
 * draws each one with an icon and a name, and a tap on its cancel button passes the item's Uri to
 * the listener, while the adapter itself removes nothing there. mItems is a synchronized list that
 * other threads use. setItemList swaps it only on the main thread, and parseSendingItems copies it
 * into the application object's mMultipleTypeItemList.
 */
package com.teltario.zenlink.multicustompicker;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.zenlink.GlobalVariable;
import com.teltario.zenlink.R;
import com.teltario.zenlink.datastructure.ConstantValue;
import com.teltario.zenlink.datastructure.MultipleTypeItem;
import com.teltario.zenlink.datastructure.SelectedItemInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The picked items shown in the selection panel, each with a button that drops it again. Callers
 * lock the list returned by getItemList while they walk it.
 */
public class SelectedItemAdapter extends BaseAdapter {

    public interface OnSelectItemCancelListener {
        void OnSelectItemCancel(Uri uri);
    }

    private final LayoutInflater mInflater;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The wrapper makes each single call thread-safe, but walking the list needs a lock on the
     * list itself, as parseSendingItems takes.
     */
    private List<SelectedItemInfo> mItems = Collections.synchronizedList(new ArrayList<SelectedItemInfo>());
    private OnSelectItemCancelListener mListener;

    public SelectedItemAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void setOnItemCountChangedListener(OnSelectItemCancelListener listener) {
        // Only one listener is kept, and a later call replaces it.
        mListener = listener;
    }

    public boolean isItemContained(SelectedItemInfo item) {
        // Matches by SelectedItemInfo's equals.
        return mItems.contains(item);
    }

    public void addItem(SelectedItemInfo item) {
        // No duplicate check is made here, so isItemContained is the way to avoid adding the same
        // item twice.
        mItems.add(item);
    }

    public void removeItem(SelectedItemInfo item) {
        mItems.remove(item);
    }

    public List<SelectedItemInfo> getItemList() {
        return mItems;
    }

    /**
     * May be called off the main thread; the list is swapped and redrawn on the main thread.
     */
    public void setItemList(List<SelectedItemInfo> list) {
        // The callers hand back getItemList() itself; wrapping it again would nest one more
        // wrapper on every call.
        final List<SelectedItemInfo> items = list == mItems ? list : Collections.synchronizedList(list);
        // Posting keeps the swap and notifyDataSetChanged together on the main thread, so the list
        // view never sees a new count without a redraw. Until the post runs, getItemList still
        // returns the old list.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mItems = items;
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Hands the picked items to the send screens through the application object.
     */
    public void parseSendingItems(GlobalVariable globalVariable) {
        // Cleared first, so the handed-over list holds only the current picks.
        globalVariable.mMultipleTypeItemList.clear();
        // The synchronized wrapper does not lock its iterator, so the lock is taken here for the
        // whole walk.
        synchronized (mItems) {
            for (SelectedItemInfo item : mItems) {
                globalVariable.mMultipleTypeItemList.add(
                        new MultipleTypeItem(item.getContentType(), item.getPickerType(), item.getUri()));
            }
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public SelectedItemInfo getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change when items are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and only rebound.
        View view = convertView != null ? convertView
                : mInflater.inflate(R.layout.selected_item_entry, parent, false);
        final SelectedItemInfo item = getItem(position);
        ImageView icon = (ImageView) view.findViewById(R.id.selected_item_icon);
        // An app icon is preferred. Otherwise the content type chooses between the folder icon and
        // the generic file icon.
        if (item.getAppIcon() != null) {
            icon.setImageDrawable(item.getAppIcon());
        } else {
            icon.setImageResource(item.getContentType() == ConstantValue.ContentType.TYPE_FOLDER
                    ? R.drawable.ic_folder : R.drawable.icon_other_file);
        }
        ((TextView) view.findViewById(R.id.selected_item_name)).setText(item.getFileName());
        // The click listener is set again on each bind, so a recycled row cancels the item it now
        // shows, not the one it showed before.
        view.findViewById(R.id.selected_item_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.OnSelectItemCancel(item.getUri());
                }
            }
        });
        return view;
    }
}
