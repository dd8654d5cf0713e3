/*
 * Holds the state of one transfer item (its uri, name, type, ids, byte counts, state and error
 * code) and reports changes to observers. The plain setters change fields without notifying
 * anyone. onProgress, onComplete and onError change fields and then call setChanged before
 * notifyObservers, which java.util.Observable needs before it sends any notification. Each
 * notification carries one EventElement and runs every observer synchronously on the caller's
 * thread.
 */
package com.teltario.zenlink.records;

import android.util.Log;

import com.teltario.zenlink.datastructure.ConstantValue;

import java.util.Observable;

public class ShareItem extends Observable {

    /**
     * 0 until set; setState stores 108 for CANCELED and onError stores the caller's code.
     */
    private int mErrorCode;
    private String mUriString;
    private long mCompletedLength;
    private long mSubFolderLength;
    /**
     * Starts at Long.MAX_VALUE so a new item reads as near-zero progress and not complete; a total
     * of 0 counts as finished.
     */
    private long mTotalLength;
    private String mName;
    private String mMIMEType;
    private ShareItemState mState;
    private String mUID;
    private String mRootUID;
    private String mParentID;
    private ConstantValue.ContentType mSLType;
    private int mIdx;
    private boolean mPreferSDCard = false;

    /**
     * The value handed to observers; THUMBNAIL and COMPLETE both come from onComplete and are
     * chosen by its flag.
     */
    public enum EventElement {
        THUMBNAIL,
        PROGRESS,
        COMPLETE,
        ERROR
    };

    public enum ShareItemState {
        STATE_INIT(0),
        PROCESSING(1),
        COMPLETED(2),
        CANCELED(3),
        ERRORS(4);

        private final int value;

        private ShareItemState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps a stored number back to a state; any value outside 0 to 4, e.g. 7 or -1, gives
         * STATE_INIT.
         */
        public static ShareItemState valueOf(int value) {
            ShareItemState e;

            switch (value) {
            case 0:
                e = STATE_INIT;
                break;
            case 1:
                e = PROCESSING;
                break;
            case 2:
                e = COMPLETED;
                break;
            case 3:
                e = CANCELED;
                break;
            case 4:
                e = ERRORS;
                break;
            default:
                e = STATE_INIT;
                break;
            }
            return e;
        }
    }

    /**---------PUBLIC CONSTRUCTORS---------*/
    public ShareItem() {
        super();
        mErrorCode = 0;
        mUriString = "";
        mCompletedLength = 0;
        mSubFolderLength = 0;
        mTotalLength = Long.MAX_VALUE;
        mMIMEType = "";
        mState = ShareItemState.STATE_INIT;
        mUID = "";
        mRootUID = "";
        mParentID = "";
        mSLType = ConstantValue.ContentType.TYPE_FILE;
        mIdx = 0;
        mPreferSDCard = false;
    }

    /**
     * Copies every field into a new Observable that has no observers of its own. The source's name
     * must be non-null: the no-argument constructor leaves mName null, and new String(null) throws
     * NullPointerException.
     */
    public ShareItem(ShareItem item) {
        super();
        mErrorCode = item.mErrorCode;
        mState = item.mState;
        mUriString = new String(item.mUriString);
        mName = new String(item.mName);
        mMIMEType = new String(item.mMIMEType);
        mCompletedLength = item.mCompletedLength;
        mSubFolderLength = item.mSubFolderLength;
        mTotalLength = item.mTotalLength;
        mUID = new String(item.mUID);
        mRootUID = new String(item.mRootUID);
        mParentID = new String(item.mParentID);
        mSLType = item.mSLType;
        mIdx = item.mIdx;
        mPreferSDCard = item.mPreferSDCard;
    }

