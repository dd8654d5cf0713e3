/*
 * Public-field description of one item to send: content type, URI, parent folder, display name,
 * MIME string, picker code and sub-folder size. The picker code starts at -1 until setPickerType
 * runs.
 */
package com.teltario.zenlink.datastructure;

import android.net.Uri;
import android.os.Parcel;

public class SendingItem {
    public long mSubFolderSize;

    public SendingItem(ConstantValue.ContentType aType, Uri aUri, String aParentFolder) {
        mShareLinkType = aType;
        // Round-trips the Uri through a Parcel, which rebuilds it from its written form; recycle
        // returns the parcel to the pool afterwards.
        Parcel pInParcel = Parcel.obtain();
        pInParcel.writeValue(aUri);
        pInParcel.setDataPosition(0);
        mUri = (Uri) pInParcel.readValue(Uri.class.getClassLoader());
        pInParcel.recycle();
        // aParentFolder must be non-null, because new String(null) throws NullPointerException.
        // The two-argument constructor uses an empty string instead.
        mParentFolder = new String(aParentFolder);
        mPickerType = -1;
    }
    public SendingItem(ConstantValue.ContentType aType, Uri aUri) {
        mShareLinkType = aType;
        Parcel pInParcel = Parcel.obtain();
        pInParcel.writeValue(aUri);
        pInParcel.setDataPosition(0);
        mUri = (Uri) pInParcel.readValue(Uri.class.getClassLoader());
        pInParcel.recycle();
        mParentFolder = "";
        mPickerType = -1;
    }

    public void setPickerType(int pickerType) {
        this.mPickerType = pickerType;
    }

    public ConstantValue.ContentType mShareLinkType;
    public Uri mUri;
    public String fileShowName;
    public String mParentFolder;
    public String mMimiType;
    public int mPickerType;
}
