/*
 * Adapter that shows File entries with an icon, a name and a checkbox, and keeps its own list of
 * checked file Uris. Each row's checkbox is set from that list when the row is bound. A user
 * toggle updates the list through setChecked and reports the position to the
 * OnSelectedItemChangedListener given at construction. The owner replaces rows with setListItems
 * and can overwrite the checked set with updateCheckedItemUriList. When hideFolder is set,
 * directories show no checkbox.
 */
package com.teltario.zenlink.multicustompicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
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
import com.teltario.zenlink.utils.ThumbnailUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FilePickerAdapter extends BaseAdapter {
    private final String TAG = "FileListAdapter";
    /**
     * Root of external storage. A row whose path equals it shows the sdcard_directory string
     * instead of its name.
     */
    public static final String EXTERNAL_BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    private List<File> mData;
    private List<Uri> mCheckedItemUri;
    private Context mContext;
    private boolean mHideFolder = false;
    private final LayoutInflater mInflater;
    private AbstractPickerFragment.OnSelectedItemChangedListener mOnSelectedItemChangedListener;

    public FilePickerAdapter(Context context, AbstractPickerFragment.OnSelectedItemChangedListener listener, boolean hideFolder) {
        mData = new ArrayList<>();
        mCheckedItemUri = new ArrayList<>();
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mOnSelectedItemChangedListener = listener;
        mHideFolder = hideFolder;
    }

    public void clear() {
        if (mData != null) {
            mData.clear();
        }
        notifyDataSetChanged();
    }

    public File getItem(int i) {
        return mData.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    public int getCount() {
        return (null == mData) ? 0 : mData.size();
    }

    /**
     * The given list is kept, not copied, so later changes by the caller appear after the next
     * redraw. A null list makes getCount return 0.
     */
    public void setListItems(List<File> list) {
        mData = list;
        notifyDataSetChanged();
    }

    /**
     * Replaces the contents of the adapter's own list, so the caller's list is not shared. No
     * redraw is triggered here.
     */
    public void updateCheckedItemUriList(List<Uri> uriList) {
        if (mCheckedItemUri == null) {
            mCheckedItemUri = new ArrayList<>();
        } else {
            mCheckedItemUri.clear();
        }
        mCheckedItemUri.addAll(uriList);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;

        if((convertView == null)) {
            vi = mInflater.inflate(R.layout.file_picker_entry, parent, false);
            holder = new ViewHolder(vi);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        final File fileItem = getItem(position);
        final Uri uri = Uri.fromFile(mData.get(position));
        holder.tvFileName.setText(
                fileItem.getPath().compareTo(EXTERNAL_BASE_PATH) == 0 ?
                        mContext.getString(R.string.sdcard_directory) :
                        fileItem.getName());

        int id = fileItem.isDirectory() ? R.drawable.ic_folder_google: R.drawable.empty_photo;
        // The icon is decoded on every bind and rounded by the thumbnail_radius dimension.
        Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(), id);
        bm = ThumbnailUtils.getRoundedCornerBitmap(bm, mContext.getResources().getDimension(R.dimen.thumbnail_radius));
        holder.ivThumbnail.setImageBitmap(bm);
        holder.checkbox.setTag(Integer.valueOf(position));
        // A recycled view's checkbox still carries the previous row's listener, so this row's
        // listener is set before setChecked below. When binding changes the box, the
        // isChecked(uri) != isChecked guard finds both values equal, because both come from
        // mCheckedItemUri. Binding therefore never reports a change; only user taps do.
        holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The position comes from the tag set just above on the same checkbox.
                final int position = (int) compoundButton.getTag();
                if (isChecked(uri) != isChecked) {
                    setChecked(uri, isChecked);
                    if (mOnSelectedItemChangedListener != null) {
                        mOnSelectedItemChangedListener.onSelectedItemChanged(position, isChecked);
                    } else {
                        Log.e(TAG, "mOnSelectedItemChangedListener is NULL !!!");
                    }
                }
            }
        });
        holder.checkbox.setChecked(mCheckedItemUri.contains(uri));

        if (fileItem.isDirectory() && mHideFolder) {
            holder.checkbox.setVisibility(View.GONE);
        } else {
            holder.checkbox.setVisibility(View.VISIBLE);
        }

        return vi;
    }

    /**
     * ENG: Check the assigned Uri is checked or not.
     * CHT: 檢查特定的Uri是否已被選取.
     * @param full full Uri
     * @return true if checked and false if unchecked.
     */
    public boolean isChecked(Uri full) {
        return mCheckedItemUri.contains(full);
    }

    /**
     * ENG: Check All assigned UriList is checked or not.
     * CHT: 檢查特定的UriList是否已全被選取.
     * @param fullList UriList
     * @return true if checked and false if unchecked.
     */
    public boolean isChecked(List<Uri> fullList) {
        // containsAll returns true for an empty fullList.
        return mCheckedItemUri.containsAll(fullList);
    }

    /**
     * ENG: Set the check status of assigned Uri.
     * CHT: 設定特定Uri的檢查狀態.
     * @param uri full Uri
     * @param isChecked check status (true when check and false when unchecked)
     */
    public void setChecked(Uri uri, boolean isChecked) {
        // Adding does not check for duplicates, but getView calls this only when the Uri is not
        // yet in the list.
        if (isChecked) {
            mCheckedItemUri.add(uri);
        } else {
            if (mCheckedItemUri.contains(uri)) {
                mCheckedItemUri.remove(uri);
            }
        }
        // Redraws every row so that checkbox states follow the list.
        notifyDataSetChanged();
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView ivThumbnail;
        TextView tvFileName;
        CheckBox checkbox;
        public ViewHolder(View view) {
            ivThumbnail = (ImageView) view.findViewById(R.id.imageview);
            tvFileName = (TextView) view.findViewById(R.id.text_filename);
            checkbox = (CheckBox) view.findViewById(R.id.checkbox);
            checkbox.setButtonDrawable(R.drawable.custom_btn_check_holo_light);
        }
    }
}
