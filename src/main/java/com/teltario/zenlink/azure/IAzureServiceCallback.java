package com.teltario.zenlink.azure;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * What AzureService reports to a registered client. Every call comes on the main thread.
 */
public interface IAzureServiceCallback extends IInterface {

    void onLoginStatusChanged(boolean login) throws RemoteException;

    void onSendMessageResult(boolean success) throws RemoteException;

    /** A null list means the query failed. */
    void onQueryDeviceList(List<Registration> deviceList) throws RemoteException;

    abstract class Stub extends Binder implements IAzureServiceCallback {
        private static final String DESCRIPTOR = "com.teltario.zenlink.azure.IAzureServiceCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
