/*
 * Stand-in for the NIFTY Cloud mobile backend push SDK's listener service. No push server reaches
 * this host: the backend's delivery is onMessageReceived, which posts the notification that
 * notificationSettings builds from the push data (title, message).
 */
package com.nifty.cloud.mb.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class NCMBGcmListenerService extends Service {

	public void onMessageReceived(String from, Bundle data) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.notify(data.getString(NCMBPush.PUSH_ID, "").hashCode(), notificationSettings(data).build());
	}

	public NotificationCompat.Builder notificationSettings(Bundle data) {
		return new NotificationCompat.Builder(this)
				.setContentTitle(data.getString("title", getApplicationInfo().loadLabel(getPackageManager()).toString()))
				.setContentText(data.getString("message"))
				.setDefaults(Notification.DEFAULT_ALL)
				.setAutoCancel(true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
