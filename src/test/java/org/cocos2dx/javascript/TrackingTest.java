/*
 * Checks analytics and ad-tracking calls by reading back what each tracker wrote to the Android
 * log. log(tag) is also used by the other tests to read messages by tag, in the order they were
 * written.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import java.util.List;
import java.util.stream.Collectors;

import jp.co.pelvimex.lib.Firebase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	public static List<String> log(String tag) {
		// Returns only the message text, in the order the messages were logged during the test.
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
	}

	@Test
	public void analyticsReachFirebase() {
		TestApp.start();
		Firebase.staticLogEventWithName("level_up", "{\"level\":\"3\",\"mode\":\"hard\"}");
		Firebase.staticSetUserId("user-1");
		Firebase.staticSetUserProperty("rank", "gold");
		Firebase.staticSetCurrentScreen("shop", "ShopScreen");
		TestApp.idle();
		List<String> log = log("FirebaseAnalytics");
		// The four calls log in call order, so they are the last four entries.
		String event = log.get(log.size() - 4);
		assertTrue(event, event.startsWith("logEvent level_up Bundle[{"));
		// Bundle's text lists keys in no guaranteed order, so each pair is checked separately.
		assertTrue(event, event.contains("level=3") && event.contains("mode=hard"));
		assertEquals("setUserId user-1", log.get(log.size() - 3));
		assertEquals("setUserProperty rank=gold", log.get(log.size() - 2));
		assertEquals("setCurrentScreen UnisonActivity shop ShopScreen", log.get(log.size() - 1));
	}

	@Test
	public void paramsThatAreNotJsonAreLeftOut() {
		TestApp.start();
		Firebase.staticLogEventWithName("level_up", "level=3");
		TestApp.idle();
		List<String> log = log("FirebaseAnalytics");
		// A params string that does not parse as JSON is dropped, and the event is sent with a
		// null bundle.
		assertEquals("logEvent level_up null", log.get(log.size() - 1));
	}

	@Test
	public void adTrackingMeasuresSessionsAndActions() throws Exception {
		// The Android id is set before start so that both setAndroidId entries can show it.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		ActivityController<UnisonActivity> app = TestApp.start(new android.content.Intent(android.content.Intent.ACTION_MAIN));
		// Pausing and resuming counts a second session, which is why measureSession and
		// setReferralSources each appear twice.
		app.pause().resume();
		MatHelper.staticMeasureAction1("tutorial");
		MatHelper.staticMeasureAction2("purchase", 1.99, "USD");
		MatHelper.staticMeasureAction3("purchase", 4.99, "TWD", "order-7");
		TestApp.idle();
		// the second Android id comes from the background advertising-id lookup
		for (int i = 0; i < 500 && log("MobileAppTracker").stream().filter(m -> m.startsWith("setAndroidId")).count() < 2; i++) {
			Thread.sleep(20);
		}
		List<String> log = log("MobileAppTracker");
		assertTrue(log.contains("init en.co.atm.unison_mycard YOUR_MAT_ADVERTISER_ID YOUR_MAT_CONVERSION_KEY"));
		assertEquals(2, log.stream().filter(m -> m.equals("setAndroidId a1b2c3")).count());
		assertEquals(2, log.stream().filter(m -> m.startsWith("setReferralSources")).count());
		assertEquals(2, log.stream().filter(m -> m.equals("measureSession")).count());
		assertTrue(log.contains("measureAction tutorial"));
		assertTrue(log.contains("measureAction purchase 1.99 USD"));
		assertTrue(log.contains("measureAction purchase 4.99 TWD order-7"));
	}
}
