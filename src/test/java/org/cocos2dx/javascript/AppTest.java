/*
 * Runs UnisonActivity through its lifecycle with Robolectric and checks its view stack, back-key
 * handling and the fields it clears on destroy. A second test sends view intents both at launch
 * and to the running activity, checking the link saved in PermanentStorage under its scheme and
 * the onBrowserCallback calls recorded in NativeShadows.calls.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import en.co.atm.unison_mycard.R;

import java.util.Arrays;

import jp.co.pelvimex.lib.PermanentStorage;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void startsThroughItsLifecycleWithItsViews() {
		ActivityController<UnisonActivity> app = TestApp.start(new Intent(Intent.ACTION_MAIN));
		UnisonActivity activity = app.get();

		// The content view's first child is a frame stacking background image, GL surface, web
		// view and movie view in that order.
		FrameLayout frame = (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(R.raw.common_bg_back, shadowOf(((ImageView) frame.getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertTrue(frame.getChildAt(1) instanceof Cocos2dxGLSurfaceView);
		assertSame(activity._webView, frame.getChildAt(2));
		assertSame(activity._movie, frame.getChildAt(3));
		assertEquals(View.GONE, activity._webView.getVisibility());
		assertEquals(View.GONE, activity._movie.getVisibility());
		assertTrue(ShadowLog.getLogsForTag("PlayServices").get(0).msg.contains("not supported"));
		// The back key is consumed rather than passed to the platform.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));

		// Destroy drops the web view and storage references, checked as null below.
		app.pause().stop().destroy();
		assertEquals(null, activity._webView);
		assertEquals(null, activity._permanentStorage);
	}

	@Test
	public void storesDeepLinksAndReportsThoseThatArriveWhileRunning() {
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityController<UnisonActivity> app = TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.parse("unison://open?id=1")));
		// The launch link is stored under its scheme, "unison", as key.
		assertEquals("unison://open?id=1", PermanentStorage.staticGetBinaryStringForKey("unison"));

		app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("unison://gift?id=2")));
		TestApp.idle();
		// A link arriving while running replaces the stored one.
		assertEquals("unison://gift?id=2", PermanentStorage.staticGetBinaryStringForKey("unison"));

		app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:someone")));
		TestApp.idle();
		// The mailto link is not stored under its scheme, yet it is still reported below.
		assertEquals("", PermanentStorage.staticGetBinaryStringForKey("mailto"));
		// Only links from newIntent are reported; the launch link is stored but gives no callback.
		assertEquals(Arrays.asList("onBrowserCallback unison://gift?id=2", "onBrowserCallback mailto:someone"), NativeShadows.calls);
	}
}
