/*
 * Activity that signs the user in with a Google account and passes the resulting ID token to a
 * bound Azure service. Sign-in runs through GoogleApiClient callbacks: onConnectionFailed starts a
 * resolution with request code 9001, onActivityResult reconnects, and onConnected records the
 * account, caches it in shared preferences and calls login, which fetches the token on a worker
 * thread. mShouldResolve and mIsResolving gate this flow and are carried across recreation in the
 * saved state. The service binding is separate: bindAzureService connects, the connection
 * registers mAzureCallback and refreshes the login UI, and unbindAzureService undoes both.
 */
package com.teltario.zenlink;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.teltario.zenlink.azure.AzureService;
import com.teltario.zenlink.azure.IAzureService;
import com.teltario.zenlink.azure.IAzureServiceCallback;
import com.teltario.zenlink.utils.Utils;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.io.IOException;

public class AbstractShareLinkActivity extends AppCompatActivity implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

	protected GlobalVariable mGlobalVariable;
	protected SharedPreferences mPrefs;
	/**
	 * Set when the service connects and cleared on disconnect; each call site checks it for null.
	 */
	protected IAzureService mAzureService;
    protected IAzureServiceCallback.Stub mAzureCallback;
    
    /**
     * Account from the last accepted onConnected; null after logout.
     */
    protected AuthAccount mAuth;
    /**
     * True only while a successful bindService has not been undone, so unbindService is never
     * called without a binding.
     */
    private boolean mIsBind;
    
    private ServiceConnection mServiceConnection = new ServiceConnection() {
	
        // Turns the binder into the AIDL interface, registers the callback, then pushes the
        // current auth state to the UI; a RemoteException skips the UI update.
        public void onServiceConnected(ComponentName className, IBinder service) {
        	Log.d("AbstractSLActivity", "onServiceConnected service: " + service);
			mAzureService = IAzureService.Stub.asInterface(service);
        	try {
				mAzureService.registerCallback( mAzureCallback );
				updateLoginStatusUI(mAzureService.isAuthenticated());
			} catch (RemoteException e) {		
				e.printStackTrace();
			}
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.i("AbstractSLActivity", "ServiceConnection - onServiceDisconnected !");
            mAzureService = null;
        }
    };
    
    protected GoogleApiClient mGoogleApiClient;
	/**
	 * Whether connection failures may go through the account resolution; onConnected also requires
	 * it before accepting a person.
	 */
	protected boolean mShouldResolve;
	/**
	 * True while a resolution started with request code 9001 is pending, so another failure does
	 * not start a second one.
	 */
	private boolean mIsResolving;
	protected Drawable mUserIcon;
	private ErrorDialogFragment mErrorDialogFragment;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Restoring both flags keeps a resolution that was running before recreation from being
		// started again.
		if (savedInstanceState != null) {
            mIsResolving = savedInstanceState.getBoolean("is_resolving");
            mShouldResolve = savedInstanceState.getBoolean("should_resolve");
        }

		// The cast requires the application object to be a GlobalVariable.
		mGlobalVariable = (GlobalVariable) getApplicationContext();
		mPrefs = getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
		
		// Built here but not connected; this class calls connect only after a resolution result or
		// a failed attempt to start one.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this).addApi(Plus.API)
		.addScope(new Scope("profile")).build();
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is_resolving", mIsResolving);
        outState.putBoolean("should_resolve", mShouldResolve);
    }
	

	/*
	 * ****************************************************
	 *  Check play services
	 * ****************************************************
	 */
	public boolean checkPlayServices() {
		// Returns true only for SUCCESS; a user-fixable problem shows the Play services dialog
		// with request code 9000, which onActivityResult does not handle.
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(this, resultCode,
						9000).show();
			} else {
				Log.i("AbstractSLActivity",
						"This device is not supported by Google Play Services.");
			}
			return false;
		}
		return true;
	}
    
	/*
	 * ****************************************************
	 *  Login/Logout related event
	 * ****************************************************
	 */
	
	protected void login() {
		// GoogleAuthUtil.getToken blocks on the network, so it runs on a new thread; mAuth must
		// already be set, which onConnected does before calling this.
		new Thread() {

			@Override
			public void run() {
				// The "audience:server:client_id:" prefix requests an ID token for the named
				// server client.
				final String TOKEN_TYPE = "audience:server:client_id:YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
				try {
					Log.d("AbstractSLActivity", "authenticate " + mAuth.userName
							+ ", accountName = " + mAuth.accountName);
					String idToken = GoogleAuthUtil.getToken(
							getApplicationContext(), mAuth.accountName, TOKEN_TYPE,
							new Bundle());
					// If the service is not bound yet the token is not used.
					if(mAzureService != null){
    					try {
							mAzureService.login(idToken);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				} catch (UserRecoverableAuthException e) {
					e.printStackTrace();
				} catch (GoogleAuthException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Resets Google sign-in, logs out of the service if bound, then clears user data and reports
	 * logged out to the UI; later steps run whatever the earlier ones did.
	 */
	protected void logout() {
		Log.d("AbstractSLActivity", "logout");

		if (mGoogleApiClient.isConnected()) {
			// Cleared first so onConnected, reached again after the reconnect, does not accept the
			// account.
			mShouldResolve = false;
			mGoogleApiClient.clearDefaultAccountAndReconnect();
		}
		if(mAzureService!=null){
			try {
				mAzureService.logout();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		clearUserData();		
		updateLoginStatusUI(false);
	}
	
	/**
	 * Empty here; subclasses can override it to show the login state.
	 */
	protected void updateLoginStatusUI(boolean isLoggedIn) {
		
	}
	
	/**
	 * Returns false when the service is unbound or the remote call fails.
	 */
	public boolean isAuthenticated(){
		if(mAzureService!=null){
			try {
				return mAzureService.isAuthenticated();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}


	/*
	 * ****************************************************
	 *  Account Info Cache
	 * ****************************************************
	 */
	private void cacheUserData() {
		// Mirrors mAuth into preferences so getUserProfileUrl can answer when mAuth is null;
		// commit writes synchronously.
		Editor editor = mPrefs.edit();
		editor.putString("com.teltario.zenlink.user.google.name", mAuth.userName);
		editor.putString("com.teltario.zenlink.user.google.email", mAuth.accountName);
		editor.putString("com.teltario.zenlink.user.google.profileurl", mAuth.profileUrl);
		editor.commit();
	}
	
	/**
	 * Prefers the in-memory account, falls back to the cached preference, and returns null if
	 * neither has a URL.
	 */
	protected String getUserProfileUrl(){
	    if(mAuth!=null && mAuth.profileUrl!=null){
	    	return mAuth.profileUrl;
	    }else{
	    	return mPrefs.getString("com.teltario.zenlink.user.google.profileurl", null);
	    }	    
	}
	
	/**
	 * Clears both the in-memory account and icon and the cached preference entries, including
	 * "user_profile_pic".
	 */
	private void clearUserData() {
		mAuth = null;
		mUserIcon = null;
		Editor editor = mPrefs.edit();
		editor.putString("com.teltario.zenlink.user.google.name", null);
		editor.putString("com.teltario.zenlink.user.google.email", null);
		editor.putString("com.teltario.zenlink.user.google.profileurl", null);
		editor.putString("user_profile_pic", null);
		editor.commit();
	}
    
    /**
     * profileUrl starts null and onConnected fills it only when the person has an image URL.
     */
    private static final class AuthAccount {
        public String userName;
        public String accountName;
        public String profileUrl;
        
        public AuthAccount(String userName, String accountName){
	        this.userName = userName;
	        this.accountName = accountName;
	        this.profileUrl = null;
        }
    }
	/*
	 * ****************************************************
	 *  OnActivityResult
	 * ****************************************************
	 */
	public void onActivityResult(int requestCode, int responseCode,
            Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        
		// Only 9001, the sign-in resolution, is handled; other request codes fall through.
		switch (requestCode) {
		case 9001:
			// If the error resolution was not successful we should not resolve further.
			mIsResolving = false;
			Log.w("AbstractSLActivity", "RC_SIGN_IN mShouldResolve = " + mShouldResolve);
			// A cancelled or failed resolution stops further automatic resolution, but a reconnect
			// is still tried below when online.
			if (responseCode != Activity.RESULT_OK) {
				mShouldResolve = false;
				Log.e("AbstractSLActivity", "error for connecting to GoogleApiClient");
			}else{
				// isResumed keeps this from dismissing a dialog that is not showing.
				if (mErrorDialogFragment != null && mErrorDialogFragment.isResumed()) {
					mErrorDialogFragment.dismiss();
				}
			}

			if(Utils.hasActiveInternetConnection(this)){
				mGoogleApiClient.connect();
			}else{
				Toast.makeText(this,this.getResources().getString(R.string.dialog_network_no_internet), Toast.LENGTH_LONG).show();
			}
			
			break;
        default:
        	break;
		}
	}
	
	/*
	 * ****************************************************
	 *  Google API callbacks
	 * ****************************************************
	 */

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.d("AbstractSLActivity", "onConnectionFailed: " + result);
		
		//Do this only when  1. User didn't ever cancel the account chooser, and 2. It's not in the resolving process
		if (!mIsResolving && mShouldResolve) {
			if(Utils.hasActiveInternetConnection(this)){
			   //Try to use PendingIntent to resolve
				if (result.hasResolution()) {
					try {
						// mIsResolving is set only once the resolution intent was sent; if sending
						// fails the client just reconnects.
						result.startResolutionForResult(this, 9001);
						mIsResolving = true;
					} catch (IntentSender.SendIntentException e) {
						Log.e("AbstractSLActivity", "Could not resolve ConnectionResult.", e);
						mIsResolving = false;
						mGoogleApiClient.connect();
					}
				} else {
					Log.w("AbstractSLActivity", "cannot resolve connection result");
					// Ask user to retry the connection
					mShouldResolve = false;
					// No resolution exists, so resolution is switched off and the Play services
					// error dialog is shown instead.
					showErrorDialog(result.getErrorCode());
				}
			}else{
				// Offline: nothing is resolved and the UI shows logged out, while mShouldResolve
				// stays set so a later failure can try again.
				Toast.makeText(this, this.getResources().getString(R.string.dialog_network_no_internet), 
						Toast.LENGTH_LONG).show();
				updateLoginStatusUI(false);
			}		
		}else{
			Log.w("AbstractSLActivity", "User cancel the account chooser");
			// A connected client drops its default account when resolution is not wanted or
			// already running.
			if(mGoogleApiClient.isConnected()){
				mGoogleApiClient.clearDefaultAccountAndReconnect();
                mShouldResolve = false;
			}
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		
		// success, save account info
		Person p = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
		Log.d("AbstractSLActivity", "Google API client onConnected p = " + p);
		// All four conditions must hold; otherwise the connection is treated as unwanted and the
		// default account is cleared.
		if (p != null && Utils.hasActiveInternetConnection(this) && mShouldResolve && !mIsResolving) {
			try {
				// getAccountName can throw SecurityException, in which case mAuth is left
				// unchanged and no caching or login happens.
				mAuth = new AuthAccount(p.getDisplayName(), Plus.AccountApi.getAccountName(mGoogleApiClient));
				if(p.getImage()!=null && p.getImage().hasUrl()){
					mAuth.profileUrl = p.getImage().getUrl();
				}
				cacheUserData();
				// authenticate to the Azure service
				login();
			}catch (SecurityException e) {
				Log.e("AbstractSLActivity", "Security exception during access google account: ");
				e.printStackTrace();
			}
		}else{
			mIsResolving = false;
			if (mGoogleApiClient.isConnected()) {
				mGoogleApiClient.clearDefaultAccountAndReconnect();
			}
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d("AbstractSLActivity", "onConnectionSuspended " + cause);
	}
	
    /**
     * The public no-argument constructor lets the framework re-create the fragment; the error code
     * comes from the "dialog_error" argument set in showErrorDialog.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        public ErrorDialogFragment() { }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int errorCode = this.getArguments().getInt("dialog_error");
            // Request code 1001 is not handled in onActivityResult.
            return GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), errorCode, 1001);
        }
    }
   
    private void showErrorDialog(int errorCode) {
		// Kept in a field so a successful sign-in result can dismiss it.
		mErrorDialogFragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialog_error", errorCode);
        mErrorDialogFragment.setArguments(args);
        mErrorDialogFragment.show(getFragmentManager(), "errordialog");
    }
	
    protected void bindAzureService(){
    	//Explicitly identifying the service by component prevents the other apps from intercepting your intent.
    	Intent i = new Intent(getApplicationContext(), AzureService.class);
    	i.setPackage("com.teltario.zenlink");
    	// The result is stored so unbindAzureService only undoes a binding that was made.
    	mIsBind = bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    protected void unbindAzureService(){
    	// Clearing the flag first makes a repeated call a no-op.
    	if(mIsBind){
    		mIsBind = false;
    		try {
				if(mAzureService!=null){
					// The callback is removed while the service is still bound, before unbinding.
					mAzureService.unregisterCallback(mAzureCallback);
				}
    		} catch (RemoteException e) {
				e.printStackTrace();
    		}
    		unbindService(mServiceConnection);
    	}
    }

}
