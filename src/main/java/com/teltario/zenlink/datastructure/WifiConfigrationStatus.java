/*
 * Records the Wi-Fi and access point enable flags, the SSID (empty until set) and a saved
 * WifiConfiguration.
 */
package com.teltario.zenlink.datastructure;

import android.net.wifi.WifiConfiguration;

public class WifiConfigrationStatus {
	public boolean bWifiEnable;
	public boolean bWifiAPEnable;
	public String  wifiSSID;
	public WifiConfiguration mSavedConfiguration;
	
	public WifiConfigrationStatus()
	{
		wifiSSID = "";
	}
}
