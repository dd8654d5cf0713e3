/*
 * Binds rows of the transfer history table to swipeable cards and turns taps on them into
 * callbacks. newView inflates each card once, caches its child views in a CardViewHolder, and
 * wires up the click and swipe listeners. bindView then fills that holder from the cursor's
 * current row. It stores the URI, MIME type and content type on the card, and the ShareId on the
 * delete button, as view tags. onClick reads those tags back to open or delete an item, and the
 * shared swipe listener reloads the list once a deleted row has closed; a first_tt_use preference
 * drives a one-time swipe hint.
 */
package com.teltario.zenlink.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.zenlink.R;
import com.teltario.zenlink.datastructure.ConstantValue.ContentType;
import com.teltario.zenlink.utils.ThumbnailUtils;
import com.teltario.zenlink.views.CursorSwipeAdapter;
import com.teltario.zenlink.views.SwipeLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FileHistoryCardStyleAdapter extends CursorSwipeAdapter implements
        View.OnClickListener {

    /**
     * Holds the first_tt_use and text_transfer_water_dance flags that bindView and the swipe
     * listener read and write.
     */
    private SharedPreferences mPrefs;

    /**
     * One option set for every thumbnail: the same icon stands in while loading, for an empty URI
     * and on failure, and loaded images are cached both in memory and on disk.
     */
    private DisplayImageOptions mDisplayImgOpt_default;
    private LayoutInflater mInflater;

    private Context mContext;
    /**
     * Receives delete, open and reload requests; it may be null, and every use checks for that
     * first.
     */
    AdapterInterface mListener;

    /**
     * Callbacks the host supplies; deleteItem's int result is not read here, and reload is only
     * called after a row closes following a delete click.
     */
    public interface AdapterInterface {
        public int deleteItem(String shareId);
        public void openFile(ContentType SLType, String uri, String MimeType);
        public void reload();
    }

    public FileHistoryCardStyleAdapter(Context context, Cursor c,
            boolean autoRequery, AdapterInterface buttonListener) {
        super(context, c, autoRequery);
        mContext = context;
        mPrefs = mContext.getApplicationContext().getSharedPreferences("ZenLinkPrefsFile",
                Context.MODE_PRIVATE);
        mInflater = LayoutInflater.from(mContext);

        // Sets up the global image loader with the application context so bindView can use
        // ImageLoader.getInstance().
        ThumbnailUtils.initGlobalImageLoader(context.getApplicationContext());
        mDisplayImgOpt_default = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_sl_45 /* stub_id */)
                .showImageForEmptyUri(R.drawable.icon_sl_45 /* empty_id */)
                .showImageOnFail(R.drawable.icon_sl_45 /* error_id */)
                .cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(ThumbnailUtils.mBitmapConfig)
                .considerExifParams(true).build();
        mListener = buttonListener;

    }

    /**
     * Returns the id of the SwipeLayout that newView finds in each card, the same for every
     * position.
     */
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    /**
     * Caches a card's child views so bindView does not repeat findViewById on each scroll; newView
     * stores it as the card's root tag.
     */
    static class CardViewHolder {
        LinearLayout cardHolder;
        SwipeLayout swipeLayout;
        FrameLayout frontView;
        ImageView transferCornerView;
        ImageView ownerIcon;
        ImageView icon;
        LinearLayout contentHolder;
        TextView fileName;
        TextView filePath;
        TextView time;
        ImageView deleteButton;
    }

    /**
     * Fills a recycled card from the cursor's current row. Each column is looked up by name and
     * skipped when its index is -1, and nearly all of the card is filled only when both TXRX and
     * Time exist.
     */
    public void bindView(View view, Context context, Cursor cursor) {

        CardViewHolder cardViewHolder = (CardViewHolder) view.getTag();

        int idx_FILENAME = cursor.getColumnIndex("FileName");
        cursor.getColumnIndex("Size");
        int idx_TXRX = cursor.getColumnIndex("TXRX");
        cursor.getColumnIndex("Status");
        int idx_SLTYPE = cursor.getColumnIndex("SLType");
        int idx_TIME = cursor.getColumnIndex("Time");
        int idx_URISTRING = cursor.getColumnIndex("URI");
        int idx_SHARE_LINK_ID = cursor.getColumnIndex("ShareId");
        int idx_MIME_TYPE = cursor.getColumnIndex("MimeType");
        int idx_PREFER_SDCARD = cursor.getColumnIndex("PreferSDCard");
        cursor.getColumnIndex("_id");

        String aRemoteName = "";
        String aUriString = "";
        boolean aPreferSDCard = false;

        // The open-file tags are set only when URI, SLType and MimeType are all present; the view
        // ids are used here purely as tag keys.
        if(idx_URISTRING != -1 && idx_SLTYPE != -1 && idx_MIME_TYPE != -1){
            aUriString = cursor.getString(idx_URISTRING);
            String aMIMEType = cursor.getString(idx_MIME_TYPE);
            ContentType aSLType = ContentType.valueOf(cursor
                    .getInt(idx_SLTYPE));
            // Kept on the card so onClick can open the file
            cardViewHolder.cardHolder.setTag(R.id.textview_file_path, aUriString);
            cardViewHolder.cardHolder.setTag(R.id.img_thumbnail, aMIMEType);
            cardViewHolder.cardHolder.setTag(R.id.cardholder_sltype, aSLType);
        }

        if (idx_TXRX != -1 && idx_TIME != -1) {
            // Stored time is UTC; show it in local time
            String strGMTTime = cursor.getString(idx_TIME);
            // The pattern stops at minutes, and parse(String) ignores trailing text, so the
            // table's default value, which also carries seconds and milliseconds, loses them.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                    Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date milisTime;
            String formattedMilisTime = null;
            try {
                milisTime = sdf.parse(strGMTTime);
                // No time zone is set here, so this formatter uses the device default and turns
                // the UTC instant into local time.
                SimpleDateFormat localFormat = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm", Locale.getDefault());
                formattedMilisTime = localFormat.format(milisTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Fixed positions of 'yyyy-MM-dd HH:mm': 0-10 is the date, 5-10 month and day, 11-16
            // hours and minutes; a row stored at 23:30 UTC on a device at UTC+2 reads 01:30 on the
            // following date.
            String strDate = formattedMilisTime.substring(0, 10);
            String strMonDay = formattedMilisTime.substring(5, 10);
            String strTime = formattedMilisTime.substring(11, 16);


            String aCurDate = "";
            Date now = new Date();
            DateFormat facebookFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm", Locale.getDefault());
            // Today's date in the same local format, so both dates compare as strings of equal
            // length.
            aCurDate = facebookFormat.format(now).substring(0, 10);
            // Today's items show only the time, older ones the month and day
            if (strDate.compareTo(aCurDate) == 0) {
                cardViewHolder.time.setText(strTime);
            } else {
                cardViewHolder.time.setText(strMonDay);
            }
            cardViewHolder.time.setTag(formattedMilisTime);
            boolean aIsReceived;
            String txrx = cursor.getString(idx_TXRX);
            // Only 'RX', in any letter case, counts as received; every other value is shown as
            // sent, with the orange label and right arrow.
            if (txrx.compareToIgnoreCase("RX") == 0) {
                aIsReceived = true;
            } else {
                aIsReceived = false;
            }
            cardViewHolder.transferCornerView.setBackgroundResource(aIsReceived? R.drawable.background_zenlink_transfer_list_label_green: R.drawable.background_zenlink_transfer_list_label_orange);
            cardViewHolder.ownerIcon.setImageResource(aIsReceived? R.drawable.zenlink_ic_arrow_left: R.drawable.zenlink_ic_arrow_right);
            if (idx_FILENAME != -1) {
                aRemoteName = cursor.getString(idx_FILENAME);
                cardViewHolder.fileName.setText(aRemoteName);
            }

            if (idx_URISTRING != -1) {
                aUriString = cursor.getString(idx_URISTRING);
                // Prefers the file path from the media store, and falls back to the path part of
                // the URI itself when that lookup yields null.
                String aFileName = getRealPathFromUri(mContext, Uri.parse(aUriString));
                if(aFileName == null){
                	aFileName = Uri.parse(aUriString).getPath();
                }
                cardViewHolder.filePath.setText(aFileName);
            }
            // PreferSDCard is stored as an integer; only 1 counts as true, and the flag is passed
            // on to the thumbnail lookup.
            if (idx_PREFER_SDCARD != -1){
                int preferSDCard = cursor.getInt(idx_PREFER_SDCARD);
                if(preferSDCard == 1){
                    aPreferSDCard = true;
                }else{
                    aPreferSDCard = false;
                }
            }
            if (idx_SLTYPE != -1 && aUriString != null) {
                // Names ending in .apk, in any case, get a fixed icon instead of a loaded
                // thumbnail.
                if(aRemoteName != null && aRemoteName.toLowerCase().endsWith(".apk")){
                    cardViewHolder.icon.setImageResource(R.drawable.ic_apk_small);
                }else{
                    ContentType aSLType = ContentType.valueOf(cursor
                            .getInt(idx_SLTYPE));

                    ImageLoader.getInstance().displayImage(
                            ThumbnailUtils.getThumbnailUriStrFromURiString(context,
                                    aUriString, aSLType, aPreferSDCard),
                            cardViewHolder.icon, mDisplayImgOpt_default);
                }
            }

            if (idx_SHARE_LINK_ID != -1) {
                String aShareId = cursor.getString(idx_SHARE_LINK_ID);
                // onClick passes this ShareId to deleteItem.
                cardViewHolder.deleteButton.setTag(aShareId);
            }
        }

        // While first_tt_use is true, each bound card is opened to show its delete area; the
        // default read here is false, whereas the swipe listener reads it with default true.
        if(mPrefs.getBoolean("first_tt_use", false)){
            cardViewHolder.swipeLayout.open(true);
        }
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view;
        CardViewHolder viewHolder;
        // Inflated without a parent; the holder and listeners are set up once per card and reused
        // by every later bindView.
        view = mInflater.inflate(R.layout.zenlink_file_history_list_item_1, null);
        viewHolder = new CardViewHolder();
        viewHolder.frontView = (FrameLayout) view.findViewById(R.id.cardholder_frontview);
        viewHolder.cardHolder = (LinearLayout) view.findViewById(R.id.cardFront);
        viewHolder.cardHolder.setOnClickListener(this);
        viewHolder.transferCornerView = (ImageView) view.findViewById(R.id.textview_transfer_corner);
        viewHolder.icon = (ImageView) view.findViewById(R.id.img_thumbnail);
        viewHolder.contentHolder = (LinearLayout) view.findViewById(R.id.cardholder_content);
        viewHolder.fileName = (TextView) view.findViewById(R.id.textview_filename);
        viewHolder.filePath = (TextView) view.findViewById(R.id.textview_file_path);
        viewHolder.ownerIcon = (ImageView) view.findViewById(R.id.textview_transfer_owner_direction);
        viewHolder.time = (TextView) view.findViewById(R.id.textview_transfer_time);
        viewHolder.swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe);
        // Cards are dragged from the right edge to reveal bottom_wrapper, and one shared listener
        // serves all of them.
        viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        viewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, view.findViewById(R.id.bottom_wrapper));
        viewHolder.swipeLayout.addSwipeListener(mSwipeListener);
        viewHolder.deleteButton = (ImageView) view.findViewById(R.id.button_delete);
        viewHolder.deleteButton.setOnClickListener(this);
        // Lets onClick find and close the row that owns this delete button.
        viewHolder.deleteButton.setTag(R.id.swipe, viewHolder.swipeLayout);
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.button_delete:
                if(mListener != null){
                    // The button's plain tag is the ShareId that bindView stored.
                    mListener.deleteItem(v.getTag().toString());
                    // Mark the layout so the list reloads once it has closed
                    ((SwipeLayout)v.getTag(R.id.swipe)).setTag(R.id.button_delete, 1);
                    ((SwipeLayout)v.getTag(R.id.swipe)).close(false);
                }
                break;
            case R.id.cardFront:
            	if(mListener != null){
            		// Reads back the three tags bindView stored on the card.
            		String uriString = (String) v.getTag(R.id.textview_file_path);
            		String MIMEType = (String) v.getTag(R.id.img_thumbnail);
            		ContentType SLType = (ContentType) v.getTag(R.id.cardholder_sltype);
                    mListener.openFile(SLType, uriString, MIMEType);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Queries the media store DATA column for a URI and returns its first row's value. It returns
     * null when the query gives no cursor, lacks the column or has no rows, and the cursor is
     * closed on every path.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
      Cursor cursor = null;
      try {
        String[] proj = { MediaStore.Images.Media.DATA };
        cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);

        if(cursor == null) return null;

        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

        if(column_index < 0 || !cursor.moveToFirst() ) return null;

        return cursor.getString(column_index);
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }

    /**
     * One listener serves all cards; a layout's R.id.button_delete tag is 1 only between a delete
     * click and the next close or open.
     */
    SwipeLayout.SwipeListener mSwipeListener = new SwipeLayout.SwipeListener() {
        @Override
        public void onStartOpen(SwipeLayout layout) {}

        @Override
        public void onOpen(SwipeLayout layout) {
            // Opening clears any pending delete mark, so closing a reopened row does not trigger a
            // reload.
            layout.setTag(R.id.button_delete, 0);
        }

        @Override
        public void onStartClose(SwipeLayout layout) {}

        @Override
        public void onClose(SwipeLayout layout) {
            // Reloads only for a close that follows a delete click, then clears the mark so later
            // closes do nothing.
            if(layout.getTag(R.id.button_delete) !=null && ((Integer)layout.getTag(R.id.button_delete)) == 1 && mListener != null){
                mListener.reload();
            }
            layout.setTag(R.id.button_delete, 0);
        }

        @Override
        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
            int id = R.dimen.zenlink_transfer_item_delete_width;
            // Offset at which the row counts as fully open: with a delete width of 80 px this is
            // -79, so a leftOffset of -80 passes the check below.
            int finalOffset = -mContext.getResources().getDimensionPixelOffset(
                    id) + 1;
            // On first use, close the item again once it has been swiped fully open
            if (mPrefs.getBoolean("first_tt_use", true) && leftOffset < finalOffset) {
                layout.close();
                // Closes the row and copies text_transfer_water_dance (default false) into
                // first_tt_use; with that default the hint happens once.
                mPrefs.edit().putBoolean("first_tt_use", mPrefs.getBoolean("text_transfer_water_dance", false)).commit();
            }
        }

        @Override
        public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {}
    };


}
