/*
 * Holds UI state (display state, remote ID, transfer progress, info text) as an Observable. Each
 * setter marks the model changed before calling notifyObservers with the model itself, since
 * observers are not called without setChanged. As a Parcelable it carries only mDisplayState,
 * mRemoteID and mInfoString, so progress fields and mReceivers come back at their defaults.
 */
package com.teltario.zenlink.receive;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.zenlink.datastructure.DiscoveredReceiver;

import java.util.Observable;

public class UIStateModel extends Observable implements Parcelable {

    public int mDisplayState = 20;
    public String mRemoteID;
    public DiscoveredReceiver mReceivers;

    //Progress bar indicators
    public int mProgress;
    public double mTotalSize;
    public double mSendSize;

    public String mInfoString;

    public UIStateModel() {
        mDisplayState = 20;
        mRemoteID = "";
        mInfoString = "";
    }

    public static final Parcelable.Creator<UIStateModel> CREATOR =
            new Parcelable.Creator<UIStateModel>() {
                public UIStateModel createFromParcel(Parcel in) {
                    return new UIStateModel(in);
                }

                public UIStateModel[] newArray(int size) {
                    return new UIStateModel[size];
                }
            };

    /**
     * Reads the fields in exactly the order writeToParcel writes them (the int, then the two
     * strings); changing one side without the other misassigns values.
     */
    private UIStateModel(Parcel in) {
        mDisplayState = in.readInt();
        mRemoteID = in.readString();
        mInfoString = in.readString();
    }

    public void setDisplayState(int aNewState) {
        mDisplayState = aNewState;
        this.setChanged();
        this.notifyObservers(this);
    }

    public void setRemoteID(String aRemoteID) {
        mRemoteID = aRemoteID;
        this.setChanged();
        this.notifyObservers(this);
    }

    public void setProgress(int aProgress, double aTotalSize, double aSendSize) {
        mProgress = aProgress;
        mTotalSize = aTotalSize;
        mSendSize = aSendSize;
        this.setChanged();
        this.notifyObservers(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mDisplayState);
        dest.writeString(mRemoteID);
        dest.writeString(mInfoString);
    }
}
