/*
 * Robolectric shadows that replace the static callback methods on the library classes, so each
 * callback the Java side fires is captured as text instead of reaching the engine. Every shadow
 * method funnels into record, which appends to the one static calls list the tests assert against.
 * TestApp.start empties that list, so it holds only what happened since the activity was built.
 */
package org.cocos2dx.javascript;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import jp.co.pelvimex.amazon.FWPurchaseAmazon;
import jp.co.pelvimex.lib.FWMisc;
import jp.co.pelvimex.lib.FWMovie;
import jp.co.pelvimex.lib.FWPurchaseGooglePlay;
import jp.co.pelvimex.lib.FWPurchaseMyCard;
import jp.co.pelvimex.lib.LocationService;
import jp.co.pelvimex.lib.PermanentStorage;
import jp.co.pelvimex.webview.FwWebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The game's side of the native callbacks: each call is recorded as "name args", with "!main"
 * appended when it does not arrive on the GL thread (the main looper in the engine stand-in).
 */
public class NativeShadows {

	/**
	 * Shared by every shadow and every test in the JVM. Entries stay in call order and are emptied
	 * only by TestApp.start.
	 */
	public static final List<String> calls = new ArrayList<String>();

	static void record(String call) {
		// Looper.myLooper() is null on a thread without a looper, so such a thread also gets the "
		// !main" suffix. For example, a purchase callback fired from a worker thread is stored as
		// "onPurchaseCallback 9999 -1 {...} !main".
		calls.add(Looper.myLooper() == Looper.getMainLooper() ? call : call + " !main");
	}

	@Implements(FWMisc.class)
	public static class Misc {
		@Implementation protected static void onBrowserCallback(String deepLink) { record("onBrowserCallback " + deepLink); }
		@Implementation protected static void onIDFACallback(String idfa, boolean limit) { record("onIDFACallback " + idfa + " " + limit); }
		@Implementation protected static void onRequestTextCallback(String text) { record("onRequestTextCallback " + text); }
	}

	@Implements(FwWebViewClient.class)
	public static class WebViewClient {
		@Implementation protected static void responseCustomUrl(String url) { record("responseCustomUrl " + url); }
	}

	@Implements(FWMovie.class)
	public static class Movie extends org.robolectric.shadows.ShadowLinearLayout {
		@Implementation protected static void onFinishCallback() { record("onFinishCallback"); }
		@Implementation protected static void onTouchCallback() { record("onTouchCallback"); }
	}

	@Implements(LocationService.class)
	public static class Location {
		@Implementation protected static void onUpdateLocationCallback(double lat, double lng) { record("onUpdateLocationCallback " + lat + " " + lng); }
		@Implementation protected static void onStartServiceCallback(int status) { record("onStartServiceCallback " + status); }
	}

	@Implements(PermanentStorage.class)
	public static class Storage {
		@Implementation protected static void onRequestAvailableCallback(boolean ok) { record("onRequestAvailableCallback " + ok); }
		@Implementation protected static void onSettingCallback(boolean ok) { record("onSettingCallback " + ok); }
	}

	@Implements(FWPurchaseMyCard.class)
	public static class MyCard {
		/**
		 * Arguments are joined with single spaces, so an empty message leaves a trailing space, as
		 * in "onPurchaseCallback 9999 0 ", and a null message is written as "null".
		 */
		@Implementation protected static void onPurchaseCallback(int req, int res, String msg) { record("onPurchaseCallback " + req + " " + res + " " + msg); }
	}

	@Implements(FWPurchaseGooglePlay.class)
	public static class GooglePlay {
		@Implementation protected static void onPuchaseCallback(int code, String json) { record("onPuchaseCallback " + code + " " + json); }
	}

	@Implements(FWPurchaseAmazon.class)
	public static class Amazon {
		@Implementation protected static void onPuchaseCallback(int req, int res, String json) { record("onPuchaseCallback " + req + " " + res + " " + json); }
	}
}
