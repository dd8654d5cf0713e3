/*
 * Content type, picker code and URI that can be written to and rebuilt from a Parcel.
 * writeToParcel writes the type as an int, then the picker code, then the URI as a string, and
 * CREATOR reads them back in that same order.
 */
package com.teltario.zenlink.datastructure;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.zenlink.datastructure.ConstantValue.ContentType;

public class MultipleTypeItem implements Parcelable{

    public static final Creator<MultipleTypeItem> CREATOR = new Creator<MultipleTypeItem>() {
        @Override
        public MultipleTypeItem[] newArray(int size) {
            return new MultipleTypeItem[size];
        }

        @Override
        public MultipleTypeItem createFromParcel(Parcel src) {
            // The read order must mirror writeToParcel; swapping these two reads would swap the
            // type and the picker code.
            int contentTypeInt = src.readInt();
            int pickerType = src.readInt();
            String uriStr = src.readString();

            // A type code outside 0 to 7 comes back as TYPE_FILE.
            MultipleTypeItem item = new MultipleTypeItem(ConstantValue.ContentType.valueOf(contentTypeInt),
                                                         pickerType, Uri.parse(uriStr));
            return item;
        }
    };

    private ContentType contentType;
    private int pickerType;
    private Uri uri;

    public MultipleTypeItem(ContentType contentType, int pickerType, Uri uri) {
        this.contentType = contentType;
        this.pickerType = pickerType;
        this.uri = uri;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public int getPickerType() {
        return pickerType;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes ordinal(), which equals getValue() for every constant because the codes follow
        // declaration order.
        dest.writeInt(contentType.ordinal());
        dest.writeInt(pickerType);
        // The URI is stored as text and rebuilt with Uri.parse; a null uri throws
        // NullPointerException here.
        dest.writeString(uri.toString());
    }
}
