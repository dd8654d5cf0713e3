package com.teltario.zenlink.azure;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.zenlink.R;

/**
 * One device registered to the signed-in account. deviceType is "Android", "Windows" or "Chrome";
 * the "all devices" entry has type and id "all".
 */
public class Registration implements Parcelable {
    public String deviceName;
    public String deviceType;
    public String deviceUniqueId;

    public Registration(String deviceName, String deviceType, String deviceUniqueId) {
        this.deviceName = deviceName;
        this.deviceType = deviceType;
        this.deviceUniqueId = deviceUniqueId;
    }

    /** The entry standing for every device of the account ("all"). */
    public Registration(Context context, String all) {
        this(context.getString(R.string.all_devices), all, all);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceName);
        dest.writeString(deviceType);
        dest.writeString(deviceUniqueId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Registration> CREATOR = new Creator<Registration>() {
        public Registration createFromParcel(Parcel in) {
            return new Registration(in.readString(), in.readString(), in.readString());
        }

        public Registration[] newArray(int size) {
            return new Registration[size];
        }
    };
}
