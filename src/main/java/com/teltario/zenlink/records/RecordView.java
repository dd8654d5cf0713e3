/*
 * Shows one transfer row (thumbnail, title, progress bar, percentage or status text, size text and
 * a cancel button), all drawn from a bound ShareItem. bindItem stores the image options and paints
 * the row from the item's current state and byte counts. After that, the view works as an
 * Observer: it gets the item's notifications on whatever thread raised them and forwards each one
 * through mHandler. The handler then redraws the row for PROGRESS, COMPLETE or ERROR on the thread
 * that built the view. The cancel button posts a CancelEvt on the default EventBus and marks the
 * row canceled at once.
 */
package com.teltario.zenlink.records;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltario.zenlink.GlobalVariable;
import com.teltario.zenlink.R;
import com.teltario.zenlink.datastructure.CancelEvt;
import com.teltario.zenlink.utils.ThumbnailUtils;
import com.teltario.zenlink.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.greenrobot.eventbus.EventBus;

public class RecordView extends LinearLayout implements Observer {

    private ImageView mThumbnail;
    private TextView mTitle;
    private TextView mStatus;
    private TextView mFailedInfo;
    private TextView mProgressInfo;
    private ProgressBar mProgress;
    private TextView mProgressPercentage;
    private TextView mprogressTransferringStatus;
    private ShareItem mItem;
    private ImageButton mButtonCancel;

    private View mRootView;
    private Context mContext;
    private DisplayImageOptions mDisplayImgOpt;
    private String mStrCanceled;
    private String mStrInsufficientStroage;

    /**
     * Static, so one value is shared by every RecordView; each constructor replaces it with the
     * saved "save.location" preference, and onError reads it.
     */
    private static String PATH = Environment.getExternalStorageDirectory().toString() + "/ShareLink";

    public RecordView(Context context) {
        super(context);
        inflateLayout(context);
        mContext = context;

        mStrCanceled = context.getString(R.string.canceled);
        mStrInsufficientStroage = context.getString(R.string.insufficient_storage);

        // The preference defaults to the external storage root, so the first view built already
        // moves PATH off its initial value; a stored empty string is skipped and the previous PATH
        // is kept.
        SharedPreferences settings = context.getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
        String strPath = settings.getString("save.location",
                Environment.getExternalStorageDirectory().getAbsolutePath());
        if (null != strPath && 0 != strPath.length()) {
            PATH = strPath;
        }
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the layout's children are added to this view and inflate returns
        // this view itself, so mRootView is the row.
        mRootView = inflater.inflate(R.layout.record_view, this, true);
        mThumbnail = (ImageView) mRootView.findViewById(R.id.thumbnail);
        mTitle = (TextView) mRootView.findViewById(R.id.title);
        mStatus = (TextView) mRootView.findViewById(R.id.status);
        mFailedInfo = (TextView) mRootView.findViewById(R.id.info);
        mProgressInfo = (TextView) mRootView.findViewById(R.id.progress_info);
        // Size text starts hidden; bindItemRecord and the event handlers decide when it is shown.
        mProgressInfo.setVisibility(GONE);
        mProgress = (ProgressBar) mRootView.findViewById(R.id.progress);
        // Tints the bar with SRC_IN in the record_progress colour; the error paths turn it gray,
        // which is why the active and completed paths apply this tint again.
        mProgress.getProgressDrawable().setColorFilter(
                getResources().getColor(R.color.record_progress),
                android.graphics.PorterDuff.Mode.SRC_IN
        );
        mProgressPercentage = (TextView) mRootView.findViewById(R.id.progress_percentage);

        mprogressTransferringStatus = (TextView) mRootView.findViewById(R.id.progress_transferring_status);

        mButtonCancel = (ImageButton) mRootView.findViewById(R.id.button_cancel);
        mButtonCancel.setOnClickListener(mBtnCancelClickListener);
    }

