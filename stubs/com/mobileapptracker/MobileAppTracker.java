/*
 * Stand-in for the MobileAppTracker (MAT) SDK (not served here). It reaches no server: each call
 * is handed to the log with what it was given.
 */
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class MobileAppTracker {

	private static final String TAG = "MobileAppTracker";

	private static MobileAppTracker sInstance = null;

	/**
	 * Returns nothing, whereas the real init returns the tracker it creates.
	 */
	public static void init(Context context, String advertiserId, String conversionKey) {
		Log.d(TAG, "init " + context.getPackageName() + " " + advertiserId + " " + conversionKey);
		sInstance = new MobileAppTracker();
	}

	public static MobileAppTracker getInstance() {
		return sInstance;
	}

	public void setGoogleAdvertisingId(String adId, boolean isLATEnabled) {
		Log.d(TAG, "setGoogleAdvertisingId " + adId + " " + isLATEnabled);
	}

	public void setAndroidId(String androidId) {
		Log.d(TAG, "setAndroidId " + androidId);
	}

	public void setReferralSources(Activity activity) {
		Log.d(TAG, "setReferralSources " + activity.getCallingPackage() + " " + activity.getIntent().getDataString());
	}

	public void measureSession() {
		Log.d(TAG, "measureSession");
	}

	public void measureAction(String eventName) {
		Log.d(TAG, "measureAction " + eventName);
	}

	public void measureAction(String eventName, double revenue, String currency) {
		Log.d(TAG, "measureAction " + eventName + " " + revenue + " " + currency);
	}

	public void measureAction(String eventName, double revenue, String currency, String refId) {
		Log.d(TAG, "measureAction " + eventName + " " + revenue + " " + currency + " " + refId);
	}
}
