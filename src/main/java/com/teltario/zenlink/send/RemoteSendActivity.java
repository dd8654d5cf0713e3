/*
 * Starts a file send through a bound WebRtcService, shows the resulting room code as a QR image
 * and as text, and lets the user push that code to a remote device listed by a bound AzureService.
 * onCreate binds WebRtcService. Its connection registers this activity as the RTC listener and
 * calls send(). The onSendFileReady callback then fills in the QR image, the code text and the
 * file summary. Separately, onResume binds AzureService, registers mAzureCallback and fills the
 * device list, either from the cached list or through an asynchronous query. Tapping a device
 * sends an ItemEntry carrying the room code, and onSendFileFinish or onDestroy release the
 * services.
 */
package com.teltario.zenlink.send;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.zenlink.R;
import com.teltario.zenlink.ShareLinkActivity;
import com.teltario.zenlink.WebRtcService;
import com.teltario.zenlink.azure.AzureService;
import com.teltario.zenlink.azure.IAzureService;
import com.teltario.zenlink.azure.IAzureServiceCallback;
import com.teltario.zenlink.azure.ItemEntry;
import com.teltario.zenlink.azure.Registration;
import com.teltario.zenlink.datastructure.ConstantValue;
import com.teltario.zenlink.history.HistoryDB;
import com.teltario.zenlink.qrcode.QRCodeEncoder;
import com.teltario.zenlink.utils.Utils;
import com.google.zxing.WriterException;

import java.util.List;

/**
 * Acts as the device list's item click listener and as the WebRtcService listener, so service
 * callbacks and list taps both land on this one instance and share its fields.
 */
public class RemoteSendActivity extends Activity implements AdapterView.OnItemClickListener,WebRtcService.RTCListener{

	/**
	 * These views start hidden or idle and are revealed by onSendFileReady once the room code
	 * exists.
	 */
	private ProgressBar mProgressofPincode;
	private TextView mSendingFileInfo;
	private TextView mWatingForDevice;
	private TextView mPincode;
	private TextView mPincodedescription;
	
	/**
	 * The title and list are made visible only after the code is on screen and the adapter holds
	 * at least one device.
	 */
	private View mDeviceListTitle;
	private ListView mDeviceList;
	
