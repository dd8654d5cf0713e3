/*
 * Runs failover discovery over UDP port 13001 on a background thread. Incoming datagrams are
 * checked for a two-character prefix: "QM" is a query, answered, when the thread was built to
 * respond, with an "RE" reply holding this session's SessionID, Name and Port as JSON; "RE" is a
 * reply, turned into a FailoverDiscoveredSession and posted on EventBus. Packets from this
 * device's own IPv4 address are ignored, found by comparing the sender with Utils.getLocalIP.
 * Stopping goes through kill(), which clears the run flag and closes the receiving socket so the
 * blocked receive() returns.
 */
package com.teltario.zenlink;

import android.content.Context;
import android.util.Log;

import com.teltario.zenlink.datastructure.FailoverDiscoveredSession;
import com.teltario.zenlink.datastructure.SendingSessionEvt;
import com.teltario.zenlink.utils.Utils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceResponderThread extends Thread {
    /**
     * Volatile because kill() clears it from another thread while run() loops on it.
     */
    private volatile boolean bKeepRunning;
    private Context mContext;
    private String lastMessage = "";
    /**
     * Unbound socket on an ephemeral port, used only to send replies.
     */
    private DatagramSocket mUdpSocket = null;
    /**
     * Bound to port 13001 with broadcast enabled; used only to receive queries and replies.
     */
    private DatagramSocket socket = null;
    /**
     * When false, queries are ignored and only replies from other devices are processed.
     */
    private boolean mResponseQuery = false;

    private String SessionID = "";
    private String Name = "";
    private String Port = "";

    public DeviceResponderThread(Context aContext, String aSessionID, String aName, String aPort,
                                 boolean bResponseQuery) {
        bKeepRunning = true;
        mContext = aContext;
        // A null argument leaves the empty default, so the JSON reply never contains a null.
        if (aSessionID != null) {
            SessionID = new String(aSessionID);
        }
        if (aName != null) {
            Name = new String(aName);
        }
        if (aPort != null) {
            Port = new String(aPort);
        }
        mResponseQuery = bResponseQuery;
    }

    public void run() {
        // A datagram longer than 1500 bytes is cut to the buffer size, and the text is built only
        // from the bytes actually received.
        byte[] lmessage = new byte[1500];
        DatagramPacket packet = new DatagramPacket(lmessage, lmessage.length);
        String message = null;
        try {
            if (socket == null || socket.isClosed()) {
                // Created unbound so that reuse-address is set before bind; several sockets on the
                // device can then share port 13001.
                socket = new DatagramSocket(null);
                socket.setReuseAddress(true);
                socket.setBroadcast(true);
                socket.bind(new InetSocketAddress(13001));
            }

            if (mUdpSocket == null || mUdpSocket.isClosed()) {
                mUdpSocket = new DatagramSocket();
                mUdpSocket.setReuseAddress(true);
            }

            // The interrupted check alone cannot wake a blocked receive(); interrupt() closes the
            // socket so receive() throws and control leaves the loop.
            while ((!Thread.currentThread().isInterrupted()) && bKeepRunning) {
                socket.receive(packet);
                message = new String(lmessage, 0, packet.getLength());
                if (message.startsWith("QM")) {
                    if (mResponseQuery) {
                        //Received query Message ,and we should response a message
                        int localip = Utils.getLocalIP(mContext);
                        JSONObject aJsonObject = new JSONObject();
                        aJsonObject.put("SessionID", SessionID);
                        aJsonObject.put("Name", Name);
                        aJsonObject.put("Port", Port);
                        String aMessageString = aJsonObject.toString();
                        InetAddress aIpAddress = packet.getAddress();
                        if (aIpAddress instanceof Inet4Address) {
                            byte byteaddr[] = aIpAddress.getAddress();
                            if (byteaddr.length == 4) {
                                int ip = (byteaddr[3] & 0xFF) << 24 |
                                        (byteaddr[2] & 0xFF) << 16 |
                                        (byteaddr[1] & 0xFF) << 8 |
                                        (byteaddr[0] & 0xFF);
                                // Skips queries from this device's own address, so it never
                                // answers itself.
                                if (localip != ip) {
                                    Log.d("DeviceResponderThread", "Got failover query message : " + message + " from ip : " + byteaddr + " we should send the following response " + aMessageString);
                                    byte buf[] = ("RE" + aJsonObject.toString()).getBytes();
                                    // Sent to the querying host on port 13001, where its receiving
                                    // socket is bound.
                                    DatagramPacket responsepacket = new DatagramPacket(buf, buf.length, InetAddress.getByAddress(byteaddr), 13001);
                                    try {
                                        // A failed send is logged and the loop keeps listening.
                                        mUdpSocket.send(responsepacket);
                                    } catch (Throwable e) {
                                        Log.d("DeviceResponderThread", "failed to Sending to " + byteaddr);
                                    }
                                }
                            }
                        }
                    }
                } else if (message.startsWith("RE")) {
                    int localip = Utils.getLocalIP(mContext);
                    String aSessionID;
                    String aName;
                    String aPort;
                    try {
                        // The first two characters are the "RE" prefix; the rest must be a JSON
                        // object with all three keys as strings.
                        JSONObject jsonObj = new JSONObject(message.substring(2));
                        aSessionID = jsonObj.getString("SessionID");
                        aName = jsonObj.getString("Name");
                        aPort = jsonObj.getString("Port");
                    } catch (JSONException e) {
                        Log.d("DeviceResponderThread", "skip malformed failover response");
                        // A malformed reply is dropped and the thread keeps listening.
                        continue;
                    }
                    SendingSessionEvt aSendEvt = new SendingSessionEvt();
                    aSendEvt.mSessionState = SendingSessionEvt.SendingSessionState.SESSION_START;
                    InetAddress aIpAddress = packet.getAddress();
                    if (aIpAddress instanceof Inet4Address) {
                        byte byteaddr[] = aIpAddress.getAddress();
                        if (byteaddr.length == 4) {
                            int ip = (byteaddr[3] & 0xFF) << 24 |
                                    (byteaddr[2] & 0xFF) << 16 |
                                    (byteaddr[1] & 0xFF) << 8 |
                                    (byteaddr[0] & 0xFF);
                            if (localip != ip) {
                                FailoverDiscoveredSession aFailoverDiscoveredSession = new FailoverDiscoveredSession(aSessionID, aName, ip, aPort);
                                aSendEvt.mReceivers.addFoundFailOverSession(aFailoverDiscoveredSession);
                                // Each reply from another device is posted as its own
                                // SendingSessionEvt holding one session.
                                EventBus.getDefault().post(aSendEvt);
                            } else {
                                Log.d("DeviceResponderThread", "skip local ip = " + aIpAddress.toString());
                            }
                        }
                    }
                    Log.d("DeviceResponderThread", "Got failover response message = " + message + " from ip = " + aIpAddress.toString());
                }

                lastMessage = message;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // kill() may null the field from another thread at any moment: close what was read once.
        DatagramSocket receiveSocket = socket;
        if (receiveSocket != null) {
            Log.d("DeviceResponderThread", "close socket");
            receiveSocket.close();
            socket = null;
        }
        if (mUdpSocket != null) {
            mUdpSocket.close();
        }
        mUdpSocket = null;
    }

    public void kill() {

        Log.d("DeviceResponderThread", "Closing responder Thread");
        bKeepRunning = false;
        // Dropped so this thread no longer holds the Context after it is asked to stop.
        mContext = null;
        interrupt();
    }

    public void interrupt() {
        super.interrupt();
        try {
            Log.d("DeviceResponderThread", "close socket");
            // Closing the socket is what wakes a receive() that is blocked; if the field is
            // already null, the exception is swallowed.
            socket.close();
            socket = null;
        } catch (Throwable e) {
        }
    }
}
