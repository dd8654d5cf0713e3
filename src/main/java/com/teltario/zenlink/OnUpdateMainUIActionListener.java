/*
 * Callbacks through which other screens ask the main UI to act: send or resend text transfers,
 * update the badge, tabs, action bar and keyboard, query and read the device list, and react to
 * device-name or storage-location changes.
 */
package com.teltario.zenlink;

import android.graphics.drawable.Drawable;

import com.teltario.zenlink.azure.Registration;
import com.teltario.zenlink.azure.TextTransferItem;

import java.util.List;

public interface OnUpdateMainUIActionListener {

    public void sendTextTransferRequest(TextTransferItem item, boolean checkWifi);

    public void setTabBadge(int count);

    public void onTextTransferItemSelected(boolean make_unRead);

    public void displayTab(boolean display);

    public void checkTabHost(boolean checkTAB);

    public void hideSoftInput();

    public void queryDeviceList();

    public List<Registration> getDeviceList();

    public void onResendRequest(TextTransferItem item);

    public void onDeviceNameChanged();

    public void onShowStorageLocationDialog(int pos);

    public void displayActionBar(boolean shown);

    public Drawable getCurrentUserIcon();

}
