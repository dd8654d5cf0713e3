/*
 * Base activity that binds to FileTransferService while it is in front and unbinds when paused.
 * Binding happens in onResume only when mAllowNetwork is true. On connection it takes the service
 * from the binder and builds a handler. It then either tells the service to exit, if doStopService
 * already ran, or registers itself as a listener and runs the subclass's startToTransfer on a new
 * thread. The service reference, isBound, the stopped flag and the app-wide bound-activity counter
 * in GlobalVariable are shared between these lifecycle methods and the connection callbacks.
 */
package com.teltario.zenlink.ccf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.teltario.zenlink.GlobalVariable;

import java.lang.ref.WeakReference;

public abstract class AbstractServiceUsingActivity
        extends ActionBarActivity
        implements CCFManagerUIListener {
    /**
     * Keeps only weak references to the service and context. handleMessage adds nothing to the
     * base Handler, so messages posted to mHandler get default handling.
     */
    private static class AppHandler
            extends Handler {
        private WeakReference<FileTransferService> mCCFManagerService;
        private WeakReference<Context> mContext;

        AppHandler(FileTransferService amanager, Context aContext) {
            mCCFManagerService = new WeakReference<FileTransferService>(amanager);
            mContext = new WeakReference<Context>(aContext);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    private class CCFManagerServiceConnection implements ServiceConnection {
        /**
         * Set by serviceExited and cleared on each bind attempt. It is read under the same lock in
         * onServiceConnected, so a connection that arrives after doStopService makes the service
         * exit instead of registering this activity.
         */
        private boolean serviceStopped = false;

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            synchronized (this) {
                Log.i(LOGC, "service connected.");
                // The cast requires the service's binder to be a StcServInetBinder; any other
                // binder throws ClassCastException here.
                mCCFManagerService = ((FileTransferService.StcServInetBinder) binder).getService();
                mHandler = new AppHandler(mCCFManagerService, getApplicationContext());
                if (serviceStopped) {
                    mCCFManagerService.exitService();
                } else {
                    mCCFManagerService.addListener(AbstractServiceUsingActivity.this);
                    // startToTransfer runs on this worker thread, not the UI thread, so subclass
                    // implementations are called off the main thread.
                    Thread threadForLibPrepare = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            Log.i(LOGC, "service start run setLibPreparedCallBack()");
                            startToTransfer();
                            Log.i(LOGC, "service finish run setLibPreparedCallBack()");
                        }
                    });

                    threadForLibPrepare.start();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.i(LOGC, "service disconnected.");
            // Drops the registration and the reference when the connection is lost; the next
            // onServiceConnected sets both again.
            mCCFManagerService.removeListener(AbstractServiceUsingActivity.this);
            mCCFManagerService = null;
        }

        public void serviceExited() {
            synchronized (this) {
                serviceStopped = true;
            }
        }
    }

    public static final String LOGC = AbstractServiceUsingActivity.class.getSimpleName();
    protected FileTransferService mCCFManagerService = null;
    private CCFManagerServiceConnection mServiceConnection = null;
    /**
     * Guards against binding or unbinding twice, which keeps GlobalVariable.numOfBindActivity
     * balanced.
     */
    boolean isBound = false;

    protected boolean isLibPrepare = true;
    protected Handler mHandler = null;

    protected Dialog mConnectionTimeoutDialog;
    protected Dialog mCTADialog;
    /**
     * onResume binds to the service only while this is true.
     */
    protected boolean mAllowNetwork = false;
    protected boolean mRememberCTA = false;
    protected boolean mShareDirectly = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mServiceConnection = new CCFManagerServiceConnection();

        SharedPreferences prefs = getSharedPreferences(
                "ZenLinkPrefsFile", MODE_PRIVATE);
        // Restores the saved remember-choice setting from private preferences, defaulting to false
        // when it was never stored.
        mRememberCTA = prefs.getBoolean("cta.remember.settings", false);

        // Taken from the launching Intent; it is false when the extra is absent.
        mShareDirectly = getIntent().getBooleanExtra("shareDirectly", false);
    }

    @Override
    protected void onResume() {
        Log.i(LOGC, "resuming");
        ((GlobalVariable) getApplication()).bWasInBackground = false;
        super.onResume();
        if (mAllowNetwork) {
            doBindService();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        Log.i(LOGC, "pausing");
        super.onPause();
        // Unbinding on every pause means the listener registration only lasts while the activity
        // is resumed.
        doUnbindService();
    }

    @Override
    protected void onUserLeaveHint () {
        ((GlobalVariable) getApplication()).bWasInBackground = true;
        super.onUserLeaveHint();
    }

    abstract protected void startToTransfer();

    protected void doStartService() {
        Log.i(LOGC, "starting service");
        Intent servIntent = new Intent(this, FileTransferService.class);
        startService(servIntent);
    }

    protected void doBindService() {
        if (isBound == false) {
            Log.i(LOGC, "binding service ");
            Intent servIntent = new Intent(this, FileTransferService.class);
            // Flags of 0 omit BIND_AUTO_CREATE, so binding does not create the service;
            // onServiceConnected fires only once the service is running, for example after
            // doStartService.
            isBound = bindService(servIntent, mServiceConnection, 0);
            if (isBound) {
                // App-wide count of bound activities; it is incremented only on a successful bind
                // and decremented only in doUnbindService.
                GlobalVariable.numOfBindActivity++;
            }
            // Reset on each attempt so a stop requested before this bind does not make the new
            // connection exit the service.
            mServiceConnection.serviceStopped = false;

            if (isBound == false) {
                Log.i(LOGC, "service did not bind.");
            }
        }
    }

    private void doUnbindService() {
        if (isBound) {
            Log.i(LOGC, "unbinding service ");
            // Cleared before unbinding, so a repeated call cannot unbind or decrement the counter
            // twice.
            isBound = false;
            // The reference is still null if unbinding happens before onServiceConnected arrived.
            if(mCCFManagerService != null) {
                mCCFManagerService.removeListener(this);
            }

            unbindService(mServiceConnection);

            GlobalVariable.numOfBindActivity--;
        }
    }

    protected void doStopService() {
        Log.i(LOGC, "shutting down");

        Intent servIntent = new Intent(this, FileTransferService.class);
        // The flag is set first so that a connection arriving during shutdown calls exitService;
        // the activity then unbinds and finally stops the service.
        mServiceConnection.serviceExited();
        doUnbindService();
        stopService(servIntent);
    }

}
