/*
 * Stand-in for the NIFTY Cloud mobile backend push SDK (com.nifty.cloud.mb.core), which is not
 * served here. It reaches no server: initialize keeps the context and keys for the installation.
 */
package com.nifty.cloud.mb.core;

import android.content.Context;
import android.util.Log;

public class NCMB {

	static Context sContext = null;

	public static void initialize(Context context, String applicationKey, String clientKey) {
		sContext = context.getApplicationContext();
		Log.d("NCMB", "initialize " + applicationKey + " " + clientKey);
	}
}
