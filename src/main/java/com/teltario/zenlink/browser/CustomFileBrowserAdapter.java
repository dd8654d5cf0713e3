/*
 * A list adapter that shows each File of a directory as a row with a name and a thumbnail. The
 * activity creates one per load and hands it a list through setListItems; clear empties that list
 * when the loader resets. getView recycles rows through ViewHolder tags, labels the external
 * storage root "sdcard", and asks the Universal Image Loader to show a thumbnail URI from
 * ThumbnailUtils chosen by the file's content type, falling back to a folder icon.
 */
package com.teltario.zenlink.browser;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.zenlink.R;
import com.teltario.zenlink.datastructure.ConstantValue;
import com.teltario.zenlink.utils.FileUtils;
import com.teltario.zenlink.utils.ThumbnailUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CustomFileBrowserAdapter  extends BaseAdapter {

    /**
     * Caches the two child views in the row's tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView   ivThumbnail;
        TextView    tvFileName;

        public ViewHolder(View view) {
            ivThumbnail = (ImageView)view.findViewById(R.id.ivThumbnail);
            tvFileName = (TextView)view.findViewById(R.id.tvFileName);
        }
    }

    private final LayoutInflater mInflater;
    private List<File>           mData;
    private Context              mContext;

    public static final String       EXTERNAL_BASE_PATH   = Environment.getExternalStorageDirectory().getAbsolutePath();

    private DisplayImageOptions    mDisplayImgOpt_default;

    public CustomFileBrowserAdapter(Context context) {
        // Starts with an empty list so getCount and getItem work before setListItems is called.
        mData = new ArrayList<File>();

        mContext = context;
        mInflater = LayoutInflater.from(context);

        // The global image loader must be set up before getView calls displayImage.
        ThumbnailUtils.initGlobalImageLoader(context.getApplicationContext());
        // The folder icon is shown while loading, for an empty URI and on failure, so a file
        // without a thumbnail also shows it.
        mDisplayImgOpt_default = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_folder)
                .showImageForEmptyUri(R.drawable.ic_folder)
                .showImageOnFail(R.drawable.ic_folder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    public void clear() {
        if (mData != null) {
            mData.clear();
        }
        notifyDataSetChanged();
    }



    @Override
    public File getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        // Null-safe because setListItems stores whatever list it is given, including null.
        return (mData == null) ? 0 : mData.size();
    }

    public void setListItems(List<File> data) {
        // Keeps the caller's list itself rather than a copy, so clear() empties that same list.
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        if (row == null) {
            row = mInflater.inflate(R.layout.filebrowser_cell, parent, false);
            holder = new ViewHolder(row);
            row.setTag(holder);

        } else {
            holder = (ViewHolder)row.getTag();
        }

        final File file = getItem(position);
        // Only an exact string match with the external storage root is shown as "sdcard"; any
        // other entry shows its last name segment.
        holder.tvFileName.setText(file.getPath().compareTo(EXTERNAL_BASE_PATH ) == 0 ? "sdcard" : file.getName());

        // Guarded because the cell layout may not provide a thumbnail view.
        if (holder.ivThumbnail != null) {
            // Load thumbnail for custom file browser
            ImageLoader.getInstance().displayImage(ThumbnailUtils.getThumbnailUriStrFromURiString(mContext,Uri.fromFile(file).toString(),
                    getContentType(file.getPath()), false), holder.ivThumbnail, mDisplayImgOpt_default);
        }

        return row;
    }

    /**
     * Directories map to TYPE_FOLDER; other files are classified by MIME prefix, for example
     * "video/mp4" gives TYPE_VIDEO and "text/plain" gives TYPE_FILE. Any exception, including a
     * null MIME type reaching startsWith, also yields TYPE_FILE.
     */
    private ConstantValue.ContentType getContentType(String path) {
        ConstantValue.ContentType type;
        try {
            File file = new File(path);
            boolean isFolder = file.isDirectory();
            if (isFolder) {
                type = ConstantValue.ContentType.TYPE_FOLDER;
            } else {
                String mimeType = FileUtils.parseFileType(path);
                if (mimeType.startsWith("audio")) {
                    type = ConstantValue.ContentType.TYPE_AUDIO;
                } else if (mimeType.startsWith("image")) {
                    type = ConstantValue.ContentType.TYPE_IMAGE;
                } else if (mimeType.startsWith("video")) {
                    type = ConstantValue.ContentType.TYPE_VIDEO;
                } else if (mimeType.startsWith("application/vnd.android.package-archive")) {
                    type = ConstantValue.ContentType.TYPE_APK;
                } else {
                    type = ConstantValue.ContentType.TYPE_FILE;
                }
            }
        } catch (Exception e) {
            type = ConstantValue.ContentType.TYPE_FILE;
        }

        return type;
    }
}
