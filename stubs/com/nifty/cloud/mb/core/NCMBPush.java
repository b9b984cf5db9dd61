/*
 * Stand-in for the NIFTY Cloud mobile backend push SDK: push data keys and open tracking. It
 * reaches no server: an opened push is handed to the log.
 */
package com.nifty.cloud.mb.core;

import android.content.Intent;
import android.util.Log;

public class NCMBPush {

	public static final String PUSH_ID = "pushId";

	public static void trackAppOpened(Intent intent) {
		Log.d("NCMB", "trackAppOpened " + intent.getStringExtra(PUSH_ID));
	}
}
