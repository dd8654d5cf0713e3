/*
 * Binds history rows to a plain, non-swipe transfer list item. newView inflates the row, caches
 * its views in a ViewHolder and hides the progress bar. bindView reads each column by name,
 * skipping any the cursor lacks, and shows the name, a send or receive icon, a thumbnail, the size
 * and a completed or canceled status. The two direction bitmaps and both status strings are loaded
 * once in the constructor and shared by every row.
 */
package com.teltario.zenlink.history;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltario.zenlink.R;
import com.teltario.zenlink.datastructure.ConstantValue.ContentType;
import com.teltario.zenlink.records.ShareItem.ShareItemState;
import com.teltario.zenlink.utils.ThumbnailUtils;
import com.teltario.zenlink.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ShareLinkCursorAdapter extends CursorAdapter {

    private Context mContext;
    private LayoutInflater myLayoutInflater;

    private DisplayImageOptions mDisplayImgOpt_default;

    /**
     * Decoded once here; every row is given these same bitmap instances.
     */
    private Bitmap mBMP_RX;
    private Bitmap mBMP_TX;

    private String mStr_Complete;

    private String mStr_Cancel;

    public ShareLinkCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        mContext = context;
        myLayoutInflater = LayoutInflater.from(mContext);

        mBMP_RX = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.zenlink_ic_transfer_item_receive);
        mBMP_TX = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.zenlink_ic_transfer_item_send);
        mStr_Complete = mContext.getString(R.string.completed);

        // Shown in red for each row whose Status is not COMPLETED.
        mStr_Cancel = mContext.getString(R.string.share_state_canceling);

        // Sets up the global image loader so bindView can use ImageLoader.getInstance(); loading,
        // empty and failed images all show icon_sl_45, cached in memory and on disk.
        ThumbnailUtils.initGlobalImageLoader(context.getApplicationContext());
        mDisplayImgOpt_default = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_sl_45 /* stub_id */)
                .showImageForEmptyUri(R.drawable.icon_sl_45 /* empty_id */)
                .showImageOnFail(R.drawable.icon_sl_45 /* error_id */)
                .cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(ThumbnailUtils.mBitmapConfig)
                .considerExifParams(true).build();

    }

    public View newView(Context context, Cursor cursor, ViewGroup parent){
        View view;
        ViewHolder viewHolder;

        // Inflated without a parent; view lookups happen once here, and the holder is kept as the
        // view's tag for bindView.
        view = myLayoutInflater.inflate(R.layout.zenlink_file_transfer_list_item, null);
        viewHolder = new ViewHolder();
        viewHolder.mThumbnail = (ImageView) view.findViewById
                (R.id.file_transfer_item_thumbnail);
        viewHolder.mTransferType = (ImageView) view.findViewById
                (R.id.file_transfer_list_item_transfer_type);
        viewHolder.fileTitle = (TextView) view.findViewById(R.id.title);
        viewHolder.fileSize = (TextView) view.findViewById(R.id.status);
        viewHolder.fileStatus = (TextView) (view.findViewById
                (R.id.file_transfer_list_item_status_text));
        // Title and size text stay black, and only the status color changes per row in bindView.
        viewHolder.fileTitle.setTextColor(Color.BLACK);
        viewHolder.fileSize.setTextColor(Color.BLACK);

        // History entries are finished transfers, so no progress is shown
        ProgressBar mProgress = (ProgressBar) view.findViewById(R.id.file_transfer_list_progress_bar);
        mProgress.setVisibility(View.GONE);

        view.setTag(viewHolder);

        return view;
    }

    /**
     * Caches one row's views; fileSize is the view with id status and shows the size, while
     * fileStatus shows the completed or canceling text.
     */
    public class ViewHolder {
        ImageView mThumbnail;
        ImageView mTransferType;
        TextView fileTitle;
        TextView fileSize;

        TextView fileStatus;
    }

    /**
     * Fills a recycled row from the cursor's current position; each field is written only when its
     * column exists, so a missing column leaves that view as the previous binding set it.
     */
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        int idx_FILENAME = cursor.getColumnIndex("FileName");
        int idx_SIZE = cursor.getColumnIndex("Size");
        int idx_TXRX = cursor.getColumnIndex("TXRX");
        int idx_STATUS = cursor.getColumnIndex("Status");
        int idx_SLTYPE = cursor.getColumnIndex("SLType");
        int idx_URISTRING = cursor.getColumnIndex("URI");
        int idx_PREFER_SDCARD = cursor.getColumnIndex("PreferSDCard");
        String aUriString = null;
        boolean aPreferSDCard = false;

        if (idx_FILENAME != -1) {
            viewHolder.fileTitle.setText(cursor.getString(idx_FILENAME));
        }

        if (idx_URISTRING != -1) {
            aUriString = cursor.getString(idx_URISTRING);
        }

        if (idx_TXRX != -1) {
            String tXRX = cursor.getString(idx_TXRX);
            // 'RX', in any letter case, means received, and every other value shows the send
            // bitmap.
            if (tXRX.compareToIgnoreCase("RX") == 0) {
                viewHolder.mTransferType.setImageBitmap(mBMP_RX);
            } else {
                viewHolder.mTransferType.setImageBitmap(mBMP_TX);
            }
        }

        if (idx_PREFER_SDCARD != -1){
            int preferSDCard = cursor.getInt(idx_PREFER_SDCARD);
            // Only 1 counts as preferring the SD card, and the flag is passed to the thumbnail
            // lookup.
            if(preferSDCard == 1){
                aPreferSDCard = true;
            }else{
                aPreferSDCard = false;
            }
        }

        ContentType aSLType;

        // A thumbnail is requested only when both the type column and a URI are present; the
        // stored SLType int is first mapped to a ContentType.
        if (idx_SLTYPE != -1 && aUriString != null) {
            int type = cursor.getInt(idx_SLTYPE);
            aSLType = ContentType.valueOf(type);

            ImageLoader.getInstance().displayImage(
                    ThumbnailUtils.getThumbnailUriStrFromURiString(context,
                            aUriString, aSLType, aPreferSDCard),
                    viewHolder.mThumbnail, mDisplayImgOpt_default);
        }

        if (idx_SIZE != -1) {
            long size = cursor.getLong(idx_SIZE);
            viewHolder.fileSize.setText(Utils.makeSizeString(size));
        }

        if (idx_STATUS != -1) {
            int status = cursor.getInt(idx_STATUS);
            ShareItemState itemState = ShareItemState.valueOf(status);
            // Every state other than COMPLETED, not just canceled ones, shows the red canceling
            // text.
            if (itemState == ShareItemState.COMPLETED) {
                viewHolder.fileStatus.setTextColor(Color.BLACK);
                viewHolder.fileStatus.setText(mStr_Complete);
            } else {
                viewHolder.fileStatus.setTextColor(Color.RED);
                viewHolder.fileStatus.setText(mStr_Cancel);
            }
        }
    }
}
