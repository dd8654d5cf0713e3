/*
 * Binds MediaStore cursor rows into picker cells whose layout, row parsing and thumbnail source
 * all follow one integer picker type: 10 audio, 20 image, 30 video, and 21 and 31 bucket rows.
 * Image and audio thumbnails go through the shared ImageLoader. Video frames are decoded on two
 * HandlerThreads and posted back to the thread that built the adapter, and the cell's position tag
 * is checked at each hop so a recycled view keeps only its own frame. Checked state lives in one
 * Uri list, and for types 20 and 30 the parent folder Uri in that list marks every row as checked.
 * Cursor reads are done under the cursor's own lock, and clearGetVideoFrameTasks stops the frame
 * threads.
 */
package com.teltario.zenlink.multicustompicker;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.zenlink.GlobalVariable;
import com.teltario.zenlink.R;
import com.teltario.zenlink.datastructure.ConstantValue;
import com.teltario.zenlink.datastructure.DataItem;
import com.teltario.zenlink.utils.DBUtils;
import com.teltario.zenlink.utils.LayoutUtils;
import com.teltario.zenlink.utils.ShareLinkImagDownloader;
import com.teltario.zenlink.utils.ThumbnailUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements ImageLoadingListener only to record image uris that failed to load; the other three
 * callbacks do nothing.
 */
public class MediaStorePickerAdapter extends CursorAdapter implements ImageLoadingListener {
    private final String TAG = "MediaStorePickerAdapter";
    private final String HANDLERTHREADNAME = "VideoFrameThread";
    private final String BACKGROUNDHANDLERTHREADNAME = "VideoFrameBackgroundThread";
    private final String DATAITEMPATH = "DataItemPath";
    /**
     * Message code used by both frame handlers; clearGetVideoFrameTasks removes pending requests
     * by this code.
     */
    private final int GETTHUMBNAIL = 0;
    LayoutInflater mLayoutInflater;
    private Context mContext;
    private int mScreenWidth;
    /**
     * Filled from the constructor's flags argument, which is also passed to CursorAdapter as its
     * flags, so one value serves both roles.
     */
    protected int mPickerType = -1;
    /**
     * Read only by isParentFolderChecked; stays null when the short constructor is used.
     */
    private Uri mParentFolderUri;
    private boolean mHideFolder = false;
    /**
     * Single store of checked state: bucket rows put folder file Uris here, other rows put item
     * Uris.
     */
    private List<Uri> mCheckedItemUriList = new ArrayList<Uri>();
    private HandlerThread mGetVideoFrameThread;
    private GetVideoFrameHandler mGetVideoFrameHandler;
    private HandlerThread mGetFirstVideoFrameThread;
    private GetVideoFrameHandler mGetFirstVideoFrameHandler;
    private Handler mUIHandler;
    private DisplayImageOptions mDisplayImgOpt_default;
    private AbstractPickerFragment.OnSelectedItemChangedListener mOnSelectedItemChangedListener;

    /**
     * Leaves mScreenWidth at 0, mParentFolderUri null and mHideFolder false, so the parent-folder
     * check then matches only a null entry in the checked list.
     */
    public MediaStorePickerAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mLayoutInflater = LayoutInflater.from(context);
        mContext = context;
        mPickerType = flags;

        // Sets up the global ImageLoader before setData can call displayImage on it.
        ThumbnailUtils.initGlobalImageLoader(context.getApplicationContext());

        // Each adapter starts its own pair of frame threads, which run until
        // clearGetVideoFrameTasks quits them.
        initGetFrameThreads();

