/*
 * Stand-in for Firebase Analytics (not served here). It reaches no server: each call is handed to
 * the log with what it was given.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

	private static final String TAG = "FirebaseAnalytics";

	private FirebaseAnalytics() {
	}

	public static FirebaseAnalytics getInstance(Context context) {
		Log.d(TAG, "getInstance " + context.getPackageName());
		return new FirebaseAnalytics();
	}

	public void logEvent(String name, Bundle params) {
		Log.d(TAG, "logEvent " + name + " " + params);
	}

	public void setUserId(String id) {
		Log.d(TAG, "setUserId " + id);
	}

	public void setUserProperty(String name, String value) {
		Log.d(TAG, "setUserProperty " + name + "=" + value);
	}

	public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
		Log.d(TAG, "setCurrentScreen " + activity.getClass().getSimpleName() + " " + screenName + " " + screenClassOverride);
	}
}
