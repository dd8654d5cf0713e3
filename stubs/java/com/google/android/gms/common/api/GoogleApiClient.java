// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (not
// served). The device's Google account is the system property "gms.account" (default
// user@example.com). A client with a sign-in API connects only once that account was chosen as the
// app's default (through ConnectionResult.startResolutionForResult, the account picker); the choice
// is kept in the app's preferences "gms_stand_in". Callbacks come on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        /**
         * This stub never calls onConnectionSuspended; Play services calls it when its service
         * connection is lost.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private final boolean mNeedsAccount;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnected;

    private GoogleApiClient(Builder b) {
        mContext = b.mContext.getApplicationContext();
        mCallbacks = b.mCallbacks;
        mFailedListeners = b.mFailedListeners;
        mNeedsAccount = b.mNeedsAccount;
    }

    /** The account chosen as this app's default, or null. */
    public static String getDefaultAccount(Context context) {
        return prefs(context).getString("default_account", null);
    }

    /** What the account picker does: the device's account becomes the app's default. */
    public static void chooseDeviceAccount(Context context) {
        prefs(context).edit().putString("default_account",
                System.getProperty("gms.account", "user@example.com")).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("gms_stand_in", Context.MODE_PRIVATE);
    }

    public Context getContext() {
        return mContext;
    }

    public String getAccountName() {
        return mConnected ? getDefaultAccount(mContext) : null;
    }

    public void connect() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mConnected) {
                    return;
                }
                if (mNeedsAccount && getDefaultAccount(mContext) == null) {
                    ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
                    for (OnConnectionFailedListener l : mFailedListeners) {
                        l.onConnectionFailed(result);
                    }
                    return;
                }
                mConnected = true;
                for (ConnectionCallbacks c : mCallbacks) {
                    c.onConnected(null);
                }
            }
        });
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void clearDefaultAccountAndReconnect() {
        prefs(mContext).edit().remove("default_account").commit();
        mConnected = false;
        connect();
    }

    public static final class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();
        private boolean mNeedsAccount;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            mNeedsAccount |= api.needsAccount;
            return this;
        }

        /**
         * The scope is ignored here; in Play services it is requested along with the sign-in.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
