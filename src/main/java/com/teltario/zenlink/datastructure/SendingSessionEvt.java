/*
 * Event data for a sending session: its state (starting at SESSION_START), the receivers, a
 * progress value, and the sent and total sizes in bytes.
 */
package com.teltario.zenlink.datastructure;

public class SendingSessionEvt {
	public enum SendingSessionState { 
		SESSION_START,
	    SESSION_CONNECTING, 
	    SESSION_PROGRESS,
	    SESSION_END,
	    SESSION_HAVE_SEND_FILE_LIST,
	    SESSION_DISMISS_CONNECTIONTIMEOUT_DIALOG;
	}
	public SendingSessionState mSessionState = SendingSessionState.SESSION_START;
	public DiscoveredReceiver mReceivers = new DiscoveredReceiver();
	public int mProgress;
	public double mSendSize;  // in byte
	public double mTotalSize; // in byte
}
