/*
 * Public-field record of a discovered session: session ID, name, integer IP and port.
 */
package com.teltario.zenlink.datastructure;

public class FailoverDiscoveredSession {
    public String mSessionID;
    public String mName;
    public int mPort;
    public int mIP;
    private FailoverDiscoveredSession() {
    }

    public FailoverDiscoveredSession(String aSessionID, String aName, int ip, String aPort) {
        // If any string argument is null, every field keeps its default, null or 0.
        if (aSessionID == null || aName == null || aPort == null) {
            return;
        }

        mSessionID = new String(aSessionID);
        mName = new String(aName);
        // A non-numeric port such as "abc" makes parseInt throw NumberFormatException.
        mPort = Integer.parseInt(aPort);
        mIP = ip;
    }
}