	private SharedPreferences mPrefs;
	private DeviceListFileTransferAdapter mDeviceListAdapter;
	private QRCodeEncoder qrCodeEncoder;
	/**
	 * Holds the qrcontent string from onSendFileReady and is sent as the message text in
	 * onItemClick, so it is null until the send is ready.
	 */
	private String mRoomIdAct;
	private WebRtcService mWebRtcService;
	/**
	 * First set from bindService's return value and then set again on connect; it is cleared by
	 * onSendFileFinish or onDestroy, so whichever of them runs first does the unbind.
	 */
	private boolean mIsBound;
	private HistoryDB mHistoryDB;
	/**
	 * True only while the Azure bind made in onResume is outstanding; onDestroy uses it to decide
	 * whether to unregister and unbind.
	 */
	private boolean mIsBoundAzureService;
	protected IAzureService mAzureService;
	/**
	 * Built in onCreate, which runs before the Azure bind in onResume, so registerCallback always
	 * receives this instance.
	 */
	protected IAzureServiceCallback.Stub mAzureCallback;
	private ProgressBar mProgressOfList;
	/**
	 * The listener is set before send() is called, so callbacks raised by the send reach this
	 * activity.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d("RemoteSendActivity", "onServiceConnected");
			mWebRtcService = ((WebRtcService.WebRtcBinder)service).getService();
			mWebRtcService.setListener(RemoteSendActivity.this);
			Log.d("RemoteSendActivity", "setListener");
			mIsBound = true;
			Log.d("RemoteSendActivity", "WebRtcService.getTransferState() = " +mWebRtcService.getTransferState() + "(0 is init)");
			// Starts the send; the room code comes back later through onSendFileReady.
			mWebRtcService.send();
		}

		public void onServiceDisconnected(ComponentName className) {

			Log.i("RemoteSendActivity", "ServiceConnection - onServiceDisconnected !");
		}
	};
	private ServiceConnection mAzureServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d("RemoteSendActivity", "onAzureServiceConnected");
			// Wraps the raw binder in the AIDL interface so its calls go through IAzureService.
			mAzureService = IAzureService.Stub.asInterface(service);
			try {
				mAzureService.registerCallback(mAzureCallback);
                // Devices are fetched only when logged in; otherwise the list waits for
                // onLoginStatusChanged(true). A cached list is shown at once, and a null one
                // triggers an asynchronous query answered by onQueryDeviceList.
                if (mAzureService.isAuthenticated()) {
                    final List<Registration> devices = mAzureService.getDeviceList();
                    if(devices != null) {
                        updateDeviceList(devices);
                    } else {
                        queryDeviceList();
                    }                  	
                }
            } catch (final RemoteException e) {
                e.printStackTrace();
            }
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.i("RemoteSendActivity", "ServiceConnection - onServiceDisconnected !");
			// Clearing the reference makes onDestroy skip unregisterCallback on a dead connection.
			mAzureService = null;
		}
	};
	/**
	 * Inflates the layout, wires the device list to its adapter, styles the action bar, builds the
	 * Azure callback and binds WebRtcService; the Azure bind waits for onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send);

		mHistoryDB = new HistoryDB(this);
		// This private preference file supplies device_uuid, which is used both to filter the
		// device list and to address outgoing messages.
		mPrefs = getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
		mWatingForDevice = (TextView) findViewById(R.id.waitingfordevice);
		mPincode = (TextView) findViewById(R.id.pincode);
		mSendingFileInfo = (TextView) findViewById(R.id.sendfileinfo);

		mPincodedescription = (TextView)findViewById(R.id.pincode_description);
		mDeviceListTitle =  findViewById(R.id.devicetitle);
		mDeviceList = (ListView)findViewById(android.R.id.list);
		mProgressOfList = (ProgressBar) findViewById(R.id.progress_deviceList);
		mProgressofPincode = (ProgressBar) findViewById(R.id.pincode_progess);
		
		mDeviceListAdapter = new DeviceListFileTransferAdapter(this, R.layout.device_row);
		mDeviceList.setAdapter(mDeviceListAdapter);
		mDeviceList.setOnItemClickListener(this);
		
		TextView textViewcolorful = (TextView)findViewById(R.id.make_actionbar_colorful);
		int statusBarHeight = Utils.getStatusBarHeight(this);
		int actionBarHeight = Utils.getActionBarHeight(this);
		// The spacer is sized to the status bar plus action bar height and left transparent, which
		// matches the transparent action bar background set below.
		textViewcolorful.setHeight(statusBarHeight+actionBarHeight);
		textViewcolorful.setBackgroundColor(0x00000000);

		ActionBar actionbar = getActionBar();
		Log.w("RemoteSendActivity","get actionbar"+actionbar);
		if(actionbar != null) {
			actionbar.show();
			actionbar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP |ActionBar.DISPLAY_SHOW_TITLE);
			actionbar.setHomeAsUpIndicator(R.drawable.ic_back);
			actionbar.setLogo(R.drawable.ic_back);
			actionbar.setTitle(getString(R.string.sharelink_title_remote_device));
			actionbar.setIcon(android.R.color.transparent);
			ColorDrawable cd = new ColorDrawable(0x00000000);
			actionbar.setBackgroundDrawable(cd);
			actionbar.setDisplayHomeAsUpEnabled(true);
		}
        
		// Receives AzureService results: query results refill the list, login changes either
		// re-query or hide the list, and send results are ignored.
		mAzureCallback = new IAzureServiceCallback.Stub() {
            @Override
            public void onQueryDeviceList(final List<Registration> devices)
            		throws RemoteException {
                updateDeviceList(devices);
            }

            @Override
            public void onLoginStatusChanged(final boolean isLogin) throws RemoteException {
                if (isLogin) {
                    Log.w("RemoteSendActivity", "onLoginStatusChanged, login");
                    queryDeviceList();
                } else {
                    Log.w("RemoteSendActivity", "onLoginStatusChanged, Not login");
                    mDeviceList.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSendMessageResult(final boolean isSuccess) throws RemoteException {

            }
        };
        
		Intent webRTCServiceIntent = new Intent(getApplicationContext(),WebRtcService.class);
		webRTCServiceIntent.setAction("com.teltario.sharelink.sendfile");
		// mIsBound stays false if the bind cannot be made, so onDestroy will not unbind a
		// connection that never existed.
		mIsBound = bindService(webRTCServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Binds AzureService on each resume, with the package set explicitly on the intent;
	 * registration and the list refresh happen in mAzureServiceConnection.
	 */
	@Override
	protected void onResume() {
		Log.w("RemoteSendActivity", "onResume");
		super.onResume();
		final Intent intent = new Intent(getApplicationContext(), AzureService.class);
	    intent.setPackage("com.teltario.zenlink");
	    mIsBoundAzureService = bindService(intent, mAzureServiceConnection, Context.BIND_AUTO_CREATE);
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		Log.w("RemoteSendActivity", "onPause");
	}
	
