/*
 * Drives the in-game purchase flow through the payment SDK's pay screen. The game asks for the pay
 * activity, the test plays that activity's result back into UnisonActivity, and the recorded
 * native callback is checked. The second test feeds results straight to onActivityResult to show
 * which of them reach the game.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;

import jp.co.pelvimex.lib.FWPurchaseMyCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import tw.com.mycard.paymentsdk.PayActivity;
import tw.com.mycard.paymentsdk.baseLib.Config;

@RunWith(RobolectricTestRunner.class)
public class MyCardTest {

	@Test
	public void thePayScreenOpensAndItsResultReachesTheGame() {
		UnisonActivity activity = TestApp.start();
		FWPurchaseMyCard.staticStartPayActivity("AUTH-1");
		TestApp.idle();
		ShadowActivity.IntentForResult pay = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(9999, pay.requestCode);
		assertEquals(PayActivity.class.getName(), pay.intent.getComponent().getClassName());
		assertEquals("AUTH-1", pay.intent.getStringExtra("authCode"));

		// Built from the same intent under Robolectric, the pay screen finishes at once with
		// RESULT_CANCELED, so the result below has to be delivered by hand.
		PayActivity screen = Robolectric.buildActivity(PayActivity.class, pay.intent).setup().get();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

		String paid = "{\"returnCode\":1,\"payResult\":3}";
		shadowOf(activity).receiveResult(pay.intent, Activity.RESULT_OK, new Intent().putExtra(Config.PaySDK_Result, paid));
		TestApp.idle();
		// RESULT_OK is -1, so the game receives the request code, -1 and the SDK's JSON text
		// unchanged.
		assertEquals(Arrays.asList("onPurchaseCallback 9999 -1 " + paid), NativeShadows.calls);
	}

	@Test
	public void cancelledOtherCodesAndBadJson() {
		UnisonActivity activity = TestApp.start();
		activity.onActivityResult(9999, Activity.RESULT_CANCELED, null);
		activity.onActivityResult(1234, Activity.RESULT_OK, new Intent());
		activity.onActivityResult(9999, Activity.RESULT_OK, new Intent().putExtra(Config.PaySDK_Result, "not json"));
		TestApp.idle();
		// Only the cancel on 9999 reaches the game, as result 0 with an empty message. The other
		// two calls produce no callback, and a single toast is shown.
		assertEquals(Arrays.asList("onPurchaseCallback 9999 0 "), NativeShadows.calls);
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
