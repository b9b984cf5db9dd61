/*
 * Stand-in for the NIFTY Cloud mobile backend push SDK: this device's push installation. It
 * reaches no server: the registration id is made on the device and kept in its preferences, and
 * saving the installation keeps it there too.
 */
package com.nifty.cloud.mb.core;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class NCMBInstallation {

	private static final String PREFS = "ncmb_installation";

	private String mDeviceToken = null;

	public static NCMBInstallation getCurrentInstallation() {
		return new NCMBInstallation();
	}

	private SharedPreferences prefs() {
		return NCMB.sContext.getSharedPreferences(PREFS, 0);
	}

	public void getRegistrationIdInBackground(String senderId, DoneCallback callback) {
		mDeviceToken = prefs().getString("deviceToken", senderId + ":" + UUID.randomUUID());
		callback.done(null);
	}

	public void saveInBackground(DoneCallback callback) {
		prefs().edit().putString("deviceToken", mDeviceToken).apply();
		Log.d("NCMB", "installation saved " + mDeviceToken);
		callback.done(null);
	}
}
