/*
 * Holds two lists of found receivers, Wi-Fi scan results and failover sessions, and presents them
 * as one index space. Indexes below the scan-result count address scan results; the rest address
 * sessions, offset by that count. For example, with 3 scan results and 2 sessions, id 4 is session
 * 1. Most methods lock on the instance so a scan refresh and a lookup do not interleave.
 */
package com.teltario.zenlink.datastructure;

import android.net.wifi.ScanResult;

import com.teltario.zenlink.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class DiscoveredReceiver {
    private List<ScanResult> mReceivers_SSID			= new ArrayList<ScanResult>();// SSID
    private List<FailoverDiscoveredSession> mReceiver_failover		= new ArrayList<FailoverDiscoveredSession>();

    private boolean bSSIDSet = false;
    private boolean bSessionSet = false;

    public void setFoundSSID(List<ScanResult> scannedSSID) {
        synchronized (this) {
            // Assigns a new list rather than clearing the old one, so a list returned earlier by
            // getFoundSSID keeps its previous contents.
            mReceivers_SSID = new ArrayList<ScanResult>();
            mReceivers_SSID.addAll(scannedSSID);

            bSSIDSet = true;
        }
    }
    /**
     * Sessions are deduplicated by session ID. The first one seen is kept, and later arrivals with
     * the same ID, including any new name or port, are dropped.
     */
    public void addFoundFailOverSession(FailoverDiscoveredSession aNewSession) {
        synchronized (this) {
            boolean bDuplicate = false;
            for (FailoverDiscoveredSession aOldSession : mReceiver_failover) {
                if (aOldSession.mSessionID.compareTo(aNewSession.mSessionID) == 0) {
                    bDuplicate = true;
                    break;
                }
            }
            if (!bDuplicate) {
                mReceiver_failover.add(aNewSession);
            }
        }
    }

    // return 0 : invalid, 1 : ssid, 2 : failover session
    public int getReceiverType(int id) {
        int ret = 0;
        synchronized (this) {
            if (id >= mReceivers_SSID.size()) {
                ret = 2;
            } else if (id >= 0) {
                ret = 1;
            }
        }
        return ret;
    }

    public List<ScanResult> getFoundSSID() {
        List<ScanResult> ret = null;
        synchronized (this) {
            // Returns null until setFoundSSID has run once, which tells "no scan yet" apart from
            // an empty scan.
            if (bSSIDSet) {
                ret = mReceivers_SSID;
            }
        }
        return ret;
    }
    public List<FailoverDiscoveredSession> getFoundFailoverDiscoveredSessions() {
        List<FailoverDiscoveredSession> ret = null;
        synchronized (this) {
            // Returns null rather than an empty list when no session has been added.
            if (mReceiver_failover.size() > 0) {
                ret =  mReceiver_failover;
            }
        }
        return ret;
    }

    public String getName(int id) {
        String ret = null;
        synchronized (this) {
            if (id >= mReceivers_SSID.size()) {
                // With 3 scan results, id 3 maps to session index 0. An id past the last session
                // makes ArrayList.get throw IndexOutOfBoundsException.
                int aIndex = id - mReceivers_SSID.size();
                ret =  mReceiver_failover.get(aIndex).mName;
            } else if (id >= 0) {
                // The raw SSID is turned into a display name by Utils.SSIDToName.
                ret = Utils.SSIDToName(mReceivers_SSID.get(id).SSID);
            }
        }
        return ret;
    }

    public ScanResult getScanResult(int id) {
        ScanResult ret = null;
        synchronized (this) {
            if (id >= mReceivers_SSID.size()) {
                ret = null;
            } else if (id >= 0) {
                ret = mReceivers_SSID.get(id);
            }
        }
        return ret;
    }

    public int size() {
        int ret;
        synchronized (this) {
            ret = mReceivers_SSID.size() + mReceiver_failover.size();
        }
        return ret;
    }

    /**
     * Reads without the lock and does no range check; the id is expected to be one for which
     * getReceiverType returns 2.
     */
    public FailoverDiscoveredSession getFailoverSession(int id) {
        int aIndex = id - mReceivers_SSID.size();
        return mReceiver_failover.get(aIndex);
    }
}
