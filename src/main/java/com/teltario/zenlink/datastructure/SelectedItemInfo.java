/*
 * Holds one picked item's content type, picker code, icon, package name, file name, URI and parent
 * folder URI, with no setters. Equality and hashing use only the URI and the picker code. The same
 * URI picked through two pickers is therefore two items, while differences in the other fields are
 * ignored.
 */
package com.teltario.zenlink.datastructure;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.teltario.zenlink.datastructure.ConstantValue.ContentType;

public class SelectedItemInfo {
	private ContentType contentType;
	private int pickerType;
	private Drawable appIcon;
	private String fileName;
	private String pkgName;
	private Uri uri;
	private Uri parentFolderUri;

	public SelectedItemInfo(ContentType contentType, int pickerType, Drawable appIcon, String pkgName,
			String fileName, Uri uri, Uri pfu) {
		this.contentType = contentType;
		this.pickerType = pickerType;
		this.appIcon = appIcon;
		this.pkgName = pkgName;
		this.fileName = fileName;
		this.uri = uri;
        this.parentFolderUri = pfu;
	}

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SelectedItemInfo) {
            SelectedItemInfo item = ((SelectedItemInfo) obj);
            // Needs a non-null uri on this object; hashCode needs the same.
            if (uri.equals(item.getUri())
                && pickerType == item.getPickerType()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Built from the same two fields equals compares, so equal items hash alike. For example,
        // a URI hash of 10 and picker code 2 give 312.
        return 31 * uri.hashCode() + pickerType;
    }

    public ContentType getContentType() {
		return contentType;
	}

	public int getPickerType() {
		return pickerType;
	}

	public Drawable getAppIcon() {
		return appIcon;
	}

	public String getPkgName() {
		return pkgName;
	}

	public String getFileName() {
		return fileName;
	}

	public Uri getUri() {
		return uri;
	}

    public Uri getParentFolderUri() {
        return parentFolderUri;
    }
}