	/**
	 * Recreates the database that onStop closed, so insertHistoryData has an open HistoryDB
	 * between onStart and onStop.
	 */
	@Override
	protected void onStart() {
		if(mHistoryDB == null){
			mHistoryDB = new HistoryDB(this);
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closing and nulling here pairs with the recreation in onStart.
		if(mHistoryDB != null){
			mHistoryDB.close();
			mHistoryDB = null;
		}
	}
	
	/**
	 * Unbinds WebRtcService only if onSendFileFinish has not already done so, then unregisters the
	 * Azure callback before unbinding that service.
	 */
	@Override
	protected void onDestroy() {
		Log.e("RemoteSendActivity", "onDestroy");
		
		// Unbind WebRtcService
		if (mIsBound) {
			Log.w("RemoteSendActivity","WebRtcService haven't disconnected yet");
			Log.w("RemoteSendActivity", "unbind webrtcService");
			unbindService(mServiceConnection);
			mIsBound = false;
			mWebRtcService = null;
		}
		
		if (mIsBoundAzureService) {
			// The service may not be connected yet, or may already be disconnected
			if (mAzureService != null) {
				try {
					mAzureService.unregisterCallback(mAzureCallback);
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			}
			mIsBoundAzureService = false;
			unbindService(mAzureServiceConnection);
		}
		super.onDestroy();
	}

	/**
	 * The Up button pops one fragment back stack entry if there is one and otherwise finishes.
	 * Every other item returns false so it is handled elsewhere.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()){
		case android.R.id.home:
			if(getFragmentManager().getBackStackEntryCount()>0){
				getFragmentManager().popBackStack();
			}else {
				finish();
			}
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	@Override
	public void onStatusChanged(final String newStatus) {
		// The toast is posted with runOnUiThread so it is shown from the main thread whatever
		// thread calls the listener.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), newStatus, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onPincodeNotFound() {
	}

	@Override
	public void onStartTransferFile(boolean isSender, String name,
			long length, String path, ConstantValue.ContentType slType) {
	}

	/**
	 * Logs the status only when the service's connection state is 0, 1, 2 or 7; other states are
	 * ignored. The null check covers callbacks that arrive after onSendFileFinish has released the
	 * service.
	 */
	@Override
	public void onConnectionStatusUpdate(final String status) {
	    	runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(mWebRtcService != null){
						switch(mWebRtcService.getConnectionState()){
			    		case 0:
			    			Log.d("RemoteSendActivity", status);
			    			break;
			    		case 1:
			    			Log.d("RemoteSendActivity", status);
			    			break;
			    		case 2:
			    			Log.d("RemoteSendActivity", status);
			    			break;
			    		case 7:
			    			Log.d("RemoteSendActivity", status);
							break;
						}
					}
				}
	    	});
    	}
	
	 
	 /**
	  * Sizes the QR image to two fifths of the shorter display side. On a 1080 by 1920 screen the
	  * shorter side is 1080, and 2*1080/5 gives 432 pixels. It then encodes qrcontent, shows it as
	  * the code text and summarises the files being sent.
	  */
	 @Override
	 public void onSendFileReady(final String qrcontent,final int fileCount,final long fileTotalSize) {
		 	runOnUiThread(new Runnable() {

				@Override
				public void run() {
					String content  = qrcontent;
			WindowManager manager = (WindowManager)getSystemService(WINDOW_SERVICE);
			Display dis = manager.getDefaultDisplay();
			Point displaySize = new Point();
			dis.getSize(displaySize);
			Log.w("RemoteSendActivity", "displaysize = "+ displaySize.x);
			int width = displaySize.x;
			int height = displaySize.y;
			int darylength;
			if(width>height){
				darylength = height;
			}else {
				darylength = width;
			}
			darylength = 2*darylength/5;
			try{
				qrCodeEncoder = new QRCodeEncoder(content, darylength);
				Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
				// On a null bitmap the encoder is dropped, but the image view is still updated,
				// which clears the image.
				if (bitmap == null) {
		            Log.w("RemoteSendActivity", "Could not encode barcode");
		            qrCodeEncoder = null;
				}
				ImageView imageview = (ImageView) findViewById(R.id.QRcode);
				imageview.setImageBitmap(bitmap);
			}catch (WriterException e) {
	            e.printStackTrace();
			}
			// Stored so that onItemClick can send this same code to the chosen device.
			mRoomIdAct = qrcontent;
			mWatingForDevice.setVisibility(View.VISIBLE);
			mPincode.setVisibility(View.VISIBLE);
			mPincode.setText(mRoomIdAct);
			mProgressofPincode.setVisibility(View.GONE);
			Resources res = RemoteSendActivity.this.getResources();
			String filetotalsizeformat = Utils.makeSizeStringPremium(fileTotalSize);
			// The plural form is chosen by fileCount, and the formatted total size and the count
			// are passed as the format arguments.
			String sendingfileinfo = res.getQuantityString(R.plurals.sending_file_info, fileCount, filetotalsizeformat,fileCount);
			mSendingFileInfo.setText(sendingfileinfo);
			mSendingFileInfo.setVisibility(View.VISIBLE);
			mPincodedescription.setVisibility(View.VISIBLE);
			// The list is revealed here only if devices arrived before the code; otherwise
			// updateDeviceList reveals it later.
			if(mDeviceListAdapter.getCount()>0){
				mDeviceListTitle.setVisibility(View.VISIBLE);
				mDeviceList.setVisibility(View.VISIBLE);
			}			
		}
	    	});
	 }
	 /**
	  * Rebuilds the adapter from scratch, keeping only the devices that Utils.checkAvailableDevice
	  * accepts for this device's uuid. A null list just leaves the adapter empty and hides the
	  * spinner.
	  */
	 public void updateDeviceList(List<Registration> devices) {
	        mProgressOfList.setVisibility(View.GONE);
	        mDeviceListAdapter.clear();

	        if(devices != null) {
	            boolean isAdded = false;
	            for (Registration device : devices) {
	                Log.i("RemoteSendActivity", "device: \"" + device.deviceName + "\", type: \""
	                        + device.deviceType + "\", id: \"" + device.deviceUniqueId + "\"");

	                // The same stored uuid is read on every pass and given to the filter alongside
	                // each device.
	                final String id = mPrefs.getString("device_uuid", null);
	                if (Utils.checkAvailableDevice(id, device)) {
	                	isAdded = true;
	                    mDeviceListAdapter.add(device);
	                }
	            }
	            if(isAdded) {
	                mDeviceListAdapter.notifyDataSetChanged();
	            }
	        }
	        // Visibility changes only once the code is on screen. Before that the list stays
	        // hidden, and onSendFileReady decides when to show it. An empty result hides only the
	        // title.
	        if(mPincode.isShown()){
				if(mDeviceListAdapter.getCount()>0){
					mDeviceListTitle.setVisibility(View.VISIBLE);
					mDeviceList.setVisibility(View.VISIBLE);
				}else {
					mDeviceListTitle.setVisibility(View.GONE);
				}
			}

	    }

	/**
	 * Disconnects, unbinds and stops WebRtcService, then clears mIsBound and mWebRtcService so
	 * onDestroy does not unbind a second time. On a cancel it shows a dialog whose button finishes
	 * the activity, unless the activity is already finishing.
	 */
	@Override
	public void onSendFileFinish(final boolean isCancel) {
        Log.w("RemoteSendActivity","onSendFileFinish()");
        if(mWebRtcService != null){
        	Log.w("RemoteSendActivity", "mWebRtcService != null, disconnect it.");
        	mWebRtcService.disconnectWebRtcService();
        	if (mIsBound) {
        	unbindService(mServiceConnection);
            Intent webRTCServiceIntent = new Intent(this,WebRtcService.class);
            stopService(webRTCServiceIntent);
            mIsBound = false;
            mWebRtcService = null;
        	}
        }
	     runOnUiThread(new Runnable(){

			@Override
			public void run() {
				 if(isCancel){
					 if ((!isFinishing())) {
					new AlertDialog.Builder(RemoteSendActivity.this)
		             .setTitle(R.string.sharelink_dialog_title)
		             .setMessage(R.string.sharelink_transfer_failed_dialog_cancel)
		             .setPositiveButton(R.string.sharelink_transfer_failed_dialog_back_btn_title, new DialogInterface.OnClickListener() {
		                 public void onClick(DialogInterface dialog, int which) {
		                 	finish();
		                 }
		              }).show();
					 }
				 }
			  }

	     	});
	}

	/**
	 * Writes a history row through mHistoryDB, so it depends on being called between onStart and
	 * onStop, when the database is open.
	 */
	@Override
	public void insertHistoryData(String name, String uri,
			int shareLinkType, String mimeType, String shareId, long size, String TXRX, int state) {
		Log.w("RemoteSendActivity", "insert history");
		mHistoryDB.insertData(name, uri, shareLinkType, mimeType, shareId, size, TXRX, state);
	}

	/**
	 * CLEAR_TOP with SINGLE_TOP brings an existing ShareLinkActivity back to the top instead of
	 * stacking a new one; this activity then finishes.
	 */
	@Override
	public void onStartSendFile() {
		Intent shareLinkAct = new Intent(getApplicationContext(), ShareLinkActivity.class);
		shareLinkAct.setAction("com.teltario.sharelink.sendfile");
		shareLinkAct.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		shareLinkAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(shareLinkAct);
		Log.w("RemoteSendActivity", "Back to main");
		finish();
	}
	
	/**
	 * Before leaving, the service's transfer state is reset to 0, so a later send starts from the
	 * initial state; if the service is already gone, only a warning is logged.
	 */
	@Override
	public void onBackPressed() {
		if (null != mWebRtcService) {
			// 0 is the initial transfer state
			mWebRtcService.setTransferState(0);
		} else {
			Log.e("RemoteSendActivity",
					"Warning!!!!, transfer state not set to init when press back key");
		}

		super.onBackPressed();
	}
	 /**
	  * Inflates device rows with a type icon and the device name, and offers a confirm dialog that
	  * deletes the clicked device.
	  */
	 private class DeviceListFileTransferAdapter extends ArrayAdapter<Registration> implements View.OnClickListener {

		 	private int mLayoutResId;
	        private String mUUID;
	        public DeviceListFileTransferAdapter(Context context, int resource) {
	            super(context, resource);
	            mLayoutResId = resource;
	            mUUID = mPrefs.getString("device_uuid", null);
	        }
	        public View getView(int position, View convertView,ViewGroup parent) {
	            View view = convertView;
	            final Registration device = getItem(position);
	            // A recycled convertView is reused, so each field below is reset for the device at
	            // this position.
	            if (view == null) {
	                LayoutInflater inflater = getLayoutInflater();
	                view = inflater.inflate(mLayoutResId, parent, false);
	            }
	            // The device is stored as the row's tag so that onClick can find which
	            // registration the row shows.
	            view.setTag(device);

	            // Set icon: 0 Android, 1 Chrome, 2 Windows, 3 all devices, -1 unknown
	            final ImageView imageType = (ImageView) view.findViewById(R.id.device_icon);
	            // Reset first because rows are recycled; a type with no matching case then shows
	            // nothing rather than the previous row's icon.
	            imageType.setImageResource(android.R.color.transparent);
	            int iType = 0;
	            // Maps the type string to an icon code. For example "Chrome" gives 1 and shows the
	            // computer icon, and an unknown string gives -1 and keeps the transparent image.
	            switch (device.deviceType) {
	                case "Windows":
	                    iType = 2;
	                    break;
	                case "all":
	                    iType = 3;
	                    break;
	                case "Android":
	                    break;
	                case "Chrome":
	                    iType = 1;
	                    break;
	                default:
	                    iType = -1;
	                    break;
	            }
	            switch (iType) {
	                case 0:
	                    imageType.setImageResource(R.drawable.ic_device);
	                    break;
	                case 1:
	                case 2:
	                    imageType.setImageResource(R.drawable.ic_computer);
	                    break;
	                case 3:
	                	imageType.setImageResource(R.drawable.ic_allcomputers);
	                    break;
	            }

	            // Set title
	            final TextView title = (TextView) view.findViewById(R.id.device_title);
	            title.setText(device.deviceName);

	            return view;
	        }

	        /**
	         * Asks for confirmation; on yes it broadcasts a delete request carrying the tagged
	         * device's deviceUniqueId and removes that device from the adapter at once.
	         */
	        @Override
	        public void onClick(final View v) {            
            	final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                dialogBuilder.setTitle(getString(R.string.dialog_delete_device_title));
                dialogBuilder.setMessage(getString(R.string.dialog_delete_device_message));
                dialogBuilder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                	@Override
                    public void onClick(DialogInterface dialog, int which) {
        		
                    }
                });
                dialogBuilder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                	@Override
                    public void onClick(DialogInterface dialog, int which) {
                		final Intent intent = new Intent("com.teltario.zenlink.deleteDevice");
                		intent.putExtra("deviceId", ((Registration)v.getTag()).deviceUniqueId);
                		sendBroadcast(intent);
            		
                		DeviceListFileTransferAdapter.this.remove((Registration)v.getTag());
                		DeviceListFileTransferAdapter.this.notifyDataSetChanged();
                    }
                });
                dialogBuilder.show();
            }
	 }
	 /**
	  * Sends an asynchronous list request, empties the list and hides it until onQueryDeviceList
	  * calls updateDeviceList. The spinner is shown only once the code is visible.
	  */
	 private void queryDeviceList() {
	        if (mAzureService != null) {
	            try {
	                mAzureService.queryDeviceList();
	            } catch (RemoteException e) {
	                e.printStackTrace();
	            }
	        }
	        mDeviceListAdapter.clear();
	        mDeviceListAdapter.notifyDataSetChanged();
	        if(mPincode.getVisibility() == View.VISIBLE)
	        	mProgressOfList.setVisibility(View.VISIBLE);
	        mDeviceList.setVisibility(View.GONE);
	    }
	 /**
	  * Hides and disables the list so the same code is not sent twice, then sends an ItemEntry
	  * with the room code to the chosen device.
	  */
	 @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        mDeviceList.setVisibility(View.GONE);
        mDeviceList.setEnabled(false);
        String deviceID = mDeviceListAdapter.getItem(position).deviceUniqueId;
        final String deviceId = mPrefs.getString("device_uuid", null);

        // Address both the target device and this device unless broadcasting to all
        if(deviceID.compareTo("all")!=0)
        	deviceID = "DeviceUniqueId:" + deviceID + "||DeviceUniqueId:" + deviceId;
        final ItemEntry item = new ItemEntry();
		item.messageType = 100;
		item.text = mRoomIdAct;
		item.tags = deviceID;
		Log.w("RemoteSendActivity", "device ID ="+deviceID + " roomID: "+ mRoomIdAct);
		try {
			mAzureService.sendMessage(item);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }

}
