/*
 * Holds the SDK settings as plain fields with getters and setters, and writes them to a Parcel and
 * reads them back in one fixed order. The private Parcel constructor must read exactly the fields
 * writeToParcel writes, in the same order and with the same types. Booleans travel as ints 1 or 0,
 * and the custom fields as a count followed by key and value strings. CREATOR is the entry Android
 * uses to rebuild the object from a Parcel.
 */
package com.uservoice.uservoicesdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SDK settings built by UserVoice.updateConfig; parcelled so a recreated activity gets them back.
 */
public class Config implements Parcelable {

    private int mForumId;
    private int mTopicId;
    private int mActionBarColor;
    private String mAttachmentPath;
    private boolean mShouldShowMessageCenter;
    private String mOS;
    private String mAppId;
    private String mAppVersion;
    private String mAppLabel;
    private boolean mFromAppsHelp;
    private String mAppTitle;
    private String mAppCatalogName;
    /**
     * Both flags default to true, and parcelling keeps whatever value they hold.
     */
    private boolean mShowContactUs = true;
    private boolean mShowKnowledgeBase = true;
    /**
     * Sent with every ticket as custom field values; kept in insertion order.
     */
    private Map<String, String> mCustomFields = new LinkedHashMap<String, String>();

    public Config() {
    }

    public void setForumId(int forumId) { mForumId = forumId; }

    public void setTopicId(int topicId) { mTopicId = topicId; }

    public int getActionBarColor() { return mActionBarColor; }

    public void setActionBarColor(int color) { mActionBarColor = color; }

    public String getAttachmentPath() { return mAttachmentPath; }

    public void setAttachmentPath(String attachmentPath) { mAttachmentPath = attachmentPath; }

    public void setShouldShowMessageCenter(boolean show) { mShouldShowMessageCenter = show; }

    public void setOS(String os) { mOS = os; }

    public String getAppId() { return mAppId; }

    public void setAppId(String appId) { mAppId = appId; }

    public void setAppVersion(String appVersion) { mAppVersion = appVersion; }

    public void setAppLabel(String appLabel) { mAppLabel = appLabel; }

    public void setFromAppsHelp(boolean fromAppsHelp) { mFromAppsHelp = fromAppsHelp; }

    public String getAppTitle() { return mAppTitle; }

    public void setAppTitle(String appTitle) { mAppTitle = appTitle; }

    public String getAppCatalogName() { return mAppCatalogName; }

    public void setAppCatalogName(String appCatalogName) { mAppCatalogName = appCatalogName; }

    public boolean shouldShowContactUs() { return mShowContactUs; }

    public boolean shouldShowKnowledgeBase() { return mShowKnowledgeBase; }

    /**
     * Returns the field itself, so changes a caller makes to the map are what gets parcelled.
     */
    public Map<String, String> getCustomFields() { return mCustomFields; }

    /**
     * Adds or replaces one entry; a repeated name keeps its original position and takes the new
     * value.
     */
    public void setCustomFields(String name, String value) { mCustomFields.put(name, value); }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mForumId);
        out.writeInt(mTopicId);
        out.writeInt(mActionBarColor);
        out.writeString(mAttachmentPath);
        // Booleans are written as 1 or 0 and read back by comparing with 1.
        out.writeInt(mShouldShowMessageCenter ? 1 : 0);
        out.writeString(mOS);
        out.writeString(mAppId);
        out.writeString(mAppVersion);
        out.writeString(mAppLabel);
        out.writeInt(mFromAppsHelp ? 1 : 0);
        out.writeString(mAppTitle);
        out.writeString(mAppCatalogName);
        out.writeInt(mShowContactUs ? 1 : 0);
        out.writeInt(mShowKnowledgeBase ? 1 : 0);
        // The size goes first so the reader knows how many pairs follow; two fields write 2, key1,
        // value1, key2, value2.
        out.writeInt(mCustomFields.size());
        for (Map.Entry<String, String> entry : mCustomFields.entrySet()) {
            out.writeString(entry.getKey());
            out.writeString(entry.getValue());
        }
    }

    /**
     * Fields start from their initializers, then each is overwritten from the parcel, including
     * the two that default to true.
     */
    private Config(Parcel in) {
        mForumId = in.readInt();
        mTopicId = in.readInt();
        mActionBarColor = in.readInt();
        mAttachmentPath = in.readString();
        mShouldShowMessageCenter = in.readInt() == 1;
        mOS = in.readString();
        mAppId = in.readString();
        mAppVersion = in.readString();
        mAppLabel = in.readString();
        mFromAppsHelp = in.readInt() == 1;
        mAppTitle = in.readString();
        mAppCatalogName = in.readString();
        mShowContactUs = in.readInt() == 1;
        mShowKnowledgeBase = in.readInt() == 1;
        // Counts down from the written size; a size of 0 reads no pairs and leaves the map empty.
        for (int i = in.readInt(); i > 0; i--) {
            // Java evaluates arguments left to right, so the key is read before the value,
            // matching the write order.
            mCustomFields.put(in.readString(), in.readString());
        }
    }

    public static final Creator<Config> CREATOR = new Creator<Config>() {
        @Override
        public Config createFromParcel(Parcel in) {
            return new Config(in);
        }

        @Override
        public Config[] newArray(int size) {
            return new Config[size];
        }
    };
}
