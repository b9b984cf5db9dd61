/*
 * Checks the in-game web panel, the UnisonWebView held by the activity, as the game drives it
 * through FwWebView's static calls. The tests cover loading and showing, the reload and close
 * buttons, the back key, and how link clicks are routed to the game, the mail app or the page.
 * Static calls are posted, so each one is followed by TestApp.idle before checking.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import en.co.atm.unison_mycard.R;

import java.util.Arrays;

import jp.co.pelvimex.webview.FwWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

	UnisonActivity activity;
	UnisonWebView panel;
	WebView webView;
	ImageButton close;
	ImageButton reload;

	@Before
	public void startApp() {
		activity = TestApp.start();
		panel = activity._webView;
		// The panel's layout is found by position: child 0 is the button row with close then
		// reload, and child 1 is the WebView. Reordering the children breaks these casts.
		LinearLayout buttons = (LinearLayout) panel.getChildAt(0);
		close = (ImageButton) buttons.getChildAt(0);
		reload = (ImageButton) buttons.getChildAt(1);
		webView = (WebView) panel.getChildAt(1);
	}

	@Test
	public void theGameDrivesThePanel() {
		ShadowWebView shadow = shadowOf(webView);
		FwWebView.staticLoadUrl("https://example.com/news");
		FwWebView.staticShow();
		TestApp.idle();
		assertEquals("https://example.com/news", shadow.getLastLoadedUrl());
		assertEquals(View.VISIBLE, panel.getVisibility());

		shadow.getWebViewClient().onPageFinished(webView, "https://example.com/news");
		// Finishing a page clears the WebView's history.
		assertTrue(shadow.wasClearHistoryCalled());

		reload.performClick();
		assertEquals(1, shadow.getReloadInvocations());
		FwWebView.staticClearCache(true);
		FwWebView.staticClearView();
		FwWebView.staticSetViewType(1);
		FwWebView.staticHide();
		TestApp.idle();
		assertTrue(shadow.didClearCacheIncludeDiskFiles());
		assertTrue(shadow.wasClearViewCalled());
		assertEquals(View.GONE, panel.getVisibility());

		FwWebView.staticShow();
		TestApp.idle();
		// The close button hides the panel directly, without a posted step.
		close.performClick();
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(R.drawable.info_btn_close, shadowOf(close.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.info_btn_reload, shadowOf(reload.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void backKeyTriesBackUrlThenHistoryThenHides() {
		ShadowWebView shadow = shadowOf(webView);
		// A null event is passed, so the back handling reads only the key code. The key is
		// consumed, and the panel is left hidden.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertEquals(View.GONE, panel.getVisibility());

		FwWebView.staticShow();
		FwWebView.staticSetBackUrl("https://example.com/top");
		TestApp.idle();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// A non-empty back URL is loaded first.
		assertEquals("https://example.com/top", shadow.getLastLoadedUrl());

		FwWebView.staticSetBackUrl("");
		TestApp.idle();
		shadow.setCanGoBack(true);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// With no back URL, available history is used and the panel stays visible.
		assertEquals(1, shadow.getGoBackInvocations());
		assertEquals(View.VISIBLE, panel.getVisibility());

		shadow.setCanGoBack(false);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// With neither a back URL nor history, the back key hides the panel.
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void linksGoToTheGameTheMailerOrTheWebView() {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Before any scheme list is set, a custom link is left to the WebView.
		assertFalse(client.shouldOverrideUrlLoading(webView, "game:open?x=1"));

		FwWebView.staticSetCustomUrlSchemaListToJs("app|game");
		TestApp.idle();
		assertTrue(client.shouldOverrideUrlLoading(webView, "game:open?x=1"));
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/game:x"));
		// Only a URL that starts with a listed scheme followed by a colon is taken. The scheme
		// text appearing later in a URL, or a longer scheme such as gamer, does not match.
		assertFalse(client.shouldOverrideUrlLoading(webView, "gamer:x"));
		TestApp.idle();
		// Only the one matched link reached the game, and it arrived on the main looper.
		assertEquals(Arrays.asList("responseCustomUrl game:open?x=1"), NativeShadows.calls);

		assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:support@example.com"));
		// mailto links are handed to the mail app with ACTION_SENDTO.
		Intent mail = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@example.com", mail.getDataString());
	}

	@Test
	public void twoCustomLinksBeforeTheGlThreadRunsReachTheGameInOrder() {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		FwWebView.staticSetCustomUrlSchemaListToJs("unison|gameapp");
		TestApp.idle();
		client.shouldOverrideUrlLoading(webView, "gameapp://reward?id=1");
		client.shouldOverrideUrlLoading(webView, "gameapp://reward?id=2");
		// Both links are queued before the looper runs, and they are delivered in the order they
		// were clicked.
		TestApp.idle();
		assertEquals(Arrays.asList("responseCustomUrl gameapp://reward?id=1",
				"responseCustomUrl gameapp://reward?id=2"), NativeShadows.calls);
	}
}
