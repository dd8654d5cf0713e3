package com.teltario.zenlink.azure;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * The interface AzureService gives to the activities and the notification listener that bind it.
 * The service runs in the app's own process, so the binder is used locally, never marshalled.
 */
public interface IAzureService extends IInterface {

    void registerCallback(IAzureServiceCallback callback) throws RemoteException;

    void unregisterCallback(IAzureServiceCallback callback) throws RemoteException;

    boolean isAuthenticated() throws RemoteException;

    void login(String token) throws RemoteException;

    void logout() throws RemoteException;

    void sendMessage(ItemEntry item) throws RemoteException;

    /** The device list of the last query, or null when none has been received yet. */
    List<Registration> getDeviceList() throws RemoteException;

    /** Asks the cloud for the device list; the answer comes through onQueryDeviceList. */
    void queryDeviceList() throws RemoteException;

    void updateDeviceName(String deviceName) throws RemoteException;

    abstract class Stub extends Binder implements IAzureService {
        private static final String DESCRIPTOR = "com.teltario.zenlink.azure.IAzureService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAzureService asInterface(IBinder binder) {
            return binder == null ? null : (IAzureService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
