package com.teltario.zenlink.azure;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One message for the cloud: its type (0 notification, 1 text, 100 remote file room), its text and
 * the tag expression naming the target devices ("all", or "DeviceUniqueId:A||DeviceUniqueId:B").
 */
public class ItemEntry implements Parcelable {
    public int messageType;
    public String text;
    public String tags;

    public ItemEntry() {
    }

    protected ItemEntry(Parcel in) {
        messageType = in.readInt();
        text = in.readString();
        tags = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(messageType);
        dest.writeString(text);
        dest.writeString(tags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ItemEntry> CREATOR = new Creator<ItemEntry>() {
        public ItemEntry createFromParcel(Parcel in) {
            return new ItemEntry(in);
        }

        public ItemEntry[] newArray(int size) {
            return new ItemEntry[size];
        }
    };
}