    /**---------GETTER/SETTER---------*/
    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int aErrorCode) {
        mErrorCode = aErrorCode;
    }

    public ShareItemState getState() {
        return mState;
    }

    public void setState(ShareItemState aState) {
        mState = aState;
        // Other states leave the error code unchanged.
        if (aState == ShareItemState.CANCELED)
            setErrorCode(108);
    }

    public String getUriString() {
        return mUriString;
    }

    public void setUriString(String aUriString) {
        mUriString = aUriString;
        // A new uri resets the state to init
        setState(ShareItemState.STATE_INIT);
    }

    public String getName() {
        return mName;
    }

    public void setName(String aName) {
        mName = aName;
    }

    public String getMIMEType() {
        return mMIMEType;
    }

    public void setMIMEType(String aType) {
        mMIMEType = aType;
    }

    public void setSLType(ConstantValue.ContentType aSLType) {
        mSLType = aSLType;
    }

    public ConstantValue.ContentType getSLType() {
        return mSLType;
    }

    public void setPreferSDCard(boolean preferSDCard) {
        mPreferSDCard = preferSDCard;
    }

    public boolean getPreferSDCard() {
        return mPreferSDCard;
    }

    public long getTotalLength() {
        return mTotalLength;
    }

    public void setTotalLength(long aTotalLength) {
        mTotalLength = aTotalLength;
    }

    public long getSubFolderLength() {
        return mSubFolderLength;
    }

    public void setSubFolderLength(long aSubFolderLength) {
        mSubFolderLength = aSubFolderLength;
    }

    public long getCompletedLength() {
        return mCompletedLength;
    }

    public void setCompletedLength(long aCompletedLength) {
        mCompletedLength = aCompletedLength;
    }

    public void incrementCompletedLength(long aIncrement) {
        mCompletedLength += aIncrement;
        // Clamps to the total: with a total of 100 and 90 done, adding 20 stores 100.
        if (mCompletedLength > mTotalLength) {
            mCompletedLength = mTotalLength;
        }
    }

    public double getProgress() {
        // A fraction from 0 to 1 while completed does not exceed total, e.g. 250 of 1000 gives
        // 0.25; a total of 0 reports 1.0 instead of dividing by zero.
        return mTotalLength != 0 ? (double) mCompletedLength / mTotalLength : 1.0;
    }

    public void setUniqueId(String Uid) {
        mUID = Uid;
    }

    public String getUniqueId() {
        return mUID;
    }

    public void setRootId(String Uid) {
        mRootUID = Uid;
    }

    public String getRootId() {
        return mRootUID;
    }

    public void setParentId(String Uid) {
        mParentID = Uid;
    }

    public String getParentId() {
        return mParentID;
    }

    public void setIndex(int aIdx) {
        mIdx = aIdx;
    }

    public int getIndex() {
        return mIdx;
    }

    /**---------PUBLIC METHODS---------*/
    public void onComplete(String aPath, boolean isThumbnail) {
        // Fields are set directly because setUriString would reset the state to STATE_INIT, and
        // setState would only add an error code for CANCELED.
        this.mUriString = new String(aPath);
        this.mState = ShareItem.ShareItemState.COMPLETED;
        setChanged();
        Log.e("TAG", "isThumbnail=" + isThumbnail);
        // A thumbnail completion still replaces the uri and marks the item COMPLETED; only the
        // event sent differs.
        notifyObservers(isThumbnail ? EventElement.THUMBNAIL : EventElement.COMPLETE);
    }

    public void onError(boolean isThumbnail, int error) {
        // Thumbnail failures change nothing and send no event; other failures store the state and
        // code before notifying, so observers can read them.
        if (!isThumbnail) {
            this.mState = ShareItemState.ERRORS;
            this.mErrorCode = error;
            setChanged();
            notifyObservers(EventElement.ERROR);
        }
    }

    public void onProgress(long total, long completed) {
        // Both lengths are replaced rather than added to, and the state becomes PROCESSING even
        // after an earlier error or cancel.
        mCompletedLength = completed;
        mTotalLength = total;
        this.mState = ShareItemState.PROCESSING;
        setChanged();
        notifyObservers(EventElement.PROGRESS);
    }


}
