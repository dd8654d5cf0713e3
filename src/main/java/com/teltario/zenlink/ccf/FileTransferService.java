/*
 * Runs an Android service that moves files between two devices over OBEX sessions on TCP sockets.
 * As receiver it starts a WPA-PSK hotspot, or stays on the LAN, and listens on port 13000. As
 * sender it scans for hotspots whose SSID starts with "SL-", joins one and connects to the gateway
 * of that network. Wi‑Fi broadcasts, timers and session callbacks are all delivered to
 * IncomingHandler on one private HandlerThread, which picks sender or receiver handling from
 * mServiceState and turns progress into EventBus events, history rows and a foreground
 * notification. The user's own Wi‑Fi configuration is kept in a static field before the hotspot is
 * set up or a network is joined, and is restored when the group is destroyed or left.
 */
package com.teltario.zenlink.ccf;

import static com.teltario.zenlink.datastructure.ConstantValue.ContentType.TYPE_FILE;
import static com.teltario.zenlink.datastructure.ConstantValue.ContentType.TYPE_FOLDER;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.Protocol;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.teltario.log4zenlink.ZenLogger;
import com.teltario.zenlink.DeviceBroadcastThread;
import com.teltario.zenlink.DeviceResponderThread;
import com.teltario.zenlink.GlobalVariable;
import com.teltario.zenlink.R;
import com.teltario.zenlink.ShareLinkActivity;
import com.teltario.zenlink.datastructure.ConstantValue;
import com.teltario.zenlink.datastructure.FailoverDiscoveredSession;
import com.teltario.zenlink.datastructure.ReceivingItems;
import com.teltario.zenlink.datastructure.ReceivingSessionEvt;
import com.teltario.zenlink.datastructure.ReceivingSessionEvt.ReceivingSessionState;
import com.teltario.zenlink.datastructure.SendingItems;
import com.teltario.zenlink.datastructure.SendingSessionEvt;
import com.teltario.zenlink.datastructure.SendingSessionEvt.SendingSessionState;
import com.teltario.zenlink.datastructure.SendingTimeoutEvt;
import com.teltario.zenlink.datastructure.WifiAPStateChangedEvt;
import com.teltario.zenlink.datastructure.WifiConfigrationStatus;
import com.teltario.zenlink.history.HistoryDB;
import com.teltario.zenlink.obex.BluetoothOppObexClientSession;
import com.teltario.zenlink.obex.BluetoothOppObexServerSession;
import com.teltario.zenlink.obex.BluetoothOppSendFileInfo;
import com.teltario.zenlink.obex.TcpTransport;
import com.teltario.zenlink.records.ShareItem;
import com.teltario.zenlink.records.ShareItem.ShareItemState;
import com.teltario.zenlink.saf.DocumentFile;
import com.teltario.zenlink.utils.Utils;
import com.teltario.zenlink.utils.WifiConfigurationUtils;
import com.teltario.zenlink.utils.ZenLoggerUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.obex.ObexTransport;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Callers drive the service through its public methods: createGroup or createGroupPC to receive,
 * refreshGroupList then joinGroup or sendViaFailover to send, addSendingItems before any client
 * socket connects, and CancelSending, CancelReceiving, leaveGroup, destroyGroup or exitService to
 * tear down.
 */
public class FileTransferService extends android.app.Service {

	/**
	 * Public lifecycle state. Utils.isSender and Utils.isReceiver classify it, and IncomingHandler
	 * uses that to choose a message table; a state counted as neither sends every message to the
	 * default Handler.
	 */
	public static enum CCFManagerServiceState	{
		SERVICE_INIT,
		SERVICE_RECEIVER_WAITING,
		SERVICE_RECEIVER_RECEIVING,
		SERVICE_RECEIVER_FINISH,
		SERVICE_SENDER_SCANNING,
		SERVICE_SENDER_CCFDISCOVERING,
		SERVICE_SENDER_WAITING,
		SERVICE_SENDER_SENDING,
	};
	/**
	 * Of these values the service itself assigns only NEVER_CONNECTED, in disconnect, and
	 * CONNECTION_CLOSED, in exitService.
	 */
	private enum CCFManagerConnectionState {
		NEVER_CONNECTED,
		INVITE_SENT,
		INVITE_RECEIVED,
		INVITE_REJECTED,
		CONNECTED,
		CONNECTION_CLOSED
	};

	/**
	 * Read by IncomingHandler.handleMessage and sendViaFailover to decide whether sender or
	 * receiver handling applies.
	 */
	public CCFManagerServiceState ServiceState() {
		return mServiceState;
	}

	/**
	 * Both locks are created non-reference-counted in onCreate. Several methods acquire them
	 * behind isHeld checks, so the holds never stack and a single release drops each lock.
	 */
	private WifiManager.WifiLock 		 	mWiFiLock;
	private PowerManager.WakeLock			mWakeLock;

	/**
	 * Written from the caller's thread, the ServerThread and the handler thread; it is the only
	 * thing IncomingHandler checks to route a message.
	 */
	private CCFManagerServiceState          mServiceState;
	private CCFManagerConnectionState   	mConnectionState = CCFManagerConnectionState.NEVER_CONNECTED;
	
	/**
	 * An IncomingHandler on mthread's looper. Retries, timeouts, session callbacks and both
	 * broadcast receivers all run here, so their handling is serialized on that one thread.
	 */
	private Handler                      	mServiceIncomingHandler;
	
	private long 	                    	mTimeStamp;
	/**
	 * Device name given to createGroup, createGroupPC or refreshGroupList; it is turned into the
	 * hotspot SSID and embedded in the sending file list.
	 */
	private String 	                    	mID;
	/**
	 * SSID of the network joined by joinGroup. The connect handler wraps it in quotes before
	 * comparing it with WifiInfo.getSSID, which returns the quoted form.
	 */
	private String 	                    	mSSID;

	/**
	 * Stores TX and RX history rows; only items with an empty root id are inserted and updated.
	 */
	private HistoryDB						mHistoryDB;							

	/**
	 * Must be set through addSendingItems before a client socket connects, because
	 * createClientSession serializes it and the sender progress code reads its counters.
	 * leaveGroup clears it.
	 */
	private SendingItems 					mSendingItems;
	private BluetoothOppObexServerSession	mServerSession;
	private BluetoothOppObexClientSession	mClientSession;

	/**
	 * Reused by createClientSocket only while it is still open and connected; otherwise a new
	 * socket replaces it.
	 */
	private Socket mClientSocket;
	/**
	 * Bound to port 13000 by createServerSocket; ServerThread.ThreadExit or the end of the accept
	 * loop closes it and sets it to null.
	 */
	private ServerSocket mServerSocket;
	private ServerThread mServerThread;
	private DeviceResponderThread mDeviceResponderThread;
	private DeviceBroadcastThread mBroadcastQueryThread;
	/**
	 * Counts failed connect attempts in createClientSocket; disconnect resets it, and so does the
	 * failure that uses up the last retry.
	 */
	private int mInviteCount;

	private HandlerThread  mthread;
	/**
	 * Analytics parameters, rebuilt for each event logged through GlobalVariable.logFlurryEvent.
	 */
	private HashMap<String, String> FlurryParams;
	/**
	 * Public because IncomingHandler's OBEX-disconnect handling reads them to put up the final
	 * receive notification; both stay null until addNotification runs.
	 */
	public NotificationManager	mNotificationManager;
	public NotificationCompat.Builder	mNotificationBuilder;


	/**
	 * Static so it outlives a single service instance; saveWifiConfigWhenFirstOpenApp fills it
	 * with no service running.
	 */
	private static WifiConfigrationStatus mOriginWifiConfigStatus;

	/**
	 * Number of transferred objects, not counting the file list. When it is 10 or more at OBEX
	 * disconnect, the stored usage counter is forced to 6.
	 */
	public int iTransferObjectCount;
	/**
	 * Set on receiver OBEX connect and cleared by the first completed item, so that only that
	 * item's URI goes into mFirstReceivedItemUri.
	 */
	private static boolean bReceiverObexConnected = false;
	private Bitmap mAvatar;
	private String mRemoteID;
	private static String mFirstReceivedItemUri;
	/**
	 * Set by message 218. At the next receiver OBEX disconnect it causes one result broadcast,
	 * then it is cleared.
	 */
	private static boolean bIsFromASUSBackup = false;
	/**
	 * Created on first use by getReceivingItems or addReceiving; destroyGroup(true) drops it, so
	 * the next session starts empty.
	 */
	private ReceivingItems mReceivingItems;
	
	public Date startTransDate = null ;
	public long connectingSec = -1 ;
	
	/**
	 * True after an OBEX disconnect on the sending side with no activity bound; the next OBEX
	 * connect clears it.
	 */
	public boolean bEndTransferringInBackground = false ;

	/**
	 * Local binder that hands out this service instance; onBind always returns the same mBinder.
	 */
	public class StcServInetBinder extends Binder {
		public FileTransferService getService(){
			return FileTransferService.this;
		}
	}

	/**
	 * Holds the service weakly, so a delayed message still queued does not keep a destroyed
	 * service reachable; once the referent is gone, every message goes to the default Handler.
	 */
	private static class IncomingHandler extends Handler {
		private WeakReference<FileTransferService> mService;
		private long mTimeStamp = 0;
		private HashMap<String, String> FlurryParams;
		/**
		 * Last terminal receive state (COMPLETED, or CANCELED for both cancel and error). It
		 * decides the final notification text at OBEX disconnect and is reset to STATE_INIT
		 * afterwards.
		 */
		private ShareItemState mCurrentState = ShareItemState.STATE_INIT;

		public IncomingHandler(Looper looper, FileTransferService aHostService) {
			super(looper);
			mService = new WeakReference<FileTransferService>(aHostService);
		}

