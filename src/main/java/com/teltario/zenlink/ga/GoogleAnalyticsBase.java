/*
 * Sets up one shared Google Analytics tracker and turns Flurry and Google Analytics reporting on
 * or off whenever the analytics system setting changes. The tracker and the GoogleAnalytics
 * instance are static and created once by getInstanceTracker, which the constructor calls, so
 * every instance uses the same objects. Registered as a ContentObserver on that setting's URI,
 * onChange reads the setting and passes the result to initAnalyticsAfterAsusInspiredChanged. The
 * context is held weakly, so onChange does nothing once that context has been collected.
 */
package com.teltario.zenlink.ga;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.teltario.zenlink.utils.Utils;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class GoogleAnalyticsBase extends ContentObserver {
	/**
	 * True during automated UI exercising, in which case getInstanceTracker opts analytics out.
	 */
	private final static boolean isMonkey = ActivityManager.isUserAMonkey();
	private static GoogleAnalytics mGaInstance = null;
	private static Tracker mTracker = null;

	public static final boolean isUser = Build.TYPE.equals("user");
	public boolean bAcceptRecordFlurryData = false;
	private WeakReference<Context> mRefContext;
	private int registerCount;
	public final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
	
	public  GoogleAnalyticsBase(Handler handler, Context context) {
		super(handler);
		
		mRefContext = new WeakReference<Context>(context);
		registerCount = 0;
		
		mTracker = getInstanceTracker(context);
	}
	
	/**
	 * Builds the tracker only on the first call and later returns the cached one, even if the
	 * setting changes. Opting in needs three things: the setting equals 1, the run is not a monkey
	 * run, and the "cta.use.network" preference is true, which is its default. On a user build a
	 * second tracker replaces the first and the dispatch period grows from 10 seconds to 4 hours.
	 */
	public static Tracker getInstanceTracker(final Context context) {
		Log.w("GoogleAnalyticsBase","getinstancetracker");
		
		if (null == mTracker) {
			final boolean IS_ENABLE = getEnableAsusAnalytics(context);
			Log.w("GoogleAnalyticsBase","getint: "+IS_ENABLE);
			
			mGaInstance = GoogleAnalytics.getInstance(context);
			mGaInstance.getLogger().setLogLevel(0);
			mGaInstance.setLocalDispatchPeriod(10);
			mTracker = mGaInstance.newTracker("YOUR_GA_TRACKING_ID");

			final SharedPreferences mSharedPreferences = context.getSharedPreferences(
					"ZenLinkPrefsFile", Context.MODE_PRIVATE);
			boolean bCtaAcceptUseNetwork = mSharedPreferences.getBoolean("cta.use.network", true);
			
			Log.d("GoogleAnalyticsBase", "IS_ENABLE:" + IS_ENABLE + ", IS_USER_BUILD:" + isUser);
			if (IS_ENABLE && !isMonkey && bCtaAcceptUseNetwork) {
				mGaInstance.setAppOptOut(false);
				if (isUser) {
					mTracker = mGaInstance.newTracker("YOUR_GA_TRACKING_ID");
					mGaInstance.setLocalDispatchPeriod(4 * 60 * 60);
				}
			} else {
				if (!bCtaAcceptUseNetwork)
					Log.w("GoogleAnalyticsBase", "cta do not allow network");
				mGaInstance.setAppOptOut(true);
			}
		}
		return mTracker;
	}
	
	/**
	 * True only when the setting is exactly 1; a missing setting reads as 0, giving false.
	 */
	public static boolean getEnableAsusAnalytics(Context context) {
		return Settings.System.getInt(context.getContentResolver(), "asus_analytics", 0) == 1? true : false;
	}

	/**
	 * The screen name is set on the shared tracker, so it also applies to later hits sent through
	 * that tracker.
	 */
	public void sendEvents(final Context context, final String name, final String category, final String action,
			final String label, final Long value) {
		Log.d("GoogleAnalyticsBase", "Event: " + category + " " + action + " " + label);

		mTracker.setScreenName(name);
		
		mTracker.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.build());
	}
	
	/**
	 * The month is converted from Calendar's zero-based value, and no field is zero-padded.
	 */
	public static String getDate() {
		String date = "";
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month= calendar.get(Calendar.MONTH);
		month += 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		
		date = year + "_" + month + "_" + day;
		Log.w("GoogleAnalyticsBase", "The date today is" + date);
		return date;
	}
	
	@Override
    public void onChange(boolean selfChange) {
        if(mRefContext != null){
			final Context aContext = mRefContext.get();
			if(aContext != null){
				bAcceptRecordFlurryData = ( Settings.System.getInt(aContext.getContentResolver(),
					"asus_analytics", 0) == 1) ? true : false;
			    Log.d("InspireAsusEnabled", "InspireAsusEnabled = " + bAcceptRecordFlurryData);
			    initAnalyticsAfterAsusInspiredChanged();
			}
        }
    }
	
	/**
	 * Reference-counted: the observer is registered only when the count goes from 0 to 1 and
	 * removed when it returns to 0. For example, enable, enable, disable keeps it registered, and
	 * a second disable removes it; a disable at count 0 still calls unregister.
	 */
	public synchronized void enableInspireAsusObserver(boolean enable,Context context)
	{
		if (enable) {
			if (registerCount == 0) {
				Uri uri = Settings.System.getUriFor("asus_analytics");
				if (uri != null) {
					context.getContentResolver().registerContentObserver (uri, false,this);
				}
			}
			registerCount++;
		} else {
			if (registerCount > 0) {
				registerCount--;
			}

			if (registerCount == 0) {
				context.getContentResolver().unregisterContentObserver(this);
			}
		}
	}
	
	/**
	 * Utils.USE_FOR_TESTDROID forces the disabled branch, and Flurry is initialised only in the
	 * enabled branch.
	 */
	public void initAnalyticsAfterAsusInspiredChanged(){
		final Context aContext = mRefContext.get();
		if(bAcceptRecordFlurryData && !Utils.USE_FOR_TESTDROID){
			FlurryAgent.setLogEnabled(true);
			FlurryAgent.setLogEvents(true);
			if(aContext != null)
				enableGoogleAnalytics(true);
			Log.d("InspireAsusObserver", "init flurry logeable: true");
			FlurryAgent.init(mRefContext.get(), FLURRY_KEY);
		}
		else{
			FlurryAgent.setLogEnabled(false);
			FlurryAgent.setLogEvents(false);
			if(aContext != null)
				enableGoogleAnalytics(false);	
			Log.d("InspireAsusObserver", "init flurry logeable: false");
		}
	}
	
	/**
	 * Depends on getInstanceTracker having run, since it uses the static instances. Disabling only
	 * opts out and leaves the tracker flags set by an earlier enable as they were.
	 */
	public void enableGoogleAnalytics(boolean enable){
		if(enable){
			mGaInstance.setAppOptOut(false);
			mGaInstance.setLocalDispatchPeriod(4 * 60 * 60);
			mTracker.enableExceptionReporting(true);
			mTracker.enableAdvertisingIdCollection(true);
			mTracker.enableAutoActivityTracking(true);
		}
		else{
			mGaInstance.setAppOptOut(true);
		}
	}
}
