/*
 * Adapter that shows a list of File entries as rows with a rounded folder or file icon, a name and
 * a last-modified date. The external storage root is labeled with the internal-storage string, and
 * neither it nor the app's Removable directory shows a date. Data is replaced by setListItems or
 * emptied by clear, each notifying attached views, and rows are recycled through a ViewHolder kept
 * in the row tag.
 */
package com.teltario.zenlink.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.zenlink.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CustomStorageAdapter extends BaseAdapter {

    private final String                TAG                     = "CustomStorageAdapter";
    private static final String         EXTERNAL_BASE_PATH      = Environment
                                                                        .getExternalStorageDirectory()
                                                                        .getAbsolutePath();
    private List<File>                  mData                   = new ArrayList<File>();
    private Context                     mContext;
    private final LayoutInflater        mInflater;
    private final int                   mCornerRadius;
    private final int                   mMargin;
    private String                      removableDirPath;

    public CustomStorageAdapter(Context aContext) {
        mContext = aContext;
        mInflater = LayoutInflater.from(aContext);
        final float density = aContext.getResources().getDisplayMetrics().density;
        // Converts dp to pixels with rounding: at density 1.5, 24 dp gives 24*1.5+0.5 = 36.5,
        // truncated to 36 px, and 12 dp gives 18 px.
        mCornerRadius = (int) (24.0f * density + 0.5f);
        mMargin = (int) (12.0f * density + 0.5f);
        // Compared exactly against each file path in getView to hide that row's date.
        removableDirPath = mContext.getApplicationInfo().dataDir + "/Removable";
    }

    public void clear() {
        // mData can be null after setListItems(null), so the guard avoids a crash, and getCount
        // then reports 0.
        if (mData != null) {
            mData.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public File getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        return mData.get(position);
    }

    @Override
    public long getItemId(int posision) {
        return posision;
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    public void setListItems(List<File> hList) {
        // The caller's list itself is kept, not copied, so later changes to it show on the next
        // redraw.
        this.mData = hList;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        // A row is inflated only when no recycled view is offered; otherwise the holder in its tag
        // is reused.
        if (row == null) {
            row = mInflater.inflate(R.layout.bottomlayout_item, parent, false);
            holder = new ViewHolder(row);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        File file = getItem(position);
        Uri uri = Uri.fromFile(mData.get(position));


        if (holder.tvFileName != null) {
            // compareTo returning 0 means the path equals the external storage root exactly; any
            // other spelling of that path shows the plain name.
            holder.tvFileName.setText(file.getPath().compareTo(EXTERNAL_BASE_PATH)==0?mContext.getResources().getString(R.string.menu_internal_storage):file.getName());
        }
        if (holder.tvDate != null) {
            if ((file.getPath().compareTo(EXTERNAL_BASE_PATH)== 0 || file
                    .getPath().compareTo(removableDirPath)== 0 )) {
                    holder.tvDate.setVisibility(View.GONE);
            } else {
                holder.tvDate.setVisibility(View.VISIBLE);
                Configuration conf = row.getResources().getConfiguration();
                final DateFormat shortDateFormat = android.text.format.DateFormat.getDateFormat(mContext);
                final DateFormat shortTimeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
                final Date d = new Date(file.lastModified());
                // Format depends on screen width in dp: 800 or more shows only the date, 320 or
                // less joins date and time with one space, and widths between, e.g. 360, use four
                // spaces.
                if (conf.screenWidthDp >= 800) {
                    holder.tvDate.setText(shortDateFormat.format(d));
                } else if (conf.screenWidthDp <= 320) {
                    holder.tvDate.setText(shortDateFormat.format(d) + " " + shortTimeFormat.format(d));
                } else {
                    holder.tvDate.setText(shortDateFormat.format(d) + "    " + shortTimeFormat.format(d));
                }
            }
        }
        if (holder.ivThumbnail != null) {
            // Decoded on every bind, bg_folder for directories and icon_other_file otherwise, then
            // passed with the thumbnail_corner_radius dimension to
            // ThumbnailUtils.getRoundedCornerBitmap.
            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(),
                    file.isDirectory() ? R.drawable.bg_folder : R.drawable.icon_other_file);
            Bitmap rounded =
                    ThumbnailUtils.getRoundedCornerBitmap(
                            bitmap, mContext.getResources()
                                    .getDimension(R.dimen.thumbnail_corner_radius));
            holder.ivThumbnail.setImageBitmap(rounded);
        }
        return row;
    }

    class ViewHolder {

        ImageView ivThumbnail;
        TextView  tvFileName;
        TextView  tvDate;
        CheckBox checkbox;

        /**
         * The row layout must contain tv_date and the checkbox, since both are used here without
         * null checks; each new row starts with its date visible and checkbox hidden.
         */
        public ViewHolder(View view) {
            ivThumbnail = (ImageView) view.findViewById(R.id.iv_thumbnail);
            tvFileName = (TextView) view.findViewById(R.id.tv_filename);
            tvDate = (TextView) view.findViewById(R.id.tv_date);
            checkbox = (CheckBox) view.findViewById(android.support.design.R.id.checkbox);

            tvDate.setVisibility(View.VISIBLE);
            checkbox.setVisibility(View.GONE);
        }
    }
}
