/*
 * Event data naming which sending stage timed out, which defaults to TIMEOUT_FIND_AP, along with
 * the current Wi-Fi SSID that getConnectionInfo fills in.
 */
package com.teltario.zenlink.datastructure;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.teltario.zenlink.utils.Utils;

public class SendingTimeoutEvt {
	public enum SendingTimeoutEnum { 
		TIMEOUT_FIND_AP,
	    TIMEOUT_DISCOVER, 
	    TIMOUT_CONNECTION  
	}
	public SendingTimeoutEnum mSendingTimeout = SendingTimeoutEnum.TIMEOUT_FIND_AP;
	public String mCurrentNetworkSSID;
	
	public SendingTimeoutEvt()
	{
		mSendingTimeout = SendingTimeoutEnum.TIMEOUT_FIND_AP; 
	}
	
	public SendingTimeoutEvt(SendingTimeoutEnum timeoutEnum)
	{
		mSendingTimeout = timeoutEnum;
	}
	
	/**
	 * Clears the SSID first, so it stays empty if Wi-Fi is not enabled, if there is no connection
	 * info, if Utils.isShareLinkSSID accepts the network, or if the check throws; otherwise it
	 * holds getSSID's value.
	 */
	public void  getConnectionInfo(Context aContext)
	{
		mCurrentNetworkSSID = "";
		WifiManager wm = (WifiManager) aContext
		.getSystemService(Context.WIFI_SERVICE);
		if (wm.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
			return;
		}
		
		WifiInfo wifiInfo = wm.getConnectionInfo();
		
		if ( wifiInfo == null ) {
			return;
		}
		
		try{
			if(!Utils.isShareLinkSSID(wifiInfo.getSSID())) {
			    mCurrentNetworkSSID = wifiInfo.getSSID();
			}
		} catch ( Throwable th) {
			;
		}
		
	}
}