    /**
     * Requires a bound mItem and an Integer tag set on this view, because the tag is cast to
     * Integer for the event's row index; any other tag type throws ClassCastException.
     */
    private OnClickListener mBtnCancelClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            String aID = mItem.getUniqueId();
            CancelEvt aEvt = new CancelEvt();
            aEvt.UniqueID = new String(aID);
            aEvt.index =(Integer)getTag();
            // The event carries the item's unique id and row index; the row is then redrawn as
            // canceled here, without waiting for the item to report a new state.
            EventBus.getDefault().post(aEvt);
            mButtonCancel.setVisibility(View.GONE);
            mprogressTransferringStatus.setVisibility(View.GONE);
            mProgressPercentage.setTextColor(Color.RED);
            mProgressPercentage.setText(mStrCanceled);
            // A new map is built on each click and passed with the click name to the application
            // object's logFlurryEvent.
            FlurryParams = new HashMap<>();
            FlurryParams.put("id", "cancel 1 transferring item");
            ((GlobalVariable)mContext.getApplicationContext()).logFlurryEvent("ReceiveActivity - Click btn", FlurryParams);
        }
    };


    /**
     * The only message code mHandler acts on; messages with any other code are ignored.
     */
    private static final int UPDATE_VIEW = 0X11;

    /**
     * Runs on the thread that called ShareItem.notifyObservers; item and element are sent together
     * so the binding check can happen when the message is handled, not when it was sent.
     */
    @Override
    public void update(Observable item, Object element) {
        mHandler.sendMessage(mHandler.obtainMessage(UPDATE_VIEW, new Object[]{item, element}));
    }

    //handle notify from item
    private HashMap<String, String> FlurryParams;
    /**
     * Acts on mItem as it is when the message is handled. Events from an item the view is no
     * longer bound to are dropped before this. ShareItem only notifies with EventElement values.
     */
    private void updateUI(Object element) {
        ShareItem.EventElement ele = (ShareItem.EventElement) element;
        ShareItem item = mItem;
        switch (ele) {
            case PROGRESS:
                updateProgress(item);
                break;
            case COMPLETE:
                onCompelete(item);
                break;
            case ERROR:
                onError(item);
                break;
            case THUMBNAIL:
                onThumbnailComplete(item);
                break;
            default:
                break;
        }
    }

    /**
     * Created during construction, so the no-argument Handler binds to the looper of the thread
     * that built the view, and every widget change caused by item events runs there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_VIEW:
                    Object[] pair = (Object[]) msg.obj;
                    // Compares references, not contents, so a copy made with ShareItem(ShareItem)
                    // never matches the bound item.
                    if (pair[0] == mItem) {
                        updateUI(pair[1]);
                    }
                    break;
            }
        }
    };

    // called as the result of update progress event
    private void updateProgress(ShareItem item) {
        // The fraction from getProgress is scaled to the bar's max and truncated; with a max of
        // 100, 999 of 1000 bytes gives 99.9, stored as 99.
        int progress = (int) (item.getProgress() * mProgress.getMax());
        showProgressBar(progress);
        mProgressInfo.setVisibility(GONE);
        mProgressPercentage.setTextColor(Color.BLACK);
        mprogressTransferringStatus.setTextColor(Color.GRAY);
        mprogressTransferringStatus.setText(Utils.getTransferringStatus(item.getTotalLength(), item.getCompletedLength()) + "  ");
        mProgressPercentage.setText(progress + "%");
        // Shows the cancel button again, since a rebind may have hidden it.
        mButtonCancel.setVisibility(View.VISIBLE);
        // The size text is filled while it stays hidden, so onError can later show it without
        // setting it again.
        mProgressInfo.setText(String.format(Utils.makeSizeString(item.getTotalLength())));
    }

    // called as the result of complete event
    private void onCompelete(ShareItem item) {
        // Makes the lengths equal on the item itself so that a later bindItemRecord of the same
        // item takes its completed branch.
        item.setCompletedLength(item.getTotalLength());
        showProgressBar(mProgress.getMax());

        mProgressPercentage.setTextColor(Color.BLACK);
        mprogressTransferringStatus.setVisibility(GONE);
        // Restores the normal tint in case an earlier error or rebind left the bar gray.
        mProgress.getProgressDrawable().setColorFilter(
                getResources().getColor(R.color.record_progress),
                android.graphics.PorterDuff.Mode.SRC_IN
        );
        mProgressPercentage.setText(R.string.completed);
        mProgressInfo.setText(String.format(Utils.makeSizeString(item.getCompletedLength())));
        mProgressInfo.setVisibility(VISIBLE);
        mButtonCancel.setVisibility(View.GONE);
        // ShareItem.onComplete set the item's uri to the completed path before notifying, so the
        // thumbnail is looked up from that path.
        String thumbnail_url = ThumbnailUtils.getThumbnailUriStrFromURiString(
                getContext(),
                item.getUriString(),
                item.getSLType(),
                item.getPreferSDCard()
        );

        ImageLoader.getInstance().displayImage(thumbnail_url, mThumbnail, mDisplayImgOpt);
    }

    // called as the result of thumbnail complete
    private void onThumbnailComplete(ShareItem item) {
    }

    // called as the result of error event
    private void onError(ShareItem item) {
        mProgressPercentage.setTextColor(Color.RED);
        try {
            StatFs statF = new StatFs(PATH);
            long blockSize = statF.getBlockSize();//每个block 占字节数
            long availableBlocks = statF.getAvailableBlocks();//可用的Block数量
        } catch (Exception e) {}
         // Error code 107 selects the insufficient-storage text; every other code, including the
         // 108 that setState records for CANCELED, shows the canceled text.
         if (item.getErrorCode() == 107) {
            mProgressPercentage.setText(mStrInsufficientStroage);
        } else {
            mProgressPercentage.setText(mStrCanceled);
        }
        mButtonCancel.setVisibility(View.GONE);
        mprogressTransferringStatus.setVisibility(GONE);
        mProgress.getProgressDrawable().setColorFilter(Color.GRAY, android.graphics.PorterDuff.Mode.SRC_IN);
        // Shows the size text that updateProgress or bindItemRecord last wrote; this method does
        // not rewrite it.
        mProgressInfo.setVisibility(VISIBLE);
        mFailedInfo.setTextColor(Color.RED);
    }

    /**---------PUBLIC METHODS---------*/

    public void bindItem(ShareItem item, DisplayImageOptions option) {
        // Kept for every later thumbnail load, including the one in onCompelete, so it has to be
        // set before bindItemRecord runs.
        mDisplayImgOpt = option;
        // This check runs before bindItemRecord, whose branches then set the same percentage text
        // and cancel button again.
        if (item.getErrorCode() == 107) {
            Log.e("RecordView", "insufficient storage");
            mProgressPercentage.setTextColor(Color.RED);
            mProgressPercentage.setText(mStrInsufficientStroage);
            mButtonCancel.setVisibility(View.GONE);
        }
        bindItemRecord(item);
    }

    private void bindItemRecord(ShareItem item) {
        boolean isComplete = false;
        boolean isError = false;
        boolean isCanceled = false;

        Log.i("RecordView", "bindItemRecord");
        try {
            mItem = item;
            String file_name = item.getName();
            mTitle.setText(file_name);

            // A COMPLETED state forces the lengths equal, so the completed branch is chosen even
            // if progress events stopped short of the total.
            if (item.getState() == ShareItem.ShareItemState.COMPLETED)
                item.setCompletedLength(item.getTotalLength());
            // Completion is judged by lengths alone: a new item (0 of Long.MAX_VALUE) is not
            // complete, while 0 of 0 is; an ERRORS or CANCELED item whose lengths match also takes
            // the completed branch.
            isComplete = (item.getCompletedLength() == item.getTotalLength()) ? true : false;
            isError = (item.getState() == ShareItem.ShareItemState.ERRORS);
            isCanceled = (item.getState() == ShareItem.ShareItemState.CANCELED);

            // Active transfer: not complete and in neither the error nor the canceled state, e.g.
            // STATE_INIT or PROCESSING with bytes still missing.
            if (!isComplete && !isError && !isCanceled) {
                int progress = (int) (item.getProgress() * mProgress.getMax());
                // At zero progress the size text is shown alongside 0%; once bytes arrive it is
                // hidden, matching what updateProgress does.
                if(0 == progress) {
                    mProgressInfo.setVisibility(VISIBLE);
                } else {
                    mProgressInfo.setVisibility(GONE);
                }
                showProgressBar(progress);
                mprogressTransferringStatus.setVisibility(VISIBLE);
                mProgress.getProgressDrawable().setColorFilter(
                        getResources().getColor(R.color.record_progress),
                        android.graphics.PorterDuff.Mode.SRC_IN);
                mProgressPercentage.setTextColor(Color.BLACK);
                mProgressPercentage.setText(progress + "%");
                mButtonCancel.setVisibility(View.VISIBLE);
            } else if (item.getCompletedLength() != item.getTotalLength()) {
                int progress = (int) (item.getProgress() * mProgress.getMax());
                showProgressBar(progress);
                mProgress.getProgressDrawable().setColorFilter(Color.GRAY, android.graphics.PorterDuff.Mode.SRC_IN);
                mProgressPercentage.setTextColor(Color.RED);
                mProgressInfo.setVisibility(VISIBLE);

                if(item.getErrorCode() == 107) {
                    Log.e("RecordView", "insufficient storage");
                    mProgressPercentage.setText(mStrInsufficientStroage);
                } else {
                    mProgress.getProgressDrawable().setColorFilter(Color.GRAY, android.graphics.PorterDuff.Mode.SRC_IN);
                    mProgressPercentage.setText(mStrCanceled);
                }
                // An item in CANCELED state always has a code here, because setState stores 108.
                if (item.getErrorCode() != 0)
                    mButtonCancel.setVisibility(View.GONE);
                // With a bar max of 100, truncation keeps any completed below total at 99 or less,
                // so this test only hides the button when completed exceeds total.
                if (100 == progress)
                    mButtonCancel.setVisibility(View.GONE);
            } else {
                int progress = 100;
                showProgressBar(progress);
                mprogressTransferringStatus.setVisibility(GONE);
                mProgressPercentage.setTextColor(Color.BLACK);
                mProgressPercentage.setText(R.string.completed);

                mProgressInfo.setVisibility(VISIBLE);
                mProgress.getProgressDrawable().setColorFilter(
                        getResources().getColor(R.color.record_progress),
                        android.graphics.PorterDuff.Mode.SRC_IN);
                if (100 == progress) {
                    mButtonCancel.setVisibility(View.GONE);
                }
            }
            // Every branch ends with the total size as the size text, whether that text is
            // currently shown or hidden.
            mProgressInfo.setText(String.format(Utils.makeSizeString(item.getTotalLength())));

            // The thumbnail is requested in every state, from the item's uri, content type and
            // SD-card preference.
            String thumbnail_url = ThumbnailUtils.getThumbnailUriStrFromURiString(
                    getContext(),
                    item.getUriString(),
                    item.getSLType(),
                    item.getPreferSDCard()
            );

            ImageLoader.getInstance().displayImage(thumbnail_url, mThumbnail, mDisplayImgOpt);
        } catch (Exception e) {
            // Any failure leaves the row partly updated, clears the thumbnail and logs a warning.
            ImageLoader.getInstance().cancelDisplayTask(mThumbnail);
            mThumbnail.setImageDrawable(null);
            Log.w("RecordView", "bindItemRecord failed", e);
        }
    }

    /**
     * Returns the currently bound item, or null before the first bindItem.
     */
    public ShareItem getShareItem() {
        return mItem;
    }

    /**---------PRIVATE METHODS---------*/

    private void showProgressBar(int progress) {
        // Sets the value and makes the bar visible; no code in this class hides the bar again.
        mProgress.setProgress(progress);
        mProgress.setVisibility(VISIBLE);
    }

}