        // Rows show the loading colour while fetching, and thumb_file for an empty or failed uri;
        // results are cached in memory and on disk.
        mDisplayImgOpt_default = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.thumbnail_loading_bg)
                .showImageForEmptyUri(R.drawable.thumb_file)
                .showImageOnFail(R.drawable.thumb_file)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(ThumbnailUtils.mBitmapConfig)
                .considerExifParams(true)
                .build();
    }

    public MediaStorePickerAdapter(Context context, Cursor c, int flags, int screenWidth,
                                   Uri parentFolderUri, boolean hideFolder) {
        super(context, c, flags);
        mLayoutInflater = LayoutInflater.from(context);
        mContext = context;
        mPickerType = flags;
        mScreenWidth = screenWidth;
        mParentFolderUri = parentFolderUri;
        mHideFolder = hideFolder;

        ThumbnailUtils.initGlobalImageLoader(context.getApplicationContext());

        initGetFrameThreads();

        mDisplayImgOpt_default = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.thumbnail_loading_bg)
                .showImageForEmptyUri(R.drawable.thumb_file)
                .showImageOnFail(R.drawable.thumb_file)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(ThumbnailUtils.mBitmapConfig)
                .considerExifParams(true)
                .build();

    }

    private void initGetFrameThreads() {
        mGetVideoFrameThread = new HandlerThread(HANDLERTHREADNAME);
        // The thread must be started before getLooper, which waits until the thread's Looper
        // exists.
        mGetVideoFrameThread.start();
        mGetVideoFrameHandler = new GetVideoFrameHandler(mGetVideoFrameThread.getLooper());

        mGetFirstVideoFrameThread = new HandlerThread(BACKGROUNDHANDLERTHREADNAME);
        mGetFirstVideoFrameThread.start();
        mGetFirstVideoFrameHandler = new GetVideoFrameHandler(mGetFirstVideoFrameThread.getLooper());

        // A Handler built with no Looper binds to the calling thread, so the constructor must run
        // on a thread with a Looper, and decoded frames are applied on that thread.
        mUIHandler = new Handler();
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    /**
     * The row is moved to and bound under the cursor's lock, the lock the pickers' parse tasks
     * take while they move the same cursor on pool threads.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        synchronized (getCursor()) {
            return super.getView(position, convertView, parent);
        }
    }

    @Override
    public long getItemId(int position) {
        Cursor cursor = getCursor();
        // With no cursor, every id is 0.
        if (cursor == null) {
            return 0;
        }
        // Same lock as getView and bindView, since getItemId moves the shared cursor.
        synchronized (cursor) {
            return super.getItemId(position);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = null;

        // Picks the layout from the picker type; both bucket types share one layout.
        switch (mPickerType) {
            case 10:
                view = mLayoutInflater.inflate(R.layout.media_picker_audio_item, parent, false);
                break;
            case 20:
                view = mLayoutInflater.inflate(R.layout.media_picker_image_item, parent, false);
                break;
            case 21:
            case 31:
                view = mLayoutInflater.inflate(R.layout.media_picker_bucket_item, parent, false);
                break;
            case 30:
                view = mLayoutInflater.inflate(R.layout.media_picker_video_item, parent, false);
                break;
            default:
                // Other picker types produce no view.
                return null;
        }

        RelativeLayout layoutImageItem = (RelativeLayout) view.findViewById(R.id.layout_image_item);
        if (layoutImageItem != null) {
            // Set item width and height
            layoutImageItem.getLayoutParams().width = LayoutUtils.getGridWidth(mContext,
                    mScreenWidth, LayoutUtils.getMode(mContext));
            layoutImageItem.getLayoutParams().height = LayoutUtils.getGridWidth(mContext,
                    mScreenWidth, LayoutUtils.getMode(mContext));
            layoutImageItem.requestLayout();
        }

        // The holder stored in the view tag lets setData reach the child views without another
        // search.
        ViewHolder mHolder = new ViewHolder();

        mHolder.ivThumbnail = (ImageView) view.findViewById(R.id.thumbnail_imageView);
        mHolder.tvBucketName = (TextView) view.findViewById(R.id.tv_bucket_name);
        mHolder.tvFileName = (TextView) view.findViewById(R.id.filename_textView);
        mHolder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
        // Every layout inflated above must contain R.id.checkbox, since it is used here without a
        // null check.
        mHolder.checkbox.setButtonDrawable(R.drawable.btn_check_holo_selector);
        view.setTag(mHolder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The lock is reentrant, so it also holds when getView already locked this cursor; it
        // keeps the row parse and getPosition on the same row.
        synchronized (cursor) {
            switch (mPickerType) {
                case 10:
                    DataItem dataitem = DBUtils.queryAudioData(cursor);
                    setData(view, dataitem, ConstantValue.ContentType.TYPE_AUDIO, cursor.getPosition());
                    break;
                case 20:
                    dataitem = DBUtils.queryImageData(cursor);
                    setData(view, dataitem, ConstantValue.ContentType.TYPE_IMAGE, cursor.getPosition());
                    break;
                case 21:
                    // Both bucket types parse rows the same way and differ only in the content
                    // type used for thumbnails.
                    dataitem = DBUtils.queryBucketData(cursor, mContext, 21);
                    setData(view, dataitem, ConstantValue.ContentType.TYPE_IMAGE, cursor.getPosition());
                    break;
                case 30:
                    dataitem = DBUtils.queryVideoData(cursor);
                    setData(view, dataitem, ConstantValue.ContentType.TYPE_VIDEO, cursor.getPosition());
                    break;
                case 31:
                    dataitem = DBUtils.queryBucketData(cursor, mContext, 31);
                    setData(view, dataitem, ConstantValue.ContentType.TYPE_VIDEO, cursor.getPosition());
                    break;
            }
        }
    }


    /**
     * Fills one recycled cell: the label, then the thumbnail, then the checkbox. position is the
     * cursor row and tags both the image and the checkbox.
     */
    private void setData(View view, DataItem dataitem, ConstantValue.ContentType contentType, int position) {
        try {
            ViewHolder mHolder = (ViewHolder) view.getTag();
            // Bucket layouts show the name with a count, for example "Camera (12)". Other layouts
            // show the file name. For bucket rows the context must be a GlobalVariable.
            if (mHolder.tvBucketName != null) {
                String showName = ((GlobalVariable) mContext).getShowName(dataitem.getbucketname(), dataitem.getpath());
                mHolder.tvBucketName.setText(showName + " (" + dataitem.getbucketitemcount() + ")");
            } else if (mHolder.tvFileName != null) {
                mHolder.tvFileName.setText(dataitem.getname());
            }

            if (mHolder.ivThumbnail != null) {
                if (ConstantValue.ContentType.TYPE_VIDEO == contentType) {
                    // Clears the recycled view at once, so the previous row's frame is not shown
                    // while this one decodes.
                    ColorDrawable colorDrawable = new ColorDrawable(mContext.getResources().getColor(R.color.thumbnail_loading_bg));
                    mHolder.ivThumbnail.setImageDrawable(colorDrawable);
                    Message msg;
                    // The frame handlers compare this tag with msg.arg1 to skip or drop work for a
                    // view now bound to another row.
                    mHolder.ivThumbnail.setTag(position);

                    // Row 0 has its own thread, so its frame does not wait behind requests queued
                    // for other rows.
                    if (position == 0) {
                        msg = mGetFirstVideoFrameHandler.obtainMessage(GETTHUMBNAIL);
                    } else {
                        msg = mGetVideoFrameHandler.obtainMessage(GETTHUMBNAIL);
                    }
                    Bundle data = new Bundle();
                    data.putString(DATAITEMPATH, dataitem.getpath());
                    msg.setData(data);
                    msg.arg1 = position;
                    msg.obj = mHolder.ivThumbnail;
                    msg.sendToTarget();
                } else {
                    // Images and audio load through ImageLoader with this adapter as listener, so
                    // failures reach onLoadingFailed.
                    ImageLoader.getInstance().displayImage(
                            ThumbnailUtils.getThumbnailUriStrFromURiString(mContext, dataitem.geturi().toString(), contentType, false),
                            mHolder.ivThumbnail, mDisplayImgOpt_default, this);
                }
            }
            if (mHolder.checkbox != null) {
                Uri uri;
                switch (mPickerType) {
                    case 21:
                    case 31:
                        String bName = dataitem.getbucketname();
                        String fPath = dataitem.getpath();
                        // Cuts the file path just after the bucket name. Example: path
                        // "/sdcard/DCIM/Camera/a.jpg" with bucket "Camera" finds "Camera/" at 13,
                        // and 13 + 6 gives "/sdcard/DCIM/Camera".
                        String bPath = fPath.substring(0, fPath.lastIndexOf(bName + "/") + bName.length());
                        uri = Uri.fromFile(new File(bPath));
                        if (mHideFolder) {
                            mHolder.checkbox.setVisibility(View.INVISIBLE);
                            mHolder.checkbox.setEnabled(false);
                        }
                        break;
                    default:
                        uri = dataitem.geturi();
                        break;
                }
                // The listener reads the Uri and position from tags, so a recycled checkbox always
                // acts on its current row.
                mHolder.checkbox.setTag(R.id.tag_image_parent_folder_uri, uri);
                mHolder.checkbox.setTag(R.id.tag_image_position, position);
                mHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Uri uri = (Uri) buttonView.getTag(R.id.tag_image_parent_folder_uri);
                        int position = (int) buttonView.getTag(R.id.tag_image_position);
                        // Acts only when the stored state differs. This makes the programmatic
                        // setChecked below a no-op, so binding fires no callback.
                        if (isChecked(uri) != isChecked) {
                            // While the whole folder is checked, the list is left as it is and the
                            // listener is asked to handle the single uncheck.
                            if (isParentFolderChecked()) {
                                if (mOnSelectedItemChangedListener != null) {
                                    mOnSelectedItemChangedListener.onSingleItemUnchecked(uri, position);
                                } else {
                                    Log.e(TAG, "mOnSelectedItemChangedListener is NULL !!!");
                                }
                            } else {
                                setChecked(uri, isChecked);
                                if (mOnSelectedItemChangedListener != null) {
                                    mOnSelectedItemChangedListener.onSelectedItemChanged(position, isChecked);
                                } else {
                                    Log.e(TAG, "mOnSelectedItemChangedListener is NULL !!!");
                                }
                            }
                        }
                    }
                });
                // Called after the new listener is set; the guard above keeps it from changing any
                // state.
                mHolder.checkbox.setChecked(isChecked(uri));
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    public boolean isChecked(Uri uri) {
        // For types 20 and 30, a checked parent folder makes every Uri read as checked.
        return isParentFolderChecked() ? true : mCheckedItemUriList.contains(uri);
    }

    public boolean isChecked(List<Uri> uris) {
        // An empty list returns true, as containsAll does.
        return isParentFolderChecked() ? true : mCheckedItemUriList.containsAll(uris);
    }

    private boolean isParentFolderChecked() {
        // Only types 20 and 30 take part; bucket types always return false here.
        return mPickerType == 20 || mPickerType == 30 ?
                mCheckedItemUriList.contains(mParentFolderUri) : false;
    }

    /**
     * add does not skip a Uri that is already present, and remove drops only one copy. The
     * checkbox listener only adds a Uri when it is absent.
     */
    public void setChecked(Uri uri, boolean isChecked) {
        if (isChecked) {
            mCheckedItemUriList.add(uri);
        } else {
            mCheckedItemUriList.remove(uri);
        }
    }

    public void updateCheckedItemUriList(List<Uri> list) {
        // Copies the given Uris into the adapter's own list, replacing the old selection.
        mCheckedItemUriList.clear();
        mCheckedItemUriList.addAll(list);
    }

    public String getSelectedBucketID(int position) {
        Cursor c;
        String selectedBucketID = null;
        int BucketIDIdx;
        try {
            synchronized (getCursor()) {
                // getItem moves the shared cursor to position and returns it, hence the lock.
                c = (Cursor) getItem(position);
                // A missing column throws IllegalArgumentException, which the catch below does not
                // handle.
                BucketIDIdx = c.getColumnIndexOrThrow("bucket_id");
                selectedBucketID = c.getString(BucketIDIdx);
            }
        } catch (NullPointerException e) {
            // A null cursor or row ends here and returns null.
            e.printStackTrace();
        }

        return selectedBucketID;
    }

    /**
     * Same lookup as getSelectedBucketID for "bucket_display_name".
     */
    public String getSelectedBucketDisplayName(int position) {
        Cursor c;
        String selectedBucketDiaplayName = null;
        int BucketDiaplayNameIdx;
        try {
            synchronized (getCursor()) {
                c = (Cursor) getItem(position);
                BucketDiaplayNameIdx = c.getColumnIndexOrThrow("bucket_display_name");
                selectedBucketDiaplayName = c.getString(BucketDiaplayNameIdx);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return selectedBucketDiaplayName;
    }

    /**
     * A field stays null when the inflated layout lacks that view; setData checks each before use.
     */
    class ViewHolder {
        ImageView ivThumbnail;
        TextView tvBucketName;
        TextView tvFileName;
        CheckBox checkbox;
    }

    /**
     * Runs on a frame thread: decodes one video frame per message and posts it to mUIHandler.
     */
    class GetVideoFrameHandler extends Handler {
        public GetVideoFrameHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            String path = data.getString(DATAITEMPATH);

            final ImageView imageview = (ImageView) msg.obj;
            final int position = msg.arg1;

            switch (msg.what) {
                case GETTHUMBNAIL:
                    // Skips decoding when the view has been rebound to another row since the
                    // request was sent.
                    if (msg.arg1 == (int) imageview.getTag()) {
                        try {
                            Bitmap bitmap = ThumbnailUtils.getLocalVideoFrame(path, mContext);
                            if (bitmap == null) {
                                // Falls back to the thumb_video drawable when no frame could be
                                // taken.
                                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.thumb_video);
                            }
                            final Bitmap frame = bitmap;
                            if (msg.arg1 == (int) imageview.getTag()) // check again, the view may have been recycled meanwhile
                                mUIHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The view may also be recycled before this runs on the UI thread.
                                        if (position == (int) imageview.getTag()) {
                                            // run is called directly because this block already
                                            // runs on the UI handler's thread.
                                            new UpdateVideoFrameRunnable(imageview, frame).run();
                                        }
                                    }
                                });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Sets the bitmap on the view when run, so it must run on the thread that owns the view.
     */
    public class UpdateVideoFrameRunnable implements Runnable {
        ImageView mImageView;
        Bitmap mBitmap;

        public UpdateVideoFrameRunnable(ImageView imageview, Bitmap bitmap) {
            mImageView = imageview;
            mBitmap = bitmap;
        }

        @Override
        public void run() {
            mImageView.setImageBitmap(mBitmap);
        }
    }

    public void setOnSelectedItemChangedListener(AbstractPickerFragment.OnSelectedItemChangedListener listener) {
        mOnSelectedItemChangedListener = listener;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {

    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        Log.d(TAG, "displayimage failed, uri = :" + imageUri);
        // Records the failed uri with ShareLinkImagDownloader.
        ShareLinkImagDownloader.addFailedUri(imageUri);

    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {

    }

    /**
     * Removes queued frame requests, then quits both threads and nulls their handlers. A frame
     * already being decoded still finishes and posts. Afterwards video rows can no longer send
     * requests, because the handlers are null.
     */
    public void clearGetVideoFrameTasks() {
        try {
            mGetVideoFrameHandler.removeMessages(GETTHUMBNAIL);
            mGetVideoFrameHandler = null;
            mGetVideoFrameThread.interrupt();
            mGetVideoFrameThread.quit();
            mGetVideoFrameThread = null;

            mGetFirstVideoFrameHandler.removeMessages(GETTHUMBNAIL);
            mGetFirstVideoFrameHandler = null;
            mGetFirstVideoFrameThread.interrupt();
            mGetFirstVideoFrameThread.quit();
            mGetFirstVideoFrameThread = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
