/*
 * List adapter that shows app entries, each with an icon, a label and a checkbox. Checked state is
 * kept as a list of package names rather than row positions, so recycled rows show the right
 * state. Toggling a checkbox updates that list and reports the position and new state to the
 * listener given at construction. The owning page can replace the checked names with
 * updateCheckedItemPkgNameList and the entries with updateItemList.
 */
package com.teltario.zenlink.multicustompicker;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.zenlink.R;
import com.teltario.zenlink.datastructure.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class ApkPickerAdapter extends BaseAdapter {
    private final String TAG = "ApkPickerAdapter";
    /**
     * Held by reference; updateItemList clears and refills this same list object.
     */
    private List<AppInfo> mlistAppInfo = null;
    LayoutInflater infater = null;
    /**
     * The checkbox listener adds a name only when it is absent.
     */
    private List<String> mCheckedItemPkgNameList;
    private AbstractPickerFragment.OnSelectedItemChangedListener mOnSelectedItemChangedListener;

    public ApkPickerAdapter(Context context, List<AppInfo> listAppInfo, AbstractPickerFragment.OnSelectedItemChangedListener listener) {
        infater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mlistAppInfo = listAppInfo;
        mOnSelectedItemChangedListener = listener;
        mCheckedItemPkgNameList = new ArrayList<String>();
    }

    @Override
    public int getCount() {
        return mlistAppInfo == null ? 0 : mlistAppInfo.size();
    }

    @Override
    public Object getItem(int position) {
        return mlistAppInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not identify rows.
        return 0;
    }

    @Override
    public View getView(int position, View convertview, final ViewGroup parent) {
        ViewHolder holder;
        View view;

        // A recycled view without a holder tag is not reused and a new row is inflated.
        if (convertview == null || convertview.getTag() == null) {
            view = infater.inflate(R.layout.media_picker_file_item, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertview;
            holder = (ViewHolder) convertview.getTag();
        } // set icon, title, name

        AppInfo app = (AppInfo) getItem(position);
        holder.ivThumbnail.setImageDrawable(app.getAppIcon());
        holder.tvFileName.setText(app.getAppLabel());

        // Set data for coming checked-listener
        holder.checkbox.setTag(R.id.thumbnail_imageView, position);
        holder.checkbox.setTag(R.id.filename_textView, app.getPkgName());

        holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int position = (Integer) buttonView.getTag(R.id.thumbnail_imageView);
                String pkgName = (String) buttonView.getTag(R.id.filename_textView);
                // compare data item between new data and old data.
                if (isChecked(pkgName) != isChecked) {
                    // update local data structure.
                    setChecked(pkgName, isChecked);
                    if (mOnSelectedItemChangedListener != null) {
                        mOnSelectedItemChangedListener.onSelectedItemChanged(position, isChecked);
                    } else {
                        Log.e(TAG, "mOnSelectedItemChangedListener is NULL !!!");
                    }
                }

            }
        });

        // Runs after the tags and listener are set, so the guard above sees this row's package
        // name.
        holder.checkbox.setChecked(isChecked(app.getPkgName()));

        return view;
    }

    public boolean isChecked(String str) {
        return mCheckedItemPkgNameList.contains(str);
    }

    /**
     * Returns true for an empty list, as containsAll does.
     */
    public boolean isChecked(List<String> itemList) {
        return mCheckedItemPkgNameList.containsAll(itemList);
    }

    /**
     * Removing a name that is absent changes nothing; either way, visible rows are rebound.
     */
    public void setChecked(String itemPkgName, boolean isChecked) {
        if (isChecked) {
            mCheckedItemPkgNameList.add(itemPkgName);
        } else {
            mCheckedItemPkgNameList.remove(itemPkgName);
        }
        notifyDataSetChanged();
    }

    /**
     * Does not notify, so rows already on screen keep their old checkbox state until rebound.
     */
    public void updateCheckedItemPkgNameList(List<String> itemList) {
        mCheckedItemPkgNameList.clear();
        mCheckedItemPkgNameList.addAll(itemList);
    }

    public void updateItemList(List<AppInfo> listAppInfo) {
        // Clears in place. If the argument is the same list object, its contents are kept as is.
        // Null leaves the list empty.
        if (listAppInfo != mlistAppInfo) {
            mlistAppInfo.clear();
            if (listAppInfo != null) {
                mlistAppInfo.addAll(listAppInfo);
            }
        }
        // Notifies even when the same list was passed in.
        notifyDataSetChanged();
    }

    class ViewHolder {
        ImageView ivThumbnail;
        TextView tvFileName;
        CheckBox checkbox;

        public ViewHolder(View view) {
            ivThumbnail = (ImageView) view.findViewById(R.id.thumbnail_imageView);
            tvFileName = (TextView) view.findViewById(R.id.filename_textView);
            checkbox = (CheckBox) view.findViewById(R.id.checkbox);
            // The custom check drawable is applied once per inflated row.
            checkbox.setButtonDrawable(R.drawable.btn_check_holo_selector);
        }
    }
}
