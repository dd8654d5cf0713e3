/*
 * Event data carrying a Wi-Fi access point state code, which is 14 until it is set.
 */
package com.teltario.zenlink.datastructure;

/*
 * WifiManager.WIFI_AP_STATE_DISABLING
 * WifiManager.WIFI_AP_STATE_DISABLED    
 * WifiManager.WIFI_AP_STATE_ENABLING
 * WifiManager.WIFI_AP_STATE_ENABLED     
 * WifiManager.WIFI_AP_STATE_FAILED
 */

public class WifiAPStateChangedEvt {
	public int mWifiAPState = 14; 
}