		/**
		 * Sender message table. The OBEX session reports connect, disconnect and item state
		 * changes; the service itself posts rescans, the scan and connect timeouts, and connect
		 * requests, with the IP in arg1 and the port in arg2.
		 */
		private void handleSenderMessage(Message msg, FileTransferService aRefService) {
			switch (msg.what) {
			case 200:
				Log.d("CCFMSG", "MSG_TRANSPORT_CONNECTED");
				break;
			case 201:
				Log.d("CCFMSG", "MSG_TRANSPORT_DISCONNECTED");
				break;
			// OBEX connected: clears the background-end flag, tells the UI to drop its
			// connection-timeout dialog, and records the session timestamp when msg.obj is a Long.
			case 202:
				Log.d("CCFMSG", "MSG_OBEX_CONNECTED");

				aRefService.bEndTransferringInBackground = false;
				SendingSessionEvt sendEvt = new SendingSessionEvt();
				sendEvt.mSessionState = SendingSessionState.SESSION_DISMISS_CONNECTIONTIMEOUT_DIALOG;
				EventBus.getDefault().post(sendEvt);
				if (msg.obj != null && (msg.obj instanceof Long)) {
					mTimeStamp = (Long) msg.obj;
				}
				break;
			// OBEX disconnected: the service goes back to SERVICE_INIT and the usage counter grows
			// by one. For example, a stored 2 with 3 objects becomes 3, while any stored value
			// with 12 objects becomes 6.
			case 203: {
				Log.d("CCFMSG", "MSG_OBEX_DISCONNECTED");

				aRefService.mServiceState = CCFManagerServiceState.SERVICE_INIT;
				SharedPreferences settings = aRefService.getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
				int usage = settings.getInt("com.teltario.zenlink.usage", 0);
				if(aRefService.iTransferObjectCount >= 10) {
					usage = 5;
				}
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("com.teltario.zenlink.usage", usage+1);
				editor.apply();

				SendingSessionEvt aSend = new SendingSessionEvt();
				aSend.mSessionState = SendingSessionState.SESSION_END;
				EventBus.getDefault().post(aSend);
				// Stops both OBEX sessions and resets the invite count so that a later connection
				// starts fresh.
				aRefService.disconnect();
				mTimeStamp = 0;

				// No bound activity means the transfer ended with the app in the background; the
				// flag records that for whoever checks it later.
				if(0 == GlobalVariable.numOfBindActivity){
					aRefService.bEndTransferringInBackground = true ;
				}
			}
				break;
			// Reads the item through a new ShareItem built from msg.obj. The file-list object
			// (MIME type application/com.teltario.sharelink.sendinglist) travels as an OBEX object
			// like any other, so each state below handles it apart from real files.
			case 205: {
				ShareItem aShareItem = new ShareItem((ShareItem) msg.obj);
				String aFileName = aShareItem.getName();
				ShareItemState aState = aShareItem.getState();
				String actionForLog = null;

				switch (aState) {
				case STATE_INIT: {
					Log.d("CCFMSG",
							"---------------------------------------------------------------------------------------");
					Log.d("CCFMSG",
							"MSG_SHAREITEM_STATECHANGE: sending new file: "
									+ aFileName);
					Log.d("CCFMSG", "File type: " + aShareItem.getMIMEType());
					Log.d("CCFMSG", "File id: " + aShareItem.getUniqueId());

					// Real files go to the UI; only top-level items, those with an empty root id,
					// get a TX history row.
					if (aShareItem.getMIMEType().compareTo(
							"application/com.teltario.sharelink.sendinglist") != 0) {

						EventBus.getDefault().post(aShareItem);
						if (aShareItem.getRootId().compareTo("") == 0)
							mService.get().mHistoryDB.insertData(aShareItem,
									"TX");
					}
				}
					break;
				case PROCESSING: {
					Log.d("CCFMSG",
							"MSG_SHAREITEM_STATECHANGE: file " + aFileName
									+ " has progress: "
									+ aShareItem.getProgress());

					if (aShareItem.getMIMEType().compareTo(
							"application/com.teltario.sharelink.sendinglist") != 0) {
						// Overall progress is the bytes of items already finished plus the bytes
						// sent of the current item, measured against the total size of the whole
						// share.
						double max = mService.get().mSendingItems.mTotalSize;
						double progress = mService.get().mSendingItems.mSendedSize
								+ aShareItem.getCompletedLength();
						// The first progress report only sets the baseline; nothing is posted for
						// it.
						if (mService.get().mSendingItems.mDisplayUISendSize == 0)
							mService.get().mSendingItems.mDisplayUISendSize = progress;
						// Skip updates until enough new data was sent
						if (progress
								- mService.get().mSendingItems.mDisplayUISendSize < 200000.0) {
							return;
						} else {
							mService.get().mSendingItems.mDisplayUISendSize = progress;
						}

						Log.d("CCFMSG", "MSG_SHAREITEM_STATECHANGE: progress = " + String.valueOf(progress) + " max = " + String.valueOf(max));
						
						int iSendingIdx = mService.get().mSendingItems
								.getPresentationIdx(aShareItem.getIndex()) + 1;
						int iTotalCount = mService.get().mSendingItems
								.getPresentationItemCount();
						String mReceiverDevice = mService.get().mSendingItems.receiverDevice;

						// Inform UI
						SendingSessionEvt aSend = new SendingSessionEvt();
						aSend.mSessionState = SendingSessionState.SESSION_PROGRESS;

						// Whole percent of the total, e.g. 1,000,000 of 4,000,000 gives 25.
						aSend.mProgress = (int) ((progress / max) * 100);
						aSend.mTotalSize = max;
						aSend.mSendSize = progress;
						EventBus.getDefault().post(aSend);

						// Inform Notification
						if (mService.get().mSendingItems
								.getPresentationItemCount() == 1)
							mService.get().updateSendingNotification((int) max,
									(int) progress, mReceiverDevice, true);
						else
							mService.get().updateSendingNotification((int) max,
									(int) progress, mReceiverDevice, true);

						EventBus.getDefault().post(aShareItem);
					}

				}
					break;
				case COMPLETED: {
					Log.d("CCFMSG", "MSG_SHAREITEM_STATECHANGE: file "
							+ aFileName + " has completed");
					Log.d("CCFMSG", "File sending completed: "
							+ aShareItem.getUriString());
					Log.d("CCFMSG",
							"---------------------------------------------------------------------------------------");

					// Once the file list itself has been delivered, the UI is told the list was
					// sent and the foreground sending notification is created; file progress only
					// appears after this point.
					if (aShareItem.getMIMEType().compareTo(
							"application/com.teltario.sharelink.sendinglist") == 0) {
						SendingSessionEvt aSend = new SendingSessionEvt();
						aSend.mSessionState = SendingSessionState.SESSION_HAVE_SEND_FILE_LIST;
						EventBus.getDefault().post(aSend);
						mService.get().addNotification(true);
					} else {
						actionForLog = "completed";

						// The finished item's full length moves into mSendedSize, so the next
						// item's PROCESSING reports add on top of it.
						mService.get().mSendingItems.mSendedSize += aShareItem
								.getTotalLength();

						double max = mService.get().mSendingItems.mTotalSize;
						double progress = mService.get().mSendingItems.mSendedSize;
						int iSendingIdx = mService.get().mSendingItems
								.getPresentationIdx(aShareItem.getIndex()) + 1;
						int iTotalCount = mService.get().mSendingItems
								.getPresentationItemCount();
						String mReceiverDevice = mService.get().mSendingItems.receiverDevice;

						// Inform UI
						SendingSessionEvt aSend = new SendingSessionEvt();
						aSend.mSessionState = SendingSessionState.SESSION_PROGRESS;
						aSend.mProgress = (int) ((progress / max) * 100);

						EventBus.getDefault().post(aSend);

						// Inform Notification
						if (mService.get().mSendingItems
								.getPresentationItemCount() == 1) {
							mService.get().updateSendingNotification((int) max,
									(int) progress, mReceiverDevice, true);
							
							if ((progress != 0) && (progress == max)) {
								mService.get().removeNotification(true);
							}
						}
						else {
							mService.get().updateSendingNotification((int) max,
									(int) progress, mReceiverDevice, true);
							if (iTotalCount == iSendingIdx) {
								mService.get().removeNotification(true);
							}
						}

						EventBus.getDefault().post(aShareItem);
						// Update history
						if (aShareItem.getRootId().compareTo("") == 0)
							mService.get().mHistoryDB.updateHistory(aShareItem);
					}
				}
					break;
				case CANCELED: {
					Log.d("CCFMSG", "MSG_SHAREITEM_STATECHANGE: file "
							+ aFileName + " has canceled");
					Log.d("CCFMSG",
							"---------------------------------------------------------------------------------------");

					actionForLog = "canceled";

					if (aShareItem.getMIMEType().compareTo(
							"application/com.teltario.sharelink.sendinglist") != 0) {
						// A canceled file still counts its full length as sent, so the overall
						// total can still reach 100% for the items that follow.
						mService.get().mSendingItems.mSendedSize += aShareItem
								.getTotalLength();
					}
					EventBus.getDefault().post(aShareItem);

					mService.get().removeNotification(true);
				}
					break;
				case ERRORS: {
					Log.d("CCFMSG", "MSG_SHAREITEM_STATECHANGE: file "
							+ aFileName + " has error with error code = "
							+ aShareItem.getErrorCode());
					Log.d("CCFMSG",
							"---------------------------------------------------------------------------------------");

					actionForLog = "error";
					EventBus.getDefault().post(aShareItem);
					mService.get().removeNotification(true);
				}
					break;
				default:
					break;
				}

				// Cache log
				if (actionForLog != null) {
					FlurryParams = new HashMap<String, String>();
					FlurryParams.put("status", actionForLog);
					((GlobalVariable) mService.get().getApplicationContext())
							.logFlurryEvent("Sender - send files", FlurryParams);

					FlurryParams = new HashMap<String, String>();
					FlurryParams.put("SLType", aShareItem.getSLType()
							.toString());
					((GlobalVariable) mService.get().getApplicationContext())
							.logFlurryEvent("Sender - file SLType", FlurryParams);

					FlurryParams = new HashMap<String, String>();

					FlurryParams.put("File size",
							Utils.getFileByteRange(aShareItem.getTotalLength()));
					((GlobalVariable) mService.get().getApplicationContext())
							.logFlurryEvent("Sender - file size", FlurryParams);
				}
			}
				break;

			// Rescan timer. It only starts a scan while the service is still scanning, and
			// joinGroup removes it once a receiver is chosen.
			case 208:
				if (CCFManagerServiceState.SERVICE_SENDER_SCANNING == aRefService
						.ServiceState()) {
					WifiManager wm = (WifiManager) aRefService
							.getSystemService(Context.WIFI_SERVICE);
					Log.e("CCFManager", "startScan-MSG_RESCAN_AP");
					wm.startScan();
				}
				break;
			// Posted 30 s after an empty scan result while scanning; the event carries connection
			// information gathered from the service.
			case 209: {
				SendingTimeoutEvt aTimeout = new SendingTimeoutEvt();
				aTimeout.getConnectionInfo(aRefService);
				EventBus.getDefault().post(aTimeout);
			}
				break;
			// Connect timeout, scheduled 25 s after joinGroup enables the network. It is removed
			// when the expected SSID connects or when the join fails.
			case 213: {
				SendingTimeoutEvt aConnect_AP_Timeout = new SendingTimeoutEvt(
						SendingTimeoutEvt.SendingTimeoutEnum.TIMOUT_CONNECTION);
				EventBus.getDefault().post(aConnect_AP_Timeout);
			}
				break;
			case 214:
				aRefService.reCreateFileStore();
				break;
			// Direct connect to the IP in arg1, posted by sendViaFailover. A timeout event follows
			// only when createClientSocket reports failure, which happens after its retries are
			// used up.
			case 215:
				if (!aRefService.createClientSocket(false, msg.arg1, msg.arg2)) {
					SendingTimeoutEvt aConnectionTimeout = new SendingTimeoutEvt(
							SendingTimeoutEvt.SendingTimeoutEnum.TIMOUT_CONNECTION);
					EventBus.getDefault().post(aConnectionTimeout);
				}
				break;
			// Retry of a direct connect, scheduled by createClientSocket itself.
			case 216:
				if (!aRefService.createClientSocket(false, msg.arg1, msg.arg2)) {
					SendingTimeoutEvt aConnectionTimeout = new SendingTimeoutEvt(
							SendingTimeoutEvt.SendingTimeoutEnum.TIMOUT_CONNECTION);
					EventBus.getDefault().post(aConnectionTimeout);
				}
				break;
			// Connect to the gateway (last octet 1) of the network whose address is in arg1. The
			// connect handler posts this after joining a ShareLink hotspot, and createClientSocket
			// posts it again to retry.
			case 212:
				if (!aRefService.createClientSocket(true, msg.arg1, msg.arg2)) {
					SendingTimeoutEvt aConnectionTimeout = new SendingTimeoutEvt(
							SendingTimeoutEvt.SendingTimeoutEnum.TIMOUT_CONNECTION);
					EventBus.getDefault().post(aConnectionTimeout);
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}

		/**
		 * Receiver message table. It tracks item state in mReceivingItems, rolls child-file bytes
		 * up into their root item, and keeps the receiving notification and the history in step.
		 */
		private void handleReceiverMessage(Message msg, FileTransferService aRefService) {
			switch (msg.what) {
			case 200:
				Log.d("CCFMSG", "MSG_TRANSPORT_CONNECTED");
				break;
			case 201:
				Log.d("CCFMSG", "MSG_TRANSPORT_DISCONNECTED");
				break;
			case 202:
				// OBEX connected: arms the first-item capture and takes the object count from the
				// server session, which must already exist because ServerThread creates it before
				// any message arrives.
				Log.d("CCFMSG", "MSG_OBEX_CONNECTED");
				bReceiverObexConnected = true;
				if (msg.obj != null && (msg.obj instanceof Long)) {
					mTimeStamp = (Long) msg.obj;
				}
				aRefService.iTransferObjectCount = (int) aRefService.mServerSession
						.getObjectCount();
				break;
			case 203: {
				Log.d("CCFMSG", "MSG_OBEX_DISCONNECTED");
				bReceiverObexConnected = false;
				// Unfinished items are marked canceled before the state changes, so the UI and
				// history see a closed session.
				aRefService.markUnfinishedToCancel();
				aRefService.mServiceState = CCFManagerServiceState.SERVICE_RECEIVER_FINISH;
				
				SharedPreferences settings = aRefService.getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
				int usage = settings.getInt("com.teltario.zenlink.usage", 0);
				if(aRefService.iTransferObjectCount >= 10) {
					usage = 5;
				}
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("com.teltario.zenlink.usage", usage+1);
				editor.apply();
				
				ReceivingSessionEvt aRecv = new ReceivingSessionEvt();
				aRecv.mSessionState = ReceivingSessionState.SESSION_END;
				EventBus.getDefault().post(aRecv);
				aRefService.disconnect();
				if (null != aRefService.mNotificationBuilder
						&& null != aRefService.mNotificationManager) {

					// Only COMPLETED or CANCELED changes the notification. stopForeground(true)
					// removes the foreground notification, and notify then posts it again under id
					// 1 as an ordinary notification showing the final text.
					switch (mCurrentState) {
					case COMPLETED:
						aRefService.mNotificationBuilder
								.setContentInfo(aRefService.getResources()
										.getText(R.string.complete));
						aRefService.stopForeground(true); // Remove service from
															// foreground and
						// accept it may be
						// killed
						aRefService.mNotificationManager.notify(1,
								aRefService.mNotificationBuilder.build());
						break;
					case CANCELED:
						aRefService.mNotificationBuilder
								.setContentInfo(aRefService.getResources()
										.getText(R.string.canceled));
						aRefService.stopForeground(true); // Remove service from
															// foreground and
						// accept it may be
						// killed
						aRefService.mNotificationManager.notify(1,
								aRefService.mNotificationBuilder.build());
						break;
					}
					mCurrentState = ShareItemState.STATE_INIT;
				}
				mTimeStamp = 0;

				// destroy ap util user leaves ShareLink UI
				if(0 == GlobalVariable.numOfBindActivity){
					aRefService.destroyGroup(false);
				}

				// Sends the backup result once: the success extra is whether the first received
				// item's URI has a path, and that path goes with it.
				if(bIsFromASUSBackup == true && mFirstReceivedItemUri != null){
					String path = Uri.parse(mFirstReceivedItemUri).getPath();
					Intent intent = new Intent("com.teltario.intent.sharelink.backup");
					intent.putExtra("intent.key.backup.success", path != null);
					intent.putExtra("intent.key.backup.item.path", path);
					aRefService.sendBroadcast(intent);
					bIsFromASUSBackup = false;
				}
			}
				break;
			// File list received: msg.obj names the sender, with "Unknown Sender" as the fallback.
			// The UI gets a session start and the foreground receiving notification is created.
			case 204: {
				String recevFrom = "Unknown Sender";
				if (msg.obj != null && (msg.obj instanceof String)) {
					recevFrom = (String) msg.obj;
				}
				Log.d("CCFMSG",
						"---------------------------------------------------------------------------------------");
				Log.d("CCFMSG", " got FILELIST");
				Log.d("CCFMSG",
						"---------------------------------------------------------------------------------------");
				aRefService.setRemoteID(recevFrom);

				ReceivingSessionEvt aRecv = new ReceivingSessionEvt();
				aRecv.mReceivingFrom = recevFrom;
				aRecv.mSessionState = ReceivingSessionState.SESSION_START;
				EventBus.getDefault().post(aRecv);

				aRefService.addNotification(false);
			}
				break;
			case 205: {
				ShareItem aShareItem = new ShareItem((ShareItem) msg.obj);
				String aFileName = aShareItem.getName();
				ShareItemState aState = aShareItem.getState();
				String actionForLog = null;

				switch (aState) {
				case STATE_INIT: {
					Log.d("CCFMSG",
							"---------------------------------------------------------------------------------------");
					Log.d("CCFMSG", "MSG_SHAREITEM_STATECHANGE: receiving new file: "
							+ aFileName);
					Log.d("CCFMSG", "File type: " + aShareItem.getMIMEType());
					Log.d("CCFMSG", "File id: " + aShareItem.getUniqueId());

					// The first STATE_INIT for an id adds the item to the list; a repeated one
					// reuses the stored item. Only top-level items reach the UI and get an RX
					// history row.
					if (aShareItem.getMIMEType().compareTo("application/com.teltario.sharelink.sendinglist") != 0) {
						ShareItem aItem = aRefService.getReceivingItems().getItem(aShareItem.getUniqueId());
						if (aItem == null) {
							aRefService.addReceiving(aShareItem);
							aItem = aShareItem;
						}

						if (aItem.getRootId().compareTo("") == 0) {
							Log.d("CCFMSG", "post to UI, File id: " + aShareItem.getUniqueId());
							EventBus.getDefault().post(aShareItem);
							aRefService.mHistoryDB.insertData(aShareItem, "RX");
						}
					}
				}
					break;
				case PROCESSING: {
					Log.d("CCFMSG", "MSG_SHAREITEM_STATECHANGE: file "
							+ aFileName + " has progress: "
							+ aShareItem.getProgress());

					if (aShareItem.getMIMEType().compareTo(
							"application/com.teltario.sharelink.sendinglist") != 0) {

						// Progress is applied as a difference from the stored value, e.g. stored
						// 300 and reported 800 add 500 to the session total. Folders are skipped
						// because their bytes arrive through their child files.
						ShareItem aItem = new ShareItem(aRefService.getReceivingItems().getItem(aShareItem.getUniqueId()));

						if (aItem.getRootId().compareTo("") == 0) {
							if (aItem.getSLType() != TYPE_FOLDER) {
								long aIncrement = aShareItem.getCompletedLength() - aItem.getCompletedLength();

								aRefService.updateReceiving(aShareItem);
								aRefService.getReceivingItems().updateTotalItemCompleteSize(aIncrement);
								aItem = new ShareItem(aRefService.getReceivingItems().getItem(aShareItem.getUniqueId()));
								Log.d("CCFMSG", "post to UI, File id: " + aItem.getUniqueId());
								EventBus.getDefault().post(aItem);

								// Update progress to notification
								if (aRefService.getReceivingItems().getCount() == 1)
									aRefService.updateReceivingNotification(aItem.getTotalLength(), aItem.getCompletedLength(), aRefService.getRemoteID(), true, false);
								else
									aRefService.updateReceivingNotification(aRefService.getReceivingItems().getAllItemsTotalSize(), aRefService.getReceivingItems().getAllItemsCompleteSize(), aRefService.getRemoteID(), true, false);
							}
						} else {
							if (aItem.getSLType() != TYPE_FOLDER) {

								long aIncrement = aShareItem.getCompletedLength() - aItem.getCompletedLength();

								aRefService.updateReceiving(aShareItem);
								aRefService.getReceivingItems().updateTotalItemCompleteSize(aIncrement);
								// A child file's increment is also added to its root item, which
								// is marked PROCESSING and is the one posted to the UI, so the UI
								// tracks whole shares and not the files inside them.
								ShareItem aRootItem = aRefService.getReceivingItems().getItem(aItem.getRootId());
								aRootItem.incrementCompletedLength(aIncrement);
								aRootItem.setState(ShareItemState.PROCESSING);
								aRefService.updateReceiving(aRootItem);
								aRootItem = new ShareItem(aRootItem);
								Log.d("CCFMSG", "post to UI, Root id: " + aRootItem.getUniqueId() + " has progress: " + aRootItem.getProgress());
								EventBus.getDefault().post(aRootItem);

								// Update progress to notification
								if (aRefService.getReceivingItems().getCount() == 1)
									aRefService.updateReceivingNotification(aRootItem.getTotalLength(), aRootItem.getCompletedLength(), aRefService.getRemoteID(), true, false);
								else
									aRefService.updateReceivingNotification(aRefService.getReceivingItems().getAllItemsTotalSize(), aRefService.getReceivingItems().getAllItemsCompleteSize(), aRefService.getRemoteID(), true, false);
							}
						}
					}
				}
					break;
				case COMPLETED: {
					Log.d("CCFMSG", "MSG_SHAREITEM_STATECHANGE: file " 
							+ aFileName + " has completed");
					
					Log.d("CCFMSG", "File saved to: " + aShareItem.getUriString());
					Log.d("CCFMSG", "---------------------------------------------------------------------------------------");

					// Any later cancel or error overwrites this, so the final notification
					// reflects the last terminal event.
					mCurrentState = ShareItemState.COMPLETED;
					
					if (aShareItem.getMIMEType().compareTo("application/com.teltario.sharelink.sendinglist") != 0) {
						ShareItem aItem = new ShareItem(aRefService.getReceivingItems().getItem(aShareItem.getUniqueId()));

						// Only the first completed item after an OBEX connect records its URI for
						// the backup broadcast.
						if (bReceiverObexConnected) {
							mFirstReceivedItemUri = aShareItem.getUriString();
							bReceiverObexConnected = false;
						}
						// The increment is taken before updateReceiving stores the new length, so
						// it is measured against the previous value.
						long aIncrement = aShareItem.getCompletedLength() - aItem.getCompletedLength();
						aRefService.getReceivingItems().updateTotalItemCompleteSize(aIncrement);

						if (aItem.getRootId().compareTo("") == 0) {
							if (aItem.getSLType() != TYPE_FOLDER) {
								aRefService.updateReceiving(aShareItem);
								aItem = new ShareItem(aRefService.getReceivingItems().getItem(aShareItem.getUniqueId()));
								Log.d("CCFMSG", "post to UI, File id: " + aItem.getUniqueId());
								EventBus.getDefault().post(aItem);
								aRefService.mHistoryDB.updateHistory(aItem);

								actionForLog = "completed";
								if (aRefService.mServerSession.getObjectCount() == 1) {
									aRefService.updateReceivingNotification(aItem.getTotalLength(), aItem.getCompletedLength(), aRefService.getRemoteID(), true, false);
								} else
									aRefService.updateReceivingNotification(
											aRefService.getReceivingItems().getAllItemsTotalSize(),
											aRefService.getReceivingItems().getAllItemsCompleteSize(), aRefService.getRemoteID(),true,false);
								
								Utils.scanFile(aRefService, aShareItem.getUriString());
								
							} // end != folder
							else {
								// A completed top-level folder only stores its URI and SD-card
								// preference; its completion is reported later by its ".." entry.
								aItem.setUriString(aShareItem.getUriString());
								aItem.setPreferSDCard(aShareItem.getPreferSDCard());
								aRefService.updateReceiving(aItem);
							}
						} 
						else {
							if (aItem.getSLType() != TYPE_FOLDER) {
								aRefService.updateReceiving(aShareItem);

								ShareItem aRootItem = aRefService.getReceivingItems().getItem(aItem.getRootId());
								aRootItem.incrementCompletedLength(aIncrement);
								aRootItem.setState(ShareItemState.PROCESSING);
								aRefService.updateReceiving(aRootItem);

								aRootItem = new ShareItem(aRootItem);
								Log.d("CCFMSG", "post to UI, Root id: " + aRootItem.getUniqueId());
								EventBus.getDefault().post(aRootItem);
								
								actionForLog = "completed";
								if (aRefService.getReceivingItems().getCount() == 1)
									aRefService.updateReceivingNotification(aRootItem.getTotalLength(), aRootItem.getCompletedLength(), aRefService.getRemoteID(), true, false);
								else
									aRefService.updateReceivingNotification(aRefService.getReceivingItems().getAllItemsTotalSize(), aRefService.getReceivingItems().getAllItemsCompleteSize(), aRefService.getRemoteID(),true,false);

								Utils.scanFile(aRefService, aShareItem.getUriString());
							}
							else {
								// An entry named ".." closes a folder: its parent is marked
								// COMPLETED. Only when the parent is the root is it posted and
								// written to history. For example, ".." under subfolder F silently
								// completes F, while ".." under root R completes R in the UI.
								if (aItem.getName().compareTo("..") == 0) {
									aRefService.updateReceiving(aShareItem);
									ShareItem aParentItem = aRefService.getReceivingItems().getItem(aItem.getParentId());
									if (aParentItem != null) {
										aParentItem.setState(ShareItemState.COMPLETED);
										aRefService.updateReceiving(aParentItem);
										if (aItem.getParentId().compareTo(aItem.getRootId()) == 0) {
                                            aParentItem = new ShareItem(aParentItem);
											Log.d("CCFMSG", "post to UI, Root id: " + aParentItem.getUniqueId());
											EventBus.getDefault().post(aParentItem);
											aRefService.mHistoryDB.updateHistory(aParentItem);

											if (aRefService.getReceivingItems().getCount() == 1)
												aRefService.updateReceivingNotification(aParentItem.getTotalLength(), aParentItem.getCompletedLength(), aRefService.getRemoteID(), true, false);
											else
												aRefService.updateReceivingNotification(aRefService.getReceivingItems().getAllItemsTotalSize(), aRefService.getReceivingItems().getAllItemsCompleteSize(), aRefService.getRemoteID(),true, false);
										}
									}
								} // end ..
								else {
									// A subfolder inside a share only records where it was
									// created.
									aItem.setUriString(aShareItem.getUriString());
									aRefService.updateReceiving(aItem);
									Utils.scanFile(aRefService, aShareItem.getUriString());
								}
							}
						}
					}
				}
					break;
				case CANCELED: {
					Log.d("CCFMSG", "MSG_SHAREITEM_STATECHANGE: file "
							+ aFileName + " has canceled");
					Log.d("CCFMSG",
							"---------------------------------------------------------------------------------------");

					// Cancels are looked up in the stored list. Only top-level items change totals
					// or the notification; canceled children are left alone.
					ShareItem aItem = new ShareItem(aRefService.getReceivingItems().getItem(aShareItem.getUniqueId()));

					mCurrentState = ShareItemState.CANCELED;

					if (aItem.getRootId().compareTo("") == 0) {
						if (aItem.getSLType() != TYPE_FOLDER) {
							actionForLog = "canceled";
							aRefService.updateReceiving(aShareItem);

							// The unreceived remainder counts as done so the session totals still
							// add up, e.g. total 1000 with 400 received adds 600.
							long aIncrement = aShareItem.getTotalLength()
									- aItem.getCompletedLength();
							aRefService.getReceivingItems()
									.updateTotalItemCompleteSize(aIncrement);
							Log.d("CCFMSG", "post to UI, File id: "
									+ aShareItem.getUniqueId());
							EventBus.getDefault().post(aShareItem);
						} else {
							// A canceled top-level folder is rejected as a whole, which also
							// cancels each child id on the server session.
							aRefService.rejectReceiving(aShareItem
									.getUniqueId());
						}
						aRefService.updateReceivingNotification(0, 0,
								aRefService.getRemoteID(), false, true);
					}
				}
					break;
				case ERRORS: {
					Log.d("CCFMSG", "MSG_SHAREITEM_STATECHANGE: file "
							+ aFileName + " has error with error code = "
							+ aShareItem.getErrorCode());
					Log.d("CCFMSG",
							"---------------------------------------------------------------------------------------");

					// Errors are treated like cancels, so the final notification reads canceled; a
					// child item with a root id is ignored.
					mCurrentState = ShareItemState.CANCELED;
					ShareItem aErrorItem = new ShareItem(aRefService
							.getReceivingItems().getItem(
									aShareItem.getUniqueId()));

					if (aErrorItem.getRootId() != null
							&& aErrorItem.getRootId().length() != 0) {
						// do nothing
					} else {
						if (aErrorItem.getSLType() != TYPE_FOLDER) {
							actionForLog = "error";
							aRefService.updateReceiving(aShareItem);
							long aIncrement = aShareItem.getTotalLength()
									- aErrorItem.getCompletedLength();
							aRefService.getReceivingItems()
									.updateTotalItemCompleteSize(aIncrement);
							Log.d("CCFMSG", "post to UI, File id: "
									+ aErrorItem.getUniqueId());
							EventBus.getDefault().post(aShareItem);
						} else {
							aRefService.rejectReceiving(aErrorItem
									.getUniqueId());
						}
						aRefService.updateReceivingNotification(0, 0,
								aRefService.getRemoteID(), false, true);
					}
				}
					break;
				default:
					break;
				}
				// Cache log
				if (actionForLog != null) {
					FlurryParams = new HashMap<String, String>();
					FlurryParams.put("status", actionForLog);
					((GlobalVariable) mService.get()
							.getApplicationContext()).logFlurryEvent(
							"Receiver - receive files", FlurryParams);
				}
			}
				break;
			// Starts listening. It is posted 1 s after the ShareLink hotspot comes up, or by
			// createGroup and createGroupPC.
			case 217:
				Log.w("CCFManager", "create server Socket");
				aRefService.createServerSocket();
				break;

			// Marks the session as a backup transfer for the broadcast sent at OBEX disconnect.
			case 218:
				bIsFromASUSBackup = true;
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}


		@Override
		public void handleMessage(Message msg) {
			FileTransferService aRefService = mService.get();

			if (aRefService == null) {
				super.handleMessage(msg);
				return;
			}

			if (Utils.isSender(aRefService.ServiceState())) {
				handleSenderMessage(msg, aRefService);
			} else if (Utils.isReceiver(aRefService.ServiceState())) {
				handleReceiverMessage(msg, aRefService);
			} else {
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Guarded by its own monitor. addListener returns false for a listener already present, and
	 * removeListener returns whether one was removed.
	 */
	private ArrayList<CCFManagerUIListener> listeners = new ArrayList<CCFManagerUIListener>();

	public boolean addListener(CCFManagerUIListener listener) {
		synchronized (listeners) {
			if (listeners.contains(listener))
				return false;

			listeners.add(listener);
			return true;
		}
	}

	public boolean removeListener(CCFManagerUIListener listener) {
		synchronized (listeners) {
			return listeners.remove(listener);
		}
	}

	/**
	 * Stops whichever OBEX sessions exist and resets connection bookkeeping; the sockets and the
	 * service state are left as they are.
	 */
	public void disconnect() {
		if (mClientSession != null) {
			mClientSession.stop();
		}

		if (mServerSession != null) {
			mServerSession.stop();
		}

		mConnectionState = CCFManagerConnectionState.NEVER_CONNECTED;
		mInviteCount = 0;
	}

	public void CancelSending() {
		disconnect();
		removeNotification(true);
	}

	/**
	 * The notification switches to canceled only when some item was still unfinished, so a session
	 * that had already completed keeps its final text.
	 */
	public void CancelReceiving() {
		boolean bCancel = markUnfinishedToCancel();
		disconnect();
		mServiceState = CCFManagerServiceState.SERVICE_RECEIVER_FINISH;
		if (bCancel) {
			updateReceivingNotification(0, 0, getRemoteID(), false, true); 
		}
	}

	/**
	 * Marks the connection closed, leaves the sender group, then stops the service; onDestroy does
	 * the rest of the cleanup.
	 */
	public void exitService() {
		Log.i("CCFManager", "exit requested");

		synchronized (mConnectionState) {
			mConnectionState = CCFManagerConnectionState.CONNECTION_CLOSED;
			mInviteCount = 0;
		}

		leaveGroup();
		this.stopSelf();
	}

	// Sending
	public void addSendingItems(SendingItems items) {
		mSendingItems = items;
	}

	// Receiving
	private void addReceiving(ShareItem aItem) {
		if (mReceivingItems == null)
			mReceivingItems = new ReceivingItems();

		if (mReceivingItems != null) {
			mReceivingItems.addItem(aItem);
		}
	}

	/**
	 * Never returns null; it creates an empty list when there is none.
	 */
	private ReceivingItems getReceivingItems() {
		if (mReceivingItems == null)
			mReceivingItems = new ReceivingItems();

		return mReceivingItems;
	}

	/**
	 * Does nothing while no list exists.
	 */
	private void updateReceiving(ShareItem aItem) {
		if (mReceivingItems != null)
			mReceivingItems.updateItem(aItem);
	}

	/**
	 * Returns true only when a list exists and it reports at least one item changed to canceled.
	 */
	private boolean markUnfinishedToCancel() {
		boolean bCancel = false;

		if (mReceivingItems != null)
			bCancel = mReceivingItems.markUnfinishedToCancel();

		return bCancel;
	}

	/**
	 * Returns null, not an empty list, when nothing has been received in this group.
	 */
	public ArrayList<ShareItem> getCurrentReceivingList() {
		return mReceivingItems != null ? mReceivingItems.getList() : null;
	}

	private void setRemoteID(String aRemoteID) {
		mRemoteID = aRemoteID;
	}


	public String getRemoteID() {
		return mRemoteID;
	}

	/**
	 * Acts only while a server session and a list exist. It marks the stored item canceled, asks
	 * the session to drop it, and for a folder also cancels every child id in the list.
	 */
	public void rejectReceiving(String aID) {
		if (mServerSession != null && mReceivingItems != null) {
			ShareItem aItem = mReceivingItems.getItem(aID);
			aItem.setState(ShareItemState.CANCELED);
			mServerSession.cancelReceiving(aID);
			if (aItem.getSLType() == TYPE_FOLDER) {
				ArrayList<String> childStrings = mReceivingItems.getChildList(aItem.getUniqueId());
				if (childStrings != null) {
					for (String idString : childStrings) {
						mServerSession.cancelReceiving(idString);
					}
				}
			}
		}
	}

	/**
	 * Starts the receiver hotspot. In test mode it only moves the state and returns false. The
	 * original Wi‑Fi configuration is saved unless resuming from background or unless the current
	 * AP configuration already has a ShareLink SSID, which would record the app's own hotspot as
	 * the original.
	 */
	public boolean createGroup(String aID,boolean isResumeFromBackground) {
		mTimeStamp = System.currentTimeMillis();
		mID = new String(aID);
		boolean success = false;

		if (Utils.USE_FOR_TESTDROID) {
			if (CCFManagerServiceState.SERVICE_INIT == mServiceState)
				mServiceState = CCFManagerServiceState.SERVICE_RECEIVER_WAITING;

			return success;
		} else {
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			String SSID = Utils.NameToSSID(mID);
			
			Log.e("CCFManager", "SSID = " + SSID);
			
			
			if (!isResumeFromBackground) {
				try {
					WifiConfiguration mWifiConfiguration = WifiConfigurationUtils.getWifiConfiguration(wm);

					String strSSID = WifiConfigurationUtils.getSSIDfromConfig(mWifiConfiguration);
					Log.w("CCFManager", "WifiConfiguration: saved ssid: "	+ strSSID);
					
					if (!Utils.isShareLinkSSID(strSSID)) {
						mOriginWifiConfigStatus = WifiConfigurationUtils.saveWifiConfiguration(getApplicationContext(), mOriginWifiConfigStatus, wm,mWifiConfiguration);
					} else {
						Log.w("CCFManager", "WifiConfiguration: share link ssid, could not save");
					}
				} catch (Exception e) {
					ZenLogger.appendLog("CCFManager", "saveWifiConfiguration Exception. e.message=" + e.getMessage());
					ZenLoggerUtils.saveLog((GlobalVariable) getApplicationContext());
					e.printStackTrace();
				}
			}
			
			try {
				WifiConfiguration wifiConfiguration = WifiConfigurationUtils.getWifiConfiguration(wm);

				// If the hotspot is already up with this device's SSID it is reused and listening
				// starts after 1 s. Otherwise station Wi‑Fi and the running hotspot are switched
				// off and a WPA-PSK hotspot with the new SSID is started; listening then follows
				// the AP-enabled broadcast.
				if (WifiConfigurationUtils.getWifiApEnabled(wm) == true) {
					String strSSID = WifiConfigurationUtils.getSSIDfromConfig(wifiConfiguration);
					
					if(strSSID != null && strSSID.compareTo(SSID) == 0)
					{
						success = true;   

						mServiceIncomingHandler.sendMessageDelayed(
								mServiceIncomingHandler.obtainMessage(217), 1000);
					}
					else
					{
						if (true == wm.isWifiEnabled()) {
							wm.setWifiEnabled(false);
						}
						WifiConfigurationUtils.setWifiApEnabled(wm, null, false);

						WifiConfiguration wifiConfig = new WifiConfiguration();
						wifiConfig.SSID = SSID;
						wifiConfig.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
						wifiConfig.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN); // set: open;
																					// clear:
																					// shared
						wifiConfig.allowedProtocols.set(Protocol.WPA);
						wifiConfig.preSharedKey = "ShareLinkKey";

						Log.e("CCFManager", "wifiConfiguration.SSID = " + wifiConfig.SSID);
						success = WifiConfigurationUtils.setWifiApEnabled(wm, wifiConfig, true);
					}
				} else {

					if (wm.isWifiEnabled() == true) {
						wm.setWifiEnabled(false);
					}

					WifiConfiguration wifiConfig = new WifiConfiguration();
					wifiConfig.SSID = SSID;
					wifiConfig.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
					wifiConfig.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN); // set: open;
																				// clear:
																				// shared
					wifiConfig.allowedProtocols.set(Protocol.WPA);
					wifiConfig.preSharedKey = "ShareLinkKey";

					Log.e("CCFManager", "wifiConfiguration.SSID = " + wifiConfig.SSID);
					success = WifiConfigurationUtils.setWifiApEnabled(wm, wifiConfig, true);
				}

				// The locks are taken only when setup threw nothing; an exception is logged and
				// the method returns whatever success was at that point.
				if (mWiFiLock != null && !mWiFiLock.isHeld())
					mWiFiLock.acquire();
				if (mWakeLock != null && !mWakeLock.isHeld())
					mWakeLock.acquire();
			} catch (Exception e) {
				ZenLogger.appendLog("CCFManager", "getWifiConfiguration Exception. e.message=" + e.getMessage());
				ZenLoggerUtils.saveLog((GlobalVariable) getApplicationContext());
				e.printStackTrace();
			}
		}
		
		// The state moves to RECEIVER_WAITING only from SERVICE_INIT, so calling this during a
		// session keeps the current state.
		if(CCFManagerServiceState.SERVICE_INIT == mServiceState)
			mServiceState = CCFManagerServiceState.SERVICE_RECEIVER_WAITING;

		return success;
	}

	/**
	 * LAN receive: no hotspot is touched. It takes the locks, starts listening after 1 s and runs
	 * a responder that answers device queries. The return value stays false.
	 */
	public boolean createGroupPC(String aID) {
		mTimeStamp = System.currentTimeMillis();
		mID = new String(aID);
		boolean success = false;

		if (mWiFiLock != null && !mWiFiLock.isHeld())
			mWiFiLock.acquire();
		if (mWakeLock != null && !mWakeLock.isHeld())
			mWakeLock.acquire();

		if (CCFManagerServiceState.SERVICE_INIT == mServiceState)
			mServiceState = CCFManagerServiceState.SERVICE_RECEIVER_WAITING;
		mServiceIncomingHandler.sendMessageDelayed(
				mServiceIncomingHandler.obtainMessage(217), 1000);

		createDeviceQueryResponder(true);

		return success;
	}


	/**
	 * With isStopReceiverActivity it also stops the server thread and the responder, returns to
	 * SERVICE_INIT and drops the received items. Locks are always released, and the Wi‑Fi
	 * configuration is restored except in LAN mode, where it was never changed.
	 */
	public void destroyGroup(boolean isStopReceiverActivity) {
		if (isStopReceiverActivity) {
			if (null != mServerThread) {
				mServerThread.ThreadExit();
			}
			
            if (null != mDeviceResponderThread) {
                mDeviceResponderThread.kill();
                mDeviceResponderThread = null;
			}
            
            mServiceState = CCFManagerServiceState.SERVICE_INIT;
            mReceivingItems = null;
		}

		if (!Utils.USE_FOR_TESTDROID) {
			if (mWiFiLock != null && mWiFiLock.isHeld()) {
				mWiFiLock.release();
			}

			if (mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
			}
			
			if (GlobalVariable.MODE_LAN == ((GlobalVariable)getApplicationContext()).getMode()){
				Log.d("CCFManager", "skip restoreWifiConfiguration");
			}
			else{
				try {
					WifiConfigurationUtils.restoreWifiConfiguration(getApplicationContext(), mOriginWifiConfigStatus, true);
				} catch (Exception e) {
					ZenLogger.appendLog("CCFManager", "restoreWifiConfiguration Exception. e.message=" + e.getMessage());
					ZenLoggerUtils.saveLog((GlobalVariable) getApplicationContext());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Joins the chosen receiver's hotspot. The rescan and empty-scan timers are removed first
	 * because the scan phase is over. On success the state becomes CCFDISCOVERING, and the connect
	 * broadcast then posts the gateway connect.
	 */
	public boolean joinGroup(String SSID) {
		Log.d("CCFManager", "joinGroup begin");
		mTimeStamp = System.currentTimeMillis();
		
		if (mServiceIncomingHandler.hasMessages(208))
			mServiceIncomingHandler.removeMessages(208);
		if (mServiceIncomingHandler.hasMessages(209))
			mServiceIncomingHandler.removeMessages(209);

		boolean success = false;

		if (Utils.USE_FOR_TESTDROID) {
			mSSID = SSID;
			mServiceState = CCFManagerServiceState.SERVICE_SENDER_CCFDISCOVERING;
			return success;
		} else {
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			int networkId = -1;
			boolean enableNetwork = false;

			if(mWiFiLock != null && !mWiFiLock.isHeld())
				mWiFiLock.acquire();
			if (mWakeLock != null && !mWakeLock.isHeld())
				mWakeLock.acquire();

            wm.disconnect();

			// An existing configuration for the SSID is updated. If updateNetwork fails, enabling
			// the old network id is tried, and either outcome lets the join go on. Without one, a
			// new configuration is added.
			WifiConfiguration conf = WifiConfigurationUtils.findConfiguredNetwork(wm, SSID);
			if (conf != null) {
				Log.d("CCFManager", "found a already configured network id");
				WifiConfigurationUtils.updateWifiConfiguration(conf, SSID);

				networkId = wm.updateNetwork(conf);
				if(!(networkId >=0)){
				    Log.d("CCFManager", "update network id failed, try to add a new one");
					enableNetwork = wm.enableNetwork(conf.networkId, false);
				}
				
			} else {
				WifiConfiguration newconf = WifiConfigurationUtils.createWifiConfiguration(SSID);
				Log.d("CCFManager", "try to add a new one");
				networkId = wm.addNetwork(newconf);
			}

			if (networkId < 0 && !enableNetwork) {
				Log.d("CCFManager", "add network failed");
				success = false;
			} else {
				
				WifiConfigurationUtils.switchConnectionTag(getApplicationContext(), true, "joinGroup()");
				Log.d("CCFManager", "enable network id = " + networkId + ", SSID = " + SSID);

				if (mServiceIncomingHandler.hasMessages(213))
					mServiceIncomingHandler.removeMessages(213);
				// The 25 s connect timeout is armed before the network is enabled, so it covers
				// the whole association.
				mServiceIncomingHandler.sendMessageDelayed(mServiceIncomingHandler.obtainMessage(213), 25000);

				WifiInfo wifiInfo = wm.getConnectionInfo();
				if (wifiInfo != null) {
					wm.disconnect();
					wm.saveConfiguration();
					success = WifiConfigurationUtils.enableNetwork(wm, SSID);
				} else {
					wm.saveConfiguration();
					success = WifiConfigurationUtils.enableNetwork(wm, SSID);
				}
			}

			// On failure the timeout is removed and the service drops back to SERVICE_INIT; on
			// success mSSID is kept for the connect check.
			if (!success) {
				if (mServiceIncomingHandler.hasMessages(213))
					mServiceIncomingHandler.removeMessages(213);

				mServiceState = CCFManagerServiceState.SERVICE_INIT;
			} else {
				mSSID = SSID;
				mServiceState = CCFManagerServiceState.SERVICE_SENDER_CCFDISCOVERING;
			}
			return success;
		}
	}

	/**
	 * Works only while scanning. It switches the app to LAN mode and posts a direct connect to the
	 * session's address, with arg1 the integer IP in the byte order createClientSocket expects and
	 * arg2 the port.
	 */
	public void sendViaFailover(FailoverDiscoveredSession aSession)
	{
		if(CCFManagerServiceState.SERVICE_SENDER_SCANNING == ServiceState()){
			// switch to pc mode for failover
			((GlobalVariable) getApplicationContext())
					.setMode(GlobalVariable.MODE_LAN);

			Message aClient_Joint = mServiceIncomingHandler
					.obtainMessage(215);
			aClient_Joint.arg1 = aSession.mIP;
			aClient_Joint.arg2 = aSession.mPort;
			mServiceIncomingHandler.sendMessage(aClient_Joint);

			// logging for failover
			HashMap<String, String> flurryParamForClientSession = new HashMap<String, String>();
			flurryParamForClientSession.put("SocketType", "Workaround");
			((GlobalVariable) getApplicationContext()).logFlurryEvent(
					String.format("CCFManager - %s",
							"Create client session for PC transfer"),
					flurryParamForClientSession);
		}
	}

	/**
	 * Ends the sender side. When the hotspot-off setting is on and the device is on a ShareLink
	 * network, that network is disconnected and disabled so the device doesn't stay on it. The
	 * Wi‑Fi configuration is then restored under the same setting, and discovery threads are
	 * stopped.
	 */
	public void leaveGroup() {
		if (Utils.USE_FOR_TESTDROID) {
			mSendingItems = null;
			mServiceState = CCFManagerServiceState.SERVICE_INIT;
		} else {
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

			WifiInfo wifiInfo = wm.getConnectionInfo();
			if (null != wifiInfo) {
				try {
					if (Utils.isShareLinkSSID(wifiInfo.getSSID())) {
						
						if (((GlobalVariable) getApplicationContext()).mSenderTurnOffHotspot) {
							int iCurrentID = wifiInfo.getNetworkId();
							if (-1 != iCurrentID) {
								wm.disconnect();
								wm.disableNetwork(iCurrentID);
								wm.saveConfiguration();
							}
						}
					}
				} catch (Throwable e) {
				}
			}
			
			WifiConfigurationUtils.switchConnectionTag(getApplicationContext(), false, "leaveGroup()");
			
			mSendingItems = null;
			mServiceState = CCFManagerServiceState.SERVICE_INIT;


			if (mWiFiLock != null && mWiFiLock.isHeld())
				mWiFiLock.release();
			if (mWakeLock != null && mWakeLock.isHeld())
				mWakeLock.release();

			if (((GlobalVariable) getApplicationContext()).mSenderTurnOffHotspot) {
				try {
					WifiConfigurationUtils.restoreWifiConfiguration(getApplicationContext(), mOriginWifiConfigStatus, false);
				} catch (Exception e) {
					ZenLogger.appendLog("CCFManager", "restoreWifiConfiguration Exception. e.message=" + e.getMessage());
					ZenLoggerUtils.saveLog((GlobalVariable) getApplicationContext());
					e.printStackTrace();
				}
			}
			
			stopDeviceBroadcaster();
			if (null != mDeviceResponderThread) {
				mDeviceResponderThread.kill();
				mDeviceResponderThread = null;
			}
		}
	}


	/**
	 * Starts sender discovery. Unless started from the share activity, the original configuration
	 * is saved when it is not a ShareLink SSID and the hotspot-off setting is on. The state
	 * becomes SENDER_SCANNING before the scan, so scan results are handled as sender results.
	 */
	public void refreshGroupList(String aID, boolean bStartFromShareActivity) {
		if (Utils.USE_FOR_TESTDROID) {
			mID = new String(aID);
			mServiceState = CCFManagerServiceState.SERVICE_SENDER_SCANNING;
		} else {
			
			
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			
			WifiConfiguration mWifiConfiguration = WifiConfigurationUtils.getWifiConfiguration(wm);
			if(!bStartFromShareActivity)
			{
				try {
					if(!Utils.isShareLinkSSID(mWifiConfiguration.SSID)
							&& ((GlobalVariable) getApplicationContext()).mSenderTurnOffHotspot)
					{
						mOriginWifiConfigStatus = WifiConfigurationUtils.saveWifiConfiguration(getApplicationContext(), mOriginWifiConfigStatus, wm, mWifiConfiguration);
					}
					else 
					{
						Log.w("CCFManager", "WifiConfiguration: share link ssid, could not save");
					}
				} catch (Exception e) {
					ZenLogger.appendLog("CCFManager", "saveWifiConfiguration Exception. e.message=" + e.getMessage());
					ZenLoggerUtils.saveLog((GlobalVariable) getApplicationContext());
					e.printStackTrace();
				}
			}
			
			mID = new String(aID);
			mServiceState = CCFManagerServiceState.SERVICE_SENDER_SCANNING;

			// With Wi‑Fi off and the setting on, the hotspot is turned off through the saved
			// configuration and station Wi‑Fi is turned on so the scan can run.
			if (WifiManager.WIFI_STATE_ENABLED != wm.getWifiState()) {
				if (((GlobalVariable) getApplicationContext()).mSenderTurnOffHotspot) {
					try {
						WifiConfigurationUtils.setWifiApEnabled(wm, mOriginWifiConfigStatus.mSavedConfiguration, false);
					} catch (Exception e) {
						ZenLogger.appendLog("CCFManager", "setWifiApEnabled Exception. e.message=" + e.getMessage());
						ZenLoggerUtils.saveLog((GlobalVariable) getApplicationContext());
						e.printStackTrace();
					}
					wm.setWifiEnabled(true);
				}
			}

			if (mWiFiLock != null && !mWiFiLock.isHeld())
				mWiFiLock.acquire();
			if (mWakeLock != null && !mWakeLock.isHeld())
				mWakeLock.acquire();

			try {
				// Announces this device on the LAN with "QM" followed by JSON holding a fresh
				// random session id and the device name. Any earlier broadcaster is stopped first,
				// and a responder is started with query answering off.
				String QueryString = "QM";
				JSONObject aJsonObject = new JSONObject();
				String aSessionID = java.util.UUID.randomUUID().toString();
				String aName = Utils.getCurrentDeviceName(this);
				aJsonObject.put("SessionID", aSessionID);
				aJsonObject.put("Name", aName);

				String aMessageString = aJsonObject.toString();

				stopDeviceBroadcaster();
				Log.d("CCFManager", "Sending " + "announce" + " : "
						+ QueryString + aMessageString);
				
				createDeviceQueryResponder(false);
				mBroadcastQueryThread = new DeviceBroadcastThread(
						getApplicationContext(),
						(QueryString + aMessageString).getBytes(), true,
						10000L);
				mBroadcastQueryThread.start();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// Results arrive through SCAN_RESULTS_AVAILABLE_ACTION in mBroadcastReceiver.
			Log.e("CCFManager", "startScan-refreshGroupList");
			wm.startScan();
		}
	}

	// BroadCast receiver
	private void registerBroadCastReceiver() {
		// Both receivers run on mServiceIncomingHandler's thread, so broadcasts are handled in
		// order with the handler messages.
		IntentFilter filters = new IntentFilter();
		filters.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filters.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
		filters.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filters.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filters.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		filters.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		registerReceiver(mBroadcastReceiver, filters, null, mServiceIncomingHandler);

		IntentFilter filters1 = new IntentFilter();
		filters1.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media intents carry a file URI, and an IntentFilter with no data scheme would never
		// match them.
		filters1.addDataScheme("file");
		registerReceiver(mMediaMountReceiver, filters1, null,mServiceIncomingHandler);
	}

	private void unregisterBroadCastReceiver() {
		unregisterReceiver(mBroadcastReceiver);
		unregisterReceiver(mMediaMountReceiver);
	}

	// Service
	@Override
	public void onCreate() {
		// Order matters: the HandlerThread must be started before its looper is handed to
		// IncomingHandler, and that handler must exist before registerBroadCastReceiver passes it
		// as the scheduler.
		super.onCreate();
		((GlobalVariable) getApplicationContext()).enableInspireAsusObserver(
				true, this);
        mServiceState = CCFManagerServiceState.SERVICE_INIT;
		Log.i("mServiceState", "SERVICE_INIT");

		// Init Logger
		ZenLogger.initLogger(
				((GlobalVariable) getApplicationContext()).getLogFolderPath(),
				"Log");
		ZenLogger.disableLog();
		ZenLogger.appendLog("CCFManager", "onCreate");

		mthread = new HandlerThread("CCFServiceThread");
		mthread.start();

		mServiceIncomingHandler = new IncomingHandler(mthread.getLooper(), this);
		
		mHistoryDB = new HistoryDB(getApplicationContext());
		registerBroadCastReceiver();
		
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		mWiFiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, getClass().getName());
		mWiFiLock.setReferenceCounted(false);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getClass().getName());
		mWakeLock.setReferenceCounted(false);
		
		mAvatar = BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher);

		// Init Time stamp
		mTimeStamp = 0;
	}

	public void reCreateFileStore() {
	}

	public boolean createClientSocket(Boolean bSendToRouter, int ip, int port) {
		boolean bConnect = false;

		Log.d("CCFManager", "createClientSocket");
		ZenLogger.appendLog("CCFManager", "createClientSocket");

		String mIPPrefix = String.format(Locale.getDefault(), "%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
		if (bSendToRouter) {
			// A pending retry of the same kind is removed so that a direct call and a queued retry
			// do not both run.
			if (mServiceIncomingHandler.hasMessages(212))
				mServiceIncomingHandler.removeMessages(212);
			// Connect to the gateway (x.x.x.1) of the joined network
			mIPPrefix = String.format(Locale.getDefault(), "%d.%d.%d.", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff));
			mIPPrefix += "1";
		} else {
			if (mServiceIncomingHandler.hasMessages(216))
				mServiceIncomingHandler.removeMessages(216);
		}
		InetSocketAddress serverAddr = new InetSocketAddress(mIPPrefix, port);

		if (mClientSocket == null || mClientSocket.isClosed() || (!mClientSocket.isConnected())) {
			mClientSocket = new Socket();
			try {
				// 60 s read timeout on the established connection; the connect itself is given 5
				// s.
				mClientSocket.setSoTimeout(60000);

				mClientSocket.connect(serverAddr, 5000);
				// The state is set before the session starts, so its first messages are already
				// routed to the sender table.
				mServiceState = CCFManagerServiceState.SERVICE_SENDER_SENDING;
				createClientSession(new TcpTransport(mClientSocket));
				bConnect = true;
			} catch (IOException e) {
				e.printStackTrace();

				// Retry up to twice before giving up
				if (mInviteCount < 2) {
					mInviteCount++;
					Message aConnect_ap_timeout = null;
					if (bSendToRouter)
						aConnect_ap_timeout = mServiceIncomingHandler.obtainMessage(212);
					else
						aConnect_ap_timeout = mServiceIncomingHandler.obtainMessage(216);
					aConnect_ap_timeout.arg1 = ip;
					aConnect_ap_timeout.arg2 = port;
					mServiceIncomingHandler.sendMessageDelayed(aConnect_ap_timeout, 1000);
					bConnect = true;
				} else
					mInviteCount = 0;
			}
		}

		return bConnect;
	}

	/**
	 * Does anything only when there is no server thread or no socket. Each later step is skipped
	 * once an earlier one has set mServerSocket to null, and the thread starts only with a bound
	 * socket.
	 */
	public void createServerSocket() {
		Log.w("CCFManager", "createServerSocket");

		if (mServerThread == null || mServerSocket == null) {
			try {
				mServerSocket = new ServerSocket();
				// The 1 MiB receive buffer and address reuse are set before bind. The buffer then
				// applies to accepted sockets, and port 13000 can be bound again right after a
				// previous socket closed.
				mServerSocket.setReceiveBufferSize(1048576);
			} catch (IOException e) {
				mServerSocket = null;
				e.printStackTrace();
			}

			try {
				if (mServerSocket != null)
					mServerSocket.setReuseAddress(true);
			} catch (SocketException e) {
				mServerSocket = null;
				e.printStackTrace();
			}

			try {
				if (mServerSocket != null)
					mServerSocket.bind(new InetSocketAddress(13000));
			} catch (IOException e) {
				mServerSocket = null;
				e.printStackTrace();
			}

			if (mServerSocket != null) {
				mServerThread = new ServerThread();
				mServerThread.start();
			} else {
				Log.d("CCFManager",
						"failed to start server thread due to some reason");
			}
		}
	}

	/**
	 * Replaces any running responder with a new one that advertises a fresh session id, the device
	 * name and port 13000. bResponseQuery is passed through to the thread.
	 */
	public void createDeviceQueryResponder(boolean bResponseQuery) {
		String aSessionID = java.util.UUID.randomUUID().toString();
		String aName = Utils.getCurrentDeviceName(this);
		String aPort = "13000";

		// Stop any running DeviceResponderThread
		if(mDeviceResponderThread != null){
			mDeviceResponderThread.kill();
			mDeviceResponderThread = null;
		}

		if (mDeviceResponderThread == null) {
			mDeviceResponderThread = new DeviceResponderThread(
					getApplicationContext(), aSessionID, aName, aPort,
					bResponseQuery);
			mDeviceResponderThread.start();
		}
	}

	/**
	 * Interrupts the broadcaster and forgets it; errors from the interrupt are ignored.
	 */
	public void stopDeviceBroadcaster() {
		if (mBroadcastQueryThread != null)
			try {
				mBroadcastQueryThread.interrupt();
				mBroadcastQueryThread = null;
			} catch (Throwable e) {
			}
	}

	@Override
	public void onDestroy() {
		Log.d("CCFMSG", "service destory");
		unregisterBroadCastReceiver();

		mHistoryDB.close();

		if (null != mDeviceResponderThread) {
			mDeviceResponderThread.kill();
			mDeviceResponderThread = null;
		}

		stopDeviceBroadcaster();
		((GlobalVariable) getApplicationContext()).enableInspireAsusObserver(
				false, this);

		mthread.quit();

		super.onDestroy();
	}

	// ---------- Private thread --------------------------------

	class ServerThread extends Thread {
		private volatile boolean threadDone = false;

		/**
		 * Closing the socket makes a blocked accept throw, which ends the loop. Setting
		 * mServerThread to null lets createServerSocket start a new thread.
		 */
		public void ThreadExit(){
			this.threadDone = true;
			if (mServerSocket != null) {
				try{
					mServerSocket.close();
					mServerSocket = null;
				}catch (IOException e){
				}
			}
			mServerThread = null;
		}

		@Override
		public void run() {
			Log.d("CCFManager", "server socket thread start");

			while (!Thread.currentThread().isInterrupted() && !this.threadDone) {
				Log.e("CCFManager","is interrupted?" + Thread.currentThread().isInterrupted());
				try {
					Socket clientSocket = mServerSocket.accept();
					clientSocket.setSoTimeout(60000); 

					// The state is set before the session starts so receiver messages are routed
					// correctly.
					mServiceState = CCFManagerServiceState.SERVICE_RECEIVER_RECEIVING;
					createServerSession(new TcpTransport(clientSocket));
				} catch (IOException e) {
					Log.d("CCFManager", "IOException");
					e.printStackTrace();
					this.threadDone = true;
				}
			}
			try {
				if (null != mServerSocket) {
					mServerSocket.close();
				}
				mServerSocket = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public IBinder onBind(Intent paramIntent) {
		return mBinder;
	}
	StcServInetBinder mBinder = new StcServInetBinder();

	// ---------- Session handler
	private void createServerSession(ObexTransport transport) {
		mServerSession = new BluetoothOppObexServerSession(this, transport);

		if (mReceivingItems != null) {
			mReceivingItems.clearAllItemsSizeInfo();
			mServerSession.start(mServiceIncomingHandler,  mReceivingItems.getCount());
		} else {
			mServerSession.start(mServiceIncomingHandler, 0);
		}
	}

	/**
	 * The file list is written to a JSON file and queued with the sending-list MIME type, followed
	 * by the items. Object count is items plus one, e.g. 4 items make 5 objects while
	 * iTransferObjectCount is 4.
	 */
	private void createClientSession(ObexTransport transport) {
		Log.d("CCFManager", "createClientSession");
		FlurryParams = new HashMap<String, String>();
		FlurryParams.put("SocketType", "Workaround");
		((GlobalVariable) getApplicationContext()).logFlurryEvent(String.format("CCFManager - %s",
						"Create client session"), FlurryParams);
		mClientSession = new BluetoothOppObexClientSession(getApplicationContext(), transport);

		
		
		String fileList = mSendingItems.toJSON(getApplicationContext(), UUID.randomUUID(), mID);
		Uri aUri = Utils.writeIntoFile(getApplicationContext(), fileList, "SendingFileList", "json");
		// One extra object for the file list itself
		int numObject = mSendingItems.getInternalItemCount() + 1;
		iTransferObjectCount = numObject -1;
		
		
		mClientSession.start(mServiceIncomingHandler, numObject);

		BluetoothOppSendFileInfo info = BluetoothOppSendFileInfo
				.generateFileInfo(FileTransferService.this, aUri, TYPE_FILE,
						"application/com.teltario.sharelink.sendinglist");
		
		mClientSession.addShare(info, mSendingItems);
	}

	// ---------- Notification Handler
	private void addNotification(boolean bSending) {

		Context context = getApplicationContext();
		mNotificationBuilder = new NotificationCompat.Builder(context);
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent i = new Intent(getApplicationContext(), ShareLinkActivity.class);
		i.addCategory(Intent.CATEGORY_LAUNCHER).setAction(Intent.ACTION_MAIN);

		if (bSending) {
			PendingIntent pendingCancelIntent = PendingIntent.getActivity(context, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);
			mNotificationBuilder.setSmallIcon(R.drawable.ic_stat_ab_share_default).setContentTitle(getApplicationContext().getText(R.string.app_name)).setContentIntent(pendingCancelIntent).setProgress(0, 0, true).setOngoing(true).setAutoCancel(true);

			startForeground(1, mNotificationBuilder.build());
		} else {
			PendingIntent pendingCancelIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			mNotificationBuilder.setSmallIcon(R.drawable.ic_stat_ab_share_default).setContentTitle(getApplicationContext().getText(R.string.app_name)).setContentIntent(pendingCancelIntent).setProgress(0, 0, true).setOngoing(true).setAutoCancel(true);

			startForeground(1, mNotificationBuilder.build());
		}
	}

	/**
	 * Does nothing until addNotification has run. For example, 3,000 of 12,000 shows 25%, and
	 * equal non-zero values show complete and make the notification dismissable.
	 */
	private void updateSendingNotification(int max, int progress, String receiverName, boolean bShowPercentage) {
		if (null == mNotificationBuilder || null == mNotificationManager) {
			return;
		}

		Intent i = new Intent(this, ShareLinkActivity.class);
		i.addCategory(Intent.CATEGORY_LAUNCHER).setAction(Intent.ACTION_MAIN);

		PendingIntent pendingCancelIntent = PendingIntent.getActivity(getApplicationContext(), 1, i, PendingIntent.FLAG_UPDATE_CURRENT);

		mNotificationBuilder.setSmallIcon(R.drawable.ic_stat_ab_share_default)
		.setContentTitle(getApplicationContext().getText(R.string.app_name))
		.setContentIntent(pendingCancelIntent)
		.setContentText(String.format(getString(R.string.sending_progress_2), receiverName))
		.setOngoing(true);

		if (bShowPercentage) {
			mNotificationBuilder.setProgress(max, progress, false);
			if ((progress == max) && (progress != 0)) {
				mNotificationBuilder.setContentInfo(getResources().getText(R.string.complete));
				mNotificationBuilder.setOngoing(false);
			} else {
				int percentage = (int) (((double) progress / max) * 100);
				mNotificationBuilder.setContentInfo(percentage + "%");
			}
		} else {
			mNotificationBuilder.setProgress(max, progress, false);
			if ((progress == max) && (progress != 0)) {
				mNotificationBuilder.setContentInfo(getResources().getText(R.string.complete));
				mNotificationBuilder.setOngoing(false);
			} else
				mNotificationBuilder.setContentInfo(progress + "/" + max);
		}
		mNotificationManager.notify(1, mNotificationBuilder.build());
	}

	/**
	 * Does nothing until addNotification has run. A cancel only sets the canceled text. A zero
	 * total shows 0%, because the NaN ratio casts to 0.
	 */
	private void updateReceivingNotification(long totalLength, long completedLength, String senderName, boolean bShowPercentage, boolean bTransferAborted) {
		if (null == mNotificationBuilder || null == mNotificationManager) {
			return;
		}
		// Lengths past Integer.MAX_VALUE are scaled down together to fit the progress bar.
		long divisor = totalLength / Integer.MAX_VALUE + 1;
		int max = (int) (totalLength / divisor);
		int progress = (int) (completedLength / divisor);

		Intent i = new Intent(this, ShareLinkActivity.class);
		i.addCategory(Intent.CATEGORY_LAUNCHER).setAction(Intent.ACTION_MAIN);

		PendingIntent pendingCancelIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

		boolean bOnProgress = true;
		if (bTransferAborted) {
			mNotificationBuilder.setContentInfo(getResources().getText(R.string.canceled));
			bOnProgress = false;
		} else if (bShowPercentage) {
			mNotificationBuilder.setProgress(max, progress, false);
			if ((progress >= max) && (progress != 0)) {
				mNotificationBuilder.setContentInfo(getResources().getText(R.string.complete));
				bOnProgress = false;
			} else {
				int percentage = (int) (((double) progress / max) * 100);
				mNotificationBuilder.setContentInfo(percentage + "%");
			}
		} else {
			mNotificationBuilder.setProgress(max, progress, false);
			if ((progress >= max) && (progress != 0)) {
				mNotificationBuilder.setContentInfo(getResources().getText(R.string.complete));
				bOnProgress = false;
			} else
				mNotificationBuilder.setContentInfo(progress + "/" + max);
		}

		mNotificationBuilder.setSmallIcon(R.drawable.ic_stat_ab_share_default).setContentTitle(getApplicationContext().getText(R.string.app_name)).setContentIntent(pendingCancelIntent).setContentText(String.format(getString(R.string.receiving_progress_2), senderName));
		mNotificationBuilder.setOngoing(bOnProgress);

		// A finished or canceled transfer leaves foreground first, so the notify below leaves a
		// notification the user can dismiss.
		if(bOnProgress == false){
			stopForeground(true);
		}

		mNotificationManager.notify(1, mNotificationBuilder.build());
	}

	/**
	 * Both branches cancel id 1; the service then leaves foreground.
	 */
	private void removeNotification(boolean bSending) {
		if (null != mNotificationManager) {
			if (bSending)
				mNotificationManager.cancel(1);
			else
				mNotificationManager.cancel(1);

			stopForeground(true); // Remove service from foreground and accept it may be killed
		}
	}

	@SuppressWarnings("deprecation")
	public static void saveWifiConfigWhenFirstOpenApp(Context context) {
		try {
			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);

			WifiConfiguration mWifiConfiguration = WifiConfigurationUtils
					.getWifiConfiguration(wm);

			// before save the mOriginWifiConfigStatus
            WifiInfo wifiInfo = wm.getConnectionInfo();
            if (Utils.isShareLinkSSID(wifiInfo.getSSID())) {
                int iCurrentID = wifiInfo.getNetworkId();
                if (-1 != iCurrentID) {
                    wm.disconnect();
                    wm.disableNetwork(iCurrentID);
                    wm.saveConfiguration();
                }
            }
            
			mOriginWifiConfigStatus = WifiConfigurationUtils
					.saveWifiConfiguration(context, mOriginWifiConfigStatus, wm,
							mWifiConfiguration);
		} catch (Exception e) {
			ZenLogger
					.appendLog(
							"CCFManager",
							"saveWifiConfigWhenFirstOpenApp Exception. e.message = "
									+ e.getMessage());
			ZenLoggerUtils.saveLog((GlobalVariable) context);
			e.printStackTrace();
		}
	}
	
	public static WifiConfigrationStatus getOriginWifiConfigrationStatus() {
		return mOriginWifiConfigStatus;
	}

	/**
	 * Any file-scheme unmount, not just the card in use, posts an internal error while the SD-card
	 * preference is set.
	 */
	private BroadcastReceiver mMediaMountReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.compareTo(Intent.ACTION_MEDIA_UNMOUNTED) == 0) {
				Boolean preferSDCard = getApplicationContext().getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE).getBoolean("preferSDCard", false); 
				if (preferSDCard) {
					ReceivingSessionEvt evt = new ReceivingSessionEvt();
					evt.mSessionState = ReceivingSessionState.SESSION_INTERNAL_ERROR;
					EventBus.getDefault().post(evt);
				}
			}
		}
	};

	// Handle other Intents here
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.compareTo(WifiManager.WIFI_STATE_CHANGED_ACTION) == 0) {
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
						-1);
				Log.d("CCFManager", action + ", wifi state changed to "
						+ wifiState);
			} else if (action.compareTo("android.net.wifi.WIFI_AP_STATE_CHANGED") == 0) {
				final int ApState = intent.getIntExtra(
						"wifi_state", -1);
				Log.d("CCFManager", action + ", wifi AP state changed to "
						+ ApState);

                // 13: AP enabled
                if (ConstantValue.AP_STATE_ENABLED == ApState) {
                    // Only a ShareLink hotspot starts the listener, after 1 s.
                    WifiManager wm = (WifiManager) getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);
                    WifiConfiguration mWifiConfiguration = WifiConfigurationUtils.getWifiConfiguration(wm);
                    String strSSID = WifiConfigurationUtils.getSSIDfromConfig(mWifiConfiguration);

                    ZenLogger.appendLog("CCFManager",
                            "wifi AP state changed to WIFI_AP_STATE_ENABLED, SSID="
                                    + strSSID);
                    if (Utils.isShareLinkSSID(strSSID)) {
                        mServiceIncomingHandler
                                .sendMessageDelayed(
                                        mServiceIncomingHandler
                                                .obtainMessage(217),
                                        1000);
                    }
                // 11: AP disabled
                } else if (ConstantValue.AP_STATE_DISABLED == ApState) {
					// Only a ShareLink hotspot going down is reported to the UI.
					WifiManager wm = (WifiManager) getApplicationContext()
							.getSystemService(Context.WIFI_SERVICE);
					WifiConfiguration mWifiConfiguration = WifiConfigurationUtils.getWifiConfiguration(wm);

					ZenLogger.appendLog("CCFManager",
							"wifi AP state changed to WIFI_AP_STATE_DISABLED, SSID="
									+ mWifiConfiguration.SSID);

                    if (Utils.isShareLinkSSID(mWifiConfiguration.SSID)) {
                        Log.d("CCFManager",
                                "wifi ap disabled with ShareLink SSID");
                        WifiAPStateChangedEvt aAPChangedEvt = new WifiAPStateChangedEvt();

						aAPChangedEvt.mWifiAPState = ConstantValue.AP_STATE_DISABLED;
                        EventBus.getDefault().post(aAPChangedEvt);
                    } else {
                        Log.d("CCFManager",
                                "wifi ap disabled with non ShareLink SSID");
                    }
                }
			} else if (action.compareTo(WifiManager.NETWORK_STATE_CHANGED_ACTION) == 0) {
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				
				boolean isConnected = false;
				if ((null != networkInfo) && networkInfo.isConnected()) {
					isConnected = true;
				}
				if (null != networkInfo) {
					Log.d("CCFManager", "NETWORK_STATE_CHANGED_ACTION, " + networkInfo.toString()
							+ " isConnected = " + isConnected);
				} else {
					Log.d("CCFManager", "NETWORK_STATE_CHANGED_ACTION,  networkInfo == null");
				}
				
				if (isConnected) {
					WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
					if (null != wifiInfo) {
						ZenLogger.appendLog("CCFManager",
								"connected to ap(NETWORK_STATE_CHANGED_ACTION):"
										+ wifiInfo.getSSID());
						Log.d("CCFManager",
								"connected to ap(NETWORK_STATE_CHANGED_ACTION): SSID = " + wifiInfo.getSSID() + " mSSID = " + mSSID);

						// Reaching the joined SSID cancels the connect timeout. In CCFDISCOVERING
						// the gateway connect is posted after 2 s with this device's own IP;
						// createClientSocket replaces its last octet with 1.
						if (Utils.isShareLinkSSID(wifiInfo.getSSID())) {
							String connectedSsid = wifiInfo.getSSID();
							String expectedSsid = "\"" + mSSID + "\"";
							if (connectedSsid != null && mSSID != null)
							{
								Log.d("CCFManager", "s1 = " + connectedSsid + " s2 = "
										+ expectedSsid);
								if (connectedSsid.compareTo(expectedSsid) == 0) {
									if (mServiceIncomingHandler.hasMessages(213))
										mServiceIncomingHandler.removeMessages(213);
									Log.d("CCFManager", "remove MSG_CONNECT_AP_TIMEOUT");
								}
							}

							if (mServiceState == CCFManagerServiceState.SERVICE_SENDER_CCFDISCOVERING) {
								int ip = wifiInfo.getIpAddress();
								String ipString = String.format(Locale.getDefault(),
										"%d.%d.%d.%d", (ip & 0xff),
										(ip >> 8 & 0xff), (ip >> 16 & 0xff),
										(ip >> 24 & 0xff));
								Log.d("CCFManager", "MSG_CLIENT_JOINT, client ip = " + ipString);
								ZenLogger.appendLog("CCFManager", "MSG_CLIENT_JOINT, client ip = " + ipString);

								Message aClient_Joint = mServiceIncomingHandler
										.obtainMessage(212);
								aClient_Joint.arg1 = ip;
								aClient_Joint.arg2 = 13000;
								mServiceIncomingHandler.sendMessageDelayed(
										aClient_Joint, 2000);
							}
						} else {
							Log.d("CCFManager", "connected to ap(NETWORK_STATE_CHANGED_ACTION):" + wifiInfo.getSSID());
						}
					}
				}
			} 
			else if (action.compareTo(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION) == 0) {
				WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wm.getConnectionInfo();
				
				if (wifiInfo != null) {
					SupplicantState supplicantState = wifiInfo.getSupplicantState();
					Log.d("CCFManager", "SUPPLICANT_STATE_CHANGED_ACTION, SupplicantState is "
							+ supplicantState);
					// Association finished on a ShareLink network; the UI shows the connecting
					// stage.
					if (supplicantState.equals(SupplicantState.COMPLETED) && Utils.isShareLinkSSID(wifiInfo.getSSID())) {
						Log.d("CCFManager",
								"connected to ap(SUPPLICANT_STATE_CHANGED_ACTION):"
										+ wifiInfo.getSSID());
						// post graphic event
						SendingSessionEvt aSendEvt = new SendingSessionEvt();
						aSendEvt.mSessionState = SendingSessionState.SESSION_CONNECTING;
						EventBus.getDefault().post(aSendEvt);
					}
				}
			} else if (action.compareTo(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) == 0) {
				WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				List<ScanResult> scanResult = wm.getScanResults();
				List<ScanResult> mReceivers = new ArrayList<ScanResult>();
				List<String> sSIDList = new ArrayList<String>();
	
				// Collect ShareLink hotspots, one entry per SSID
				for (ScanResult sr : scanResult) {
					if (sr.SSID.startsWith("SL-")) {
						boolean isAvailableSSID = true;
						for(String ssid : sSIDList) {
							if(ssid.equals(sr.SSID)) {
								isAvailableSSID = false;
								break;
							}
						}
						if(isAvailableSSID) {
							mReceivers.add(sr);
							sSIDList.add(sr.SSID);
						}
					}
				}
				
				Log.d("CCFManager", "arraylistScanResult = " + mReceivers);
				ZenLogger.appendLog("CCFManager", "arraylistScanResult=" + mReceivers);

				// Receivers found: the list goes to the UI, a rescan is set for 5 s later, and the
				// empty-scan timeout is removed.
				if (mReceivers.size() != 0) {
					SendingSessionEvt aSendEvt = new SendingSessionEvt();
					aSendEvt.mSessionState = SendingSessionState.SESSION_START;
					aSendEvt.mReceivers.setFoundSSID(mReceivers);
					EventBus.getDefault().post(aSendEvt);
					if (mServiceIncomingHandler.hasMessages(208))
						mServiceIncomingHandler.removeMessages(208);
					mServiceIncomingHandler.sendMessageDelayed(mServiceIncomingHandler.obtainMessage(208), 5000);

					if (mServiceIncomingHandler.hasMessages(209))
						mServiceIncomingHandler.removeMessages(209);

				} else {
					// Nothing found while scanning: an empty list is still posted and a new scan
					// starts. The 30 s timeout is armed only if not already pending, so repeated
					// empty scans don't push it back.
					if (CCFManagerServiceState.SERVICE_SENDER_SCANNING == mServiceState) {
						// Still returns an empty list
						SendingSessionEvt aSendEvt = new SendingSessionEvt();
						aSendEvt.mSessionState = SendingSessionState.SESSION_START;
						aSendEvt.mReceivers.setFoundSSID(mReceivers);
						EventBus.getDefault().post(aSendEvt);

						Log.e("CCFManager", "startScan-SERVICE_SENDER_SCANNING and empty scanResult");
						wm.startScan();

						if (!mServiceIncomingHandler.hasMessages(209))
							mServiceIncomingHandler.sendMessageDelayed(mServiceIncomingHandler.obtainMessage(209), 30000);
					}
				}
			}
		}
	};
	
    @Override
	public void onTaskRemoved(Intent rootIntent) {
		if (Utils.isSender(mServiceState)) {
			disconnect();
			leaveGroup();
		} else if (Utils.isReceiver(mServiceState)) {
        	disconnect();
        	destroyGroup(true);
		}
		
		((GlobalVariable) getApplicationContext()).enableInspireAsusObserver(
				false, this);

		super.onTaskRemoved(rootIntent);
	}
    

	/**
	 * Returns a URI for a new file in targetFolder that does not clash with any existing name, or
	 * null when the folder is missing, is not a directory, or refuses to create the file.
	 */
	public Uri getUniquePath(DocumentFile targetFolder, String oriFilename,String mimeType) {
		Uri ret = null;
		String newFilename = null;
		if (null != targetFolder && targetFolder.isDirectory()) {
			DocumentFile targetFile = targetFolder.findFile(oriFilename);
			Pattern p = Pattern.compile("(.*)?\\((\\d+)\\)(\\..*)?");
			Pattern p2 = Pattern.compile("(.*)?(\\..*)");
			newFilename = oriFilename;
			// For example, "a.txt" taken becomes "a (1).txt", and if that is taken too it becomes
			// "a (2).txt". "readme" becomes "readme (1)". With the greedy pattern, "x.tar.gz"
			// becomes "x.tar (1).gz".
			while (targetFile != null && targetFile.exists()) {
				newFilename = targetFile.getName();
				Matcher m = p.matcher(newFilename);
				if (m.matches()) {
					String prefix = m.group(1);
					String numberMatch = m.group(2);
					String suffix = m.group(3);
					int copyNumber = Integer.parseInt(numberMatch) + 1;
					newFilename = prefix;

					// A prefix that already ends in a space gets no second one, so "a (1).txt"
					// stays single-spaced when renumbered.
					if (newFilename.endsWith(" "))
						newFilename += "(" + copyNumber + ")";
					else
						newFilename += " (" + copyNumber + ")";
					newFilename += suffix == null ? "" : suffix;
				} else {
					// check if has . and extension name
					Matcher m2 = p2.matcher(newFilename);
					if (m2.matches()) {
						String prefix = m2.group(1);
						String suffix = m2.group(2);
						int copyNumber = 1;
						newFilename = prefix;
						newFilename += " (" + copyNumber + ")";
						newFilename += suffix == null ? "" : suffix;
					} else {
						int copyNumber = 1;
						newFilename += " (" + copyNumber + ")";
					}
				}
				targetFile = targetFolder.findFile(newFilename);
			}
			DocumentFile df = null;
			if (null != targetFolder && null != newFilename)
				df = targetFolder.createFile(mimeType, newFilename);
			if (df != null)
				ret = df.getUri();
		}
		return ret;
	}

	
}
