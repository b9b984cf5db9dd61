/*
 * Stand-in for the SDKBox plugin runtime. SDKBox itself is not here: each call is handed to the
 * log with what it was given.
 */
package com.sdkbox.plugin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SDKBox {

	private static final String TAG = "SDKBox";

	public static void init(Context context) {
		Log.d(TAG, "init " + context.getPackageName());
	}

	public static void onStart() {
		Log.d(TAG, "onStart");
	}

	public static void onStop() {
		Log.d(TAG, "onStop");
	}

	public static void onResume() {
		Log.d(TAG, "onResume");
	}

	public static void onPause() {
		Log.d(TAG, "onPause");
	}

	public static boolean onBackPressed() {
		Log.d(TAG, "onBackPressed");
		return false;
	}

	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode + " " + data);
		return false;
	}
}
