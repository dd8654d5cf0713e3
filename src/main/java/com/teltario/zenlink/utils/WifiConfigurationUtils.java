/*
 * Saves and restores the device's Wi-Fi and hotspot state around the app's own hotspot use, and
 * creates and finds the networks it connects through. saveWifiConfiguration fills a
 * WifiConfigrationStatus with the Wi-Fi flag, the hotspot flag, a copy of a hotspot configuration
 * and the connected SSID; restoreWifiConfiguration later reads that same object to switch the
 * hotspot and Wi-Fi back and reconnect. Hotspot calls go through reflection on hidden WifiManager
 * methods, and on builds whose WifiConfiguration has an mWifiApProfile field the SSID and key are
 * also copied into that profile. enableNetwork raises a saved network above every other priority,
 * compacting all priorities first when they run too high.
 */
package com.teltario.zenlink.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.log4zenlink.ZenLogger;
import com.teltario.zenlink.datastructure.WifiConfigrationStatus;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class WifiConfigurationUtils {
	/**
	 * Passing a null status makes a new one; otherwise the given object is updated in place and
	 * returned.
	 */
	public static WifiConfigrationStatus saveWifiConfiguration(Context context, WifiConfigrationStatus mSavedConfigurationStatus, WifiManager wm, WifiConfiguration wc) {
		Log.w("WifiConfigurationUtils","WifiConfiguration: start saveWifiConfiguration" );
        ZenLogger.appendLog("WifiConfigurationUtils", "WifiConfiguration: start saveWifiConfiguration");

        if(mSavedConfigurationStatus == null) {
            mSavedConfigurationStatus = new WifiConfigrationStatus();
            Log.w("WifiConfigurationUtils","WifiConfiguration mSavedConfigurationStatus null in saveWifiConfiguration" );
        }

        mSavedConfigurationStatus.bWifiEnable = wm.isWifiEnabled();

        // check wifi ap enable, save wifi configuration
        try {
            Method isWifiApEnabledMethod = wm.getClass().getMethod("isWifiApEnabled");
            // Reflection is used because isWifiApEnabled is not public API; any failure here,
            // including a null wc, falls to the catch, leaving mSavedConfiguration null.
            mSavedConfigurationStatus.bWifiAPEnable = (Boolean) isWifiApEnabledMethod.invoke(wm);
            Parcel p = Parcel.obtain();
            p.writeValue(wc);
            p.setDataPosition(0);
            // Writing to a Parcel and reading back builds a new WifiConfiguration, so later
            // changes to wc do not alter the saved copy.
            mSavedConfigurationStatus.mSavedConfiguration = (WifiConfiguration) p.readValue(WifiConfiguration.class.getClassLoader());
            p.recycle();
            Log.w("WifiConfigurationUtils","WifiConfiguration: actually saved ssid: " + mSavedConfigurationStatus.mSavedConfiguration.SSID);
        } catch (Exception e) {
            mSavedConfigurationStatus.mSavedConfiguration = null;
            e.printStackTrace();
        }

        if(wm.isWifiEnabled() && wm.getConnectionInfo() != null) {
            int savedWifiNetworkId = wm.getConnectionInfo().getNetworkId();
            String savedWifiSSID = wm.getConnectionInfo().getSSID();

            // A network ID of -1 means no network is connected, so no SSID is recorded.
            if(-1 != savedWifiNetworkId && null != savedWifiSSID) {
                // The SSID is wrapped only when neither end already has a quote: MyNet becomes
                // "MyNet", which matches the quoted form that enableNetwork compares against.
                if(!savedWifiSSID.startsWith("\"") && !savedWifiSSID.endsWith("\""))
                    savedWifiSSID = "\"" + savedWifiSSID + "\"";
                mSavedConfigurationStatus.wifiSSID = savedWifiSSID;
            }
        }
        return mSavedConfigurationStatus;
	}


    public static void restoreWifiConfiguration(Context context
    		, WifiConfigrationStatus mSavedConfigurationStatus
    		, boolean callFromDestroyGroup) {
    	Log.w("WifiConfigurationUtils","WifiConfiguration: start restoreWifiConfiguration" );
        ZenLogger.appendLog("WifiConfigurationUtils", "WifiConfiguration: start restoreWifiConfiguration");
    	// Without saved status there is nothing to restore, so the call returns at once.
    	if(mSavedConfigurationStatus == null) {
    		return;
    	}
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		// restore AP if possible
		if(mSavedConfigurationStatus.bWifiAPEnable) {
			// Wi-Fi is switched off before the hotspot is turned back on.
			if(wm.isWifiEnabled()) {
				wm.setWifiEnabled(false);
			}
			try {
				// If no copy was saved, the current hotspot configuration is read and used for the
				// re-enable below.
				if(mSavedConfigurationStatus.mSavedConfiguration == null) {
					Log.w("WifiConfigurationUtils","WifiConfiguration mSavedConfigurationStatus.mSavedConfiguration null in restoreWifiConfiguration" );
		    		Method getWifiConfigMethod = wm.getClass().getMethod("getWifiApConfiguration");
		    		mSavedConfigurationStatus.mSavedConfiguration = (WifiConfiguration)getWifiConfigMethod.invoke(wm);
				}
				// The hotspot is switched off first and then enabled again with the saved
				// configuration.
				setWifiApEnabled(wm, null, false);
				Method setWifiApConfigrationMethod = wm.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
				setWifiApConfigrationMethod.invoke(wm, mSavedConfigurationStatus.mSavedConfiguration, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if(callFromDestroyGroup) {
            try {
                // When the hotspot was off before, it is switched off and the saved configuration
                // is written back as the hotspot setting without enabling it.
                setWifiApEnabled(wm, null, false);
                setWifiApConfiguration(wm, mSavedConfigurationStatus.mSavedConfiguration);
                Log.w("WifiConfigurationUtils","WifiConfiguration: actually restore ssid: " + mSavedConfigurationStatus.mSavedConfiguration.SSID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		// restore wifi enabled status
		if(wm.isWifiEnabled() != mSavedConfigurationStatus.bWifiEnable) {
			wm.setWifiEnabled(mSavedConfigurationStatus.bWifiEnable);
		}

        // restore connected wifi network
        if(mSavedConfigurationStatus.bWifiEnable && !(mSavedConfigurationStatus.wifiSSID.isEmpty())) {
            enableNetwork(wm, mSavedConfigurationStatus.wifiSSID);
        }
    }

    /*Copy the SSID and key into the HTC specific AP profile*/
    private static void setHTCSSID(WifiConfiguration config) {
        // Only sleepPolicy 2, dhcpEnable 1, the SSID, the key and secureType are written into the
        // profile object; the SSID and key come from config. Any missing field or a null config
        // ends the copy in the catch, leaving fields already written in place.
        try {
            Field WifiApProfileField = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
            WifiApProfileField.setAccessible(true);
            Object hotSpotProfile = WifiApProfileField.get(config);
            WifiApProfileField.setAccessible(false);

            if (hotSpotProfile != null) {
                // Field names are logged for inspection only; this loop writes nothing.
                Field[] fieldlist = hotSpotProfile.getClass().getDeclaredFields();
                for (int i = 0; i < fieldlist.length; i++) {
                    Log.e("WifiConfigurationUtils", i + " found api: " + fieldlist[i].getName()
                            + " type:" + fieldlist[i].toString());
                }

                Field sleepPolicy = hotSpotProfile.getClass().getDeclaredField("sleepPolicy");
                sleepPolicy.setAccessible(true);
                sleepPolicy.set(hotSpotProfile, 2);
                sleepPolicy.setAccessible(false);

                // Reads and logs the field at position 24, if it exists, without changing it.
                if (fieldlist.length > 24) {
                    fieldlist[24].setAccessible(true);
                    Log.e("WifiConfigurationUtils", "found api: " + fieldlist[24].getName()
                            + " value:" + fieldlist[24].get(hotSpotProfile));
                    fieldlist[24].setAccessible(false);
                }

                Field fieldSSID = hotSpotProfile.getClass().getDeclaredField("SSID");
                fieldSSID.setAccessible(true);
                fieldSSID.set(hotSpotProfile, config.SSID);
                fieldSSID.setAccessible(false);

                Field key = hotSpotProfile.getClass().getDeclaredField("key");
                key.setAccessible(true);
                key.set(hotSpotProfile, config.preSharedKey);
                key.setAccessible(false);

                Field dhcpEnable = hotSpotProfile.getClass().getDeclaredField("dhcpEnable");
                dhcpEnable.setAccessible(true);
                dhcpEnable.setInt(hotSpotProfile, 1);
                dhcpEnable.setAccessible(false);

                Field WPA2 = hotSpotProfile.getClass().getDeclaredField("WPA2");
                WPA2.setAccessible(true);
                Object WPA2Type = WPA2.get(hotSpotProfile);
                WPA2.setAccessible(false);

                Field secureType = hotSpotProfile.getClass().getDeclaredField("secureType");
                secureType.setAccessible(true);
                // secureType takes the value read from the profile's own WPA2 field.
                secureType.set(hotSpotProfile, WPA2Type);
                secureType.setAccessible(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*Get the SSID, preferring the HTC specific AP profile when present*/
    public static String getSSIDfromConfig(WifiConfiguration config) {
        // Without the profile field, config.SSID is returned. With it, the profile's SSID is
        // preferred over config.SSID; null comes back when both are null or reflection fails.
        String strSSID = null;
        boolean isHtc = true;
        try {
            // Only the presence of the field is tested here; the lookup result is discarded.
            WifiConfiguration.class.getDeclaredField("mWifiApProfile");
            isHtc = true;
        } catch (NoSuchFieldException e) {
            isHtc = false;
        }

        if (!isHtc) {
            if (config.SSID != null) {
                strSSID = new String(config.SSID);
            }
            return strSSID;
        }

        try {
            Field WifiApProfileField = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
            WifiApProfileField.setAccessible(true);
            Object hotSpotProfile = WifiApProfileField.get(config);
            WifiApProfileField.setAccessible(false);

            if (hotSpotProfile != null) {

                Field fieldSSID = hotSpotProfile.getClass().getDeclaredField("SSID");
                fieldSSID.setAccessible(true);
                Object SSIDObject = fieldSSID.get(hotSpotProfile);

                // use a copy so the output is not passed by reference
                if (SSIDObject != null) {
                    strSSID = new String((String) SSIDObject);
                } else if (config.SSID != null) {
                    strSSID = new String(config.SSID);
                }
                fieldSSID.setAccessible(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return strSSID;
    }

    /**
     * This method is used to retrieve the Wi-Fi configuration from
     * the Wi-Fi manager.
     *
     * @return WifiConfiguration instance.
     */
    public static WifiConfiguration getWifiConfiguration(WifiManager wm) {
        // Returns null when the hidden getWifiApConfiguration method is missing or its call fails.
        WifiConfiguration conf = null;

        try {
            Method getWifiApConfigurationMethod = wm.getClass().getMethod("getWifiApConfiguration");
            conf = (WifiConfiguration)getWifiApConfigurationMethod.invoke(wm);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return conf;
    }

    /**
     * This method is used to enable or disable the Wi-Fi access point with the
     * given configuration. Returns true if the call succeeded.
     *
     */
    public static boolean setWifiApEnabled(WifiManager wm, WifiConfiguration wifiConfig, boolean enabled) {
        // On builds with the mWifiApProfile field, the SSID and key are copied into the profile
        // before the hidden setter is called.
        boolean isHtc = true;
        try {
            WifiConfiguration.class.getDeclaredField("mWifiApProfile");
            isHtc = true;
        } catch (NoSuchFieldException e) {
            isHtc = false;
        }

        if (isHtc) {
            setHTCSSID(wifiConfig);
        }

        boolean bRet = false;
        try {
            Method setWifiApEnabledMethod = wm.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            // The result is false on any reflection failure, as well as when the platform reports
            // the change was refused.
            bRet = (Boolean)setWifiApEnabledMethod.invoke(wm, wifiConfig, enabled);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * Stores a hotspot configuration without changing whether the hotspot is on; profile handling
     * matches setWifiApEnabled.
     */
    private static boolean setWifiApConfiguration(WifiManager wm, WifiConfiguration wifiConfig) {
        boolean isHtc = true;
        try {
            WifiConfiguration.class.getDeclaredField("mWifiApProfile");
            isHtc = true;
        } catch (NoSuchFieldException e) {
            isHtc = false;
        }

        if (isHtc) {
            setHTCSSID(wifiConfig);
        }

        boolean bRet = false;
        try {
            Method setWifiApConfigrationMethod = wm.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
            bRet = (Boolean)setWifiApConfigrationMethod.invoke(wm, wifiConfig);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * This method is used to check the state of Wi-Fi access point. True indicates
     * Wi-Fi access point is enabled and false indicates it's not enabled.
     *
     */
    public static boolean getWifiApEnabled(WifiManager wm) {
        // Uses getDeclaredMethod with setAccessible, unlike the lookup in saveWifiConfiguration;
        // any reflection failure returns false.
        boolean bRet = false;
        try {
            Method isWifiApEnabledMethod = wm.getClass().getDeclaredMethod("isWifiApEnabled");
            isWifiApEnabledMethod.setAccessible(true);
            bRet = (Boolean)isWifiApEnabledMethod.invoke(wm);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * This method is used to create the Wi-Fi configuration instance with the passed
     * in Link ID and the fixed key passphrase.
     *
     * @param linkId
     *            Link ID.
     */
    public static WifiConfiguration createWifiConfiguration(String linkId) {
        // Builds a WPA/WPA2 PSK network for a link ID, allowing both CCMP and TKIP. Both the SSID
        // and the passphrase are wrapped in double quotes, the form WifiConfiguration expects for
        // ASCII values; link ABC gives the SSID "ABC".
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\""+linkId+"\"";
        conf.hiddenSSID = false;
        conf.status = WifiConfiguration.Status.ENABLED;
        conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        conf.preSharedKey = '\"'+"ShareLinkKey"+'\"';

        return conf;
    }

    /**
     * Applies the same settings as createWifiConfiguration to an existing object. The cipher and
     * protocol BitSets are only added to, so bits that were already set stay set.
     */
    public static void updateWifiConfiguration(WifiConfiguration conf, String linkId) {
        conf.SSID = "\""+linkId+"\"";
        conf.hiddenSSID = false;
        conf.status = WifiConfiguration.Status.ENABLED;
        conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        conf.preSharedKey = '\"'+"ShareLinkKey"+'\"';
    }

    /**
     * This method is used to find the already configured Wi-Fi network with the supplied
     * link ID.
     *
     * @param linkId
     *            Link ID.
     * @return Wi-Fi configuration if the Wi-Fi configuration has already been created,
     *         otherwise returns null.
     */
    public static WifiConfiguration findConfiguredNetwork(WifiManager wm, String linkId) {
        // Returns the first saved network whose SSID equals linkId either as given or in quoted
        // form; getConfiguredNetworks can return null, which yields null.
        List<WifiConfiguration> wifiList = wm.getConfiguredNetworks();
        if (wifiList != null) {
            for (WifiConfiguration conf : wifiList) {
                if (conf.SSID == null) {
                    continue;
                }
                if (conf.SSID.compareTo(linkId) == 0) {
                    return conf;
                }
                if (conf.SSID.compareTo(convertToQuotedString(linkId)) == 0) {
                    return conf;
                }
            }
        }
        return null;
    }

    /**
     * Only isConnectFromMe is saved; strConnectTag only appears in the log line.
     */
    public static void switchConnectionTag(Context applicationContext, boolean isConnectFromMe, String strConnectTag) {
        try {
            Log.w("WifiConfigurationUtils", "Switch ConnectionTag: " + "CONNECT_SWAP_FROM_ZENLINK = " + isConnectFromMe + ", Tag = " + strConnectTag);

            SharedPreferences mSharedPreferences;

            mSharedPreferences = applicationContext.getSharedPreferences("com.teltario.zenlink",
                    Context.MODE_MULTI_PROCESS | Context.MODE_WORLD_READABLE);
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean("com.teltario.zenlink.connect.softwareAP", isConnectFromMe);
            // apply writes asynchronously, so a reader in another process may briefly see the old
            // value.
            editor.apply();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when there are no saved networks or none match the quoted ssid; otherwise the
     * matching network gets the top priority, is saved and enabled with others disabled, and the
     * enable result is returned.
     */
    public static boolean enableNetwork(WifiManager wifiManager, String ssid) {
        boolean state = false;
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if (list == null || list.size() <= 0) {
            return state;
        }
        for (WifiConfiguration i : list) {
            if (i.SSID != null && i.SSID.equals(convertToQuotedString(ssid))) {
                int max_priority = getMaxPriority(wifiManager) + 1;
                // If the top priority plus one reaches 999999, all priorities are compacted first.
                // With five saved networks and a top of 999998, they become 0 to 4 and this one
                // takes 5.
                if (max_priority >= 999999) {
                    max_priority = shiftPriorityAndSave(wifiManager);
                }

                i.priority = max_priority;
                wifiManager.updateNetwork(i);
                wifiManager.saveConfiguration();

                state = wifiManager.enableNetwork(i.networkId, true);
                break;
            }
        }
        return state;
    }

    private static int getMaxPriority(WifiManager wifiManager) {
        final List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        int priority = 0;
        // Starts from 0, so a list whose priorities are all negative gives 0.
        for(final WifiConfiguration config : configurations) {
            if(config.priority > priority) {
                priority = config.priority;
            }
        }
        return priority;
    }

    private static void sortByPriority(final List<WifiConfiguration> configurations) {
        Collections.sort(configurations, new Comparator<WifiConfiguration>() {

            @Override
            public int compare(WifiConfiguration object1, WifiConfiguration object2) {
                // Sorts ascending by priority, so the lowest priority comes first.
                return object1.priority - object2.priority;
            }
        });

    }

    /**
     * Rewrites every saved network's priority to its rank, 0 to size minus 1, keeping the old
     * order, then saves. Returns size, the lowest value above all the new priorities.
     */
    private static int shiftPriorityAndSave(final WifiManager wifiManager) {
        final List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        sortByPriority(configurations);
        final int size = configurations.size();
        for(int i = 0; i < size; i++) {
            final WifiConfiguration config = configurations.get(i);
            config.priority = i;
            wifiManager.updateNetwork(config);
        }
        wifiManager.saveConfiguration();
        return size;
    }

    private static String convertToQuotedString(String string) {
        // Null or empty input gives an empty string, which matches no saved SSID.
        if (TextUtils.isEmpty(string))
        {
            return "";
        }

        final int lastPos = string.length() - 1;
        // lastPos must be above 0, so a single quote character counts as unquoted and gets
        // wrapped; abc becomes "abc", and "abc" is returned unchanged.
        if (lastPos > 0 && (string.charAt(0) == '"' && string.charAt(lastPos) == '"'))
        {
            return string;
        }

        return "\"" + string + "\"";
    }
}
