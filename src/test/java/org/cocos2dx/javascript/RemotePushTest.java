/*
 * Covers remote push handling. A message bundle delivered to RemoteNotificationService becomes a
 * notification whose tap opens the game with the message's data, and an optional meta-data entry
 * chooses the activity to open. RemoteNotification registers the device and reports an app open
 * only when the launch intent carries push data.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import en.co.atm.unison_mycard.R;

import java.util.Collections;
import java.util.List;

import jp.co.pelvimex.lib.RemoteNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemotePushTest {

	static Bundle push() {
		Bundle data = new Bundle();
		data.putString("pushId", "p1");
		data.putString("title", "News");
		data.putString("message", "A new event started");
		return data;
	}

	/**
	 * A fresh service is set up for each message. When startActivity is given, it is written into
	 * the package's meta-data before the message arrives, so the service reads it while building
	 * the tap intent.
	 */
	static Notification receive(String startActivity) {
		RemoteNotificationService service = Robolectric.setupService(RemoteNotificationService.class);
		if (startActivity != null) {
			shadowOf(service.getPackageManager()).getInternalMutablePackageInfo(service.getPackageName())
					.applicationInfo.metaData.putString("openPushStartTakeOverActivity", startActivity);
		}
		service.onMessageReceived("sender", push());
		List<Notification> posted = shadowOf((NotificationManager) service.getSystemService(NotificationManager.class)).getAllNotifications();
		return posted.get(posted.size() - 1);
	}

	@Test
	public void aPushOpensTheGameWithItsData() {
		Notification n = receive(null);
		assertEquals("News", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("A new event started", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.small_icon, n.getSmallIcon().getResId());
		assertNotNull(n.getLargeIcon());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(UnisonActivity.class.getName(), tap.getComponent().getClassName());
		// CLEAR_TOP makes the tap return to a running game activity by clearing whatever sits
		// above it.
		assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals("p1", tap.getStringExtra("pushId"));
	}

	@Test
	public void theStartActivityNameMayBeRelativeToThePackage() {
		// A leading dot is resolved against the package name, so ".R" becomes
		// en.co.atm.unison_mycard.R, a class that exists.
		Intent tap = shadowOf(receive(".R").contentIntent).getSavedIntent();
		assertEquals("en.co.atm.unison_mycard.R", tap.getComponent().getClassName());
		try {
			// ".UnisonActivity" resolves to en.co.atm.unison_mycard.UnisonActivity, which does not
			// exist because UnisonActivity lives in org.cocos2dx.javascript. The service therefore
			// throws IllegalArgumentException wrapping ClassNotFoundException.
			receive(".UnisonActivity");
			throw new AssertionError("a missing class is refused");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getCause() instanceof ClassNotFoundException);
		}
	}

	@Test
	public void registersThisDeviceAndReportsOnlyStartsFromAPush() {
		UnisonActivity activity = TestApp.start();
		// Starting the activity writes the "not supported" message as entry 0 of this tag.
		assertTrue(TrackingTest.log("PlayServices").get(0).contains("not supported"));

		RemoteNotification remote = new RemoteNotification(activity);
		remote.initialize(UnisonActivity.class);
		remote.initProd();
		assertEquals("installation saved", TrackingTest.log("RemoteNotification").get(0));

		// A plain launch intent has no pushId, so no open is reported. The intent carrying push()
		// extras below reports once, with its pushId.
		remote.trackAppOpened(new Intent(Intent.ACTION_MAIN));
		assertEquals(0, TrackingTest.log("NCMB").stream().filter(m -> m.startsWith("trackAppOpened")).count());
		remote.trackAppOpened(new Intent(activity, UnisonActivity.class).putExtras(push()));
		assertEquals(1, Collections.frequency(TrackingTest.log("NCMB"), "trackAppOpened p1"));
		remote.release();
	}
}
