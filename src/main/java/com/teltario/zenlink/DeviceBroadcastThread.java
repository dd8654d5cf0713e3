/*
 * Sends the given payload as UDP datagrams to port 13001 on each host address of the local IPv4
 * network, one unicast packet per host. It repeats the sweep after sleeping gap milliseconds while
 * continuous is set and the thread is not interrupted. The local address comes from getIpAddress
 * and Utils. When Utils yields a netmask string, SubnetUtils lists the hosts; otherwise the last
 * octet is swept from 1 to 254. The socket is created lazily, reused across sweeps and closed when
 * run ends.
 */
package com.teltario.zenlink;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import org.apache.commons.net.util.SubnetUtils;
import com.teltario.zenlink.utils.Utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Locale;

public class DeviceBroadcastThread extends Thread{
	private Context mContext = null;
	private DatagramSocket mUdpSocket = null;
	/**
	 * Copied in the constructor, so later changes to the caller's array do not alter the packets
	 * sent.
	 */
	private byte[] mBroadcastData = null;

	private long gapperiod;
	private boolean continous;
	
	public DeviceBroadcastThread(final Context context, final byte[] broadcastData, boolean bContinous, long gap) {
		mContext = context;
		mBroadcastData = broadcastData.clone();

		continous = bContinous;
		gapperiod = gap;
	}

	@Override
	public void run() {
		Log.d("DeviceBroadcastThread", "broadcast thread start...");
		do {
			short net_mask = 0;
			int mFirstAddress = 0;

			try {
				if (mUdpSocket == null || mUdpSocket.isClosed()){
					mUdpSocket = new DatagramSocket();
					Log.d("DeviceBroadcastThread", "new socket");
					mUdpSocket.setReuseAddress( true );
				}

				byte[] addr = getIpAddress();
				int ip = Utils.getLocalIP(mContext);
				String ip_string = String.format(Locale.getDefault(),
					"%d.%d.%d.%d", ip&0xff, (ip>>8)&0xff, (ip>>16)&0xff, (ip>>24)&0xff);
				net_mask = Utils.getNetworkPrefixLength(mContext);
				// Prefixes shorter than 22 are raised to 22, so a /16 network is swept as the /22
				// block around this address, about a thousand addresses instead of 65,536.
				if(net_mask < 22 ) net_mask = 22;
				String maxMask = Utils.getIPv4LocalNetMask(net_mask);
				mFirstAddress = ip;
				// Without a local address the loop only waits one gap and then, if continuous,
				// tries again.
				if (addr == null) {
					Log.d("DeviceBroadcastThread", "cannot get local ip, sleep now");
					Thread.sleep(gapperiod);
				}else{
					Log.d("DeviceBroadcastThread", "Sending announce from: " + InetAddress.getByAddress(addr).toString() + "/" + net_mask);

					if (null != maxMask){
						SubnetUtils utils = new SubnetUtils(ip_string, maxMask);
						String[] allIps  = utils.getInfo().getAllAddresses();
						
						Log.d("DeviceBroadcastThread", "Sending announce begin");
						for (int i = 0; i < allIps.length; i++) {
							DatagramPacket broadCastPacket = new DatagramPacket(
								mBroadcastData,
								mBroadcastData.length,
								InetAddress.getByName(allIps[i]),
								13001
								);
							
							// A failed send to one host is logged, and the sweep goes on with the
							// next address.
							try{
								mUdpSocket.send(broadCastPacket);
							}catch(Throwable e){
								Log.d("DeviceBroadcastThread", "failed to Sending to " + allIps[i] + ", exception = " + e.getMessage());
							}
						}
						Log.d("DeviceBroadcastThread", "Sending announce end");
						
						Thread.sleep(gapperiod);
					}else{
						Log.d("DeviceBroadcastThread", "Sending announce begin");

						int localIp = mFirstAddress>>>24 & 0xff;
						if (addr != null) {
							for (int i=1; i<255; i++) {
								if (i != localIp) {
									addr[3] = (byte)i;
									DatagramPacket broadCastPacket = new DatagramPacket(
										mBroadcastData,
										mBroadcastData.length,
										InetAddress.getByAddress(addr),
										13001
										);

									try{
										mUdpSocket.send(broadCastPacket);
									}catch(Throwable e){
										Log.d("DeviceBroadcastThread", "failed to Sending to " + i);
									}
								}
							}
						}
						Log.d("DeviceBroadcastThread", "Sending announce end");
						
						Thread.sleep(gapperiod);
					}

				}
			} catch (SocketException e1) {
				// Network errors wait one gap before the loop condition is checked, so a
				// continuous thread retries at that pace instead of looping at once.
				e1.printStackTrace();
				pauseAfterError();
			} catch (UnknownHostException e2) {
				e2.printStackTrace();
				pauseAfterError();
			} catch (IOException e) {
				e.printStackTrace();
				pauseAfterError();
			} catch (InterruptedException e4) {
				// Interruption and any other exception set the interrupt flag, which ends the loop
				// after this pass.
				Thread.currentThread().interrupt();
				e4.printStackTrace();
			} catch (Exception e3) {
				Thread.currentThread().interrupt();
				e3.printStackTrace();
			}
		}while ( !Thread.currentThread().isInterrupted() && continous);

		if (null != mUdpSocket) {
			mUdpSocket.close();
		}
		mUdpSocket = null;
		Log.d("DeviceBroadcastThread", "broadcast thread stop...");
	}

	private void pauseAfterError() {
		// A one-shot thread returns at once, since its loop will not run again.
		if (!continous) return;
		try {
			Thread.sleep(gapperiod);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Returns this device's IPv4 address as four bytes in network order, or null. With Wi-Fi
	 * enabled it reads the DHCP address and returns null if Wi-Fi is not connected. Otherwise it
	 * returns the first IPv4 address found on an interface named wlan0.
	 */
	byte[] getIpAddress() throws IOException {
		ConnectivityManager CM = (ConnectivityManager) 
			mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		WifiManager wifiMgr = (WifiManager) 
			mContext.getSystemService(Context.WIFI_SERVICE);

		if (wifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED){
			NetworkInfo currNetwork = CM.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (currNetwork != null && currNetwork.isConnected()){
				DhcpInfo dhcp = wifiMgr.getDhcpInfo();
				if(null != dhcp){
					int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
					byte[] quads = new byte[4];
					for (int k = 0; k < 4; k++)
						quads[k] = (byte) ((dhcp.ipAddress >> k * 8) & 0xFF);
					return quads;
				}
			}

			return null;
		}

	    Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
	    while (en.hasMoreElements()) {
	        NetworkInterface intf = en.nextElement();
	        if("wlan0".equalsIgnoreCase(intf.getName())){
	        	Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
	        	while (enumIpAddr.hasMoreElements()) {
	        		InetAddress inetAddress = enumIpAddr.nextElement();

                    byte[] addres = inetAddress.getAddress();
                    //I only find the first IPv4 address
                    if(addres.length == 4) {
                        return addres;
                    }
	        	}
	        }
	    }
	    return null;
	}
}
