/*
 * Checks FWPurchaseGooglePlay against IabHelper, whose static sCatalogue supplies SKU details, by
 * completing the purchase flow through handleActivityResult and reading the native calls in
 * NativeShadows.calls. Callbacks read "onPuchaseCallback <code> <data>"; the tests show 102 for
 * setup status, 101 for product info, 100 for a purchase and 103 for a commit, with error codes
 * sent alongside a message. Each purchase is checked for its developer payload, an unlisted SKU
 * and a lost ownership after restart.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.SkuDetails;

import java.util.Arrays;

import jp.co.pelvimex.lib.FWPurchaseGooglePlay;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Runs the library as its caller does: the caller hands in the GL-thread interface and results. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest {

	UnisonActivity activity;
	FWPurchaseGooglePlay play;

	@Before
	public void startBilling() {
		activity = TestApp.start();
		// The catalogue is static, so it is cleared to keep one test's SKU details out of the
		// next.
		IabHelper.sCatalogue.clear();
		play = new FWPurchaseGooglePlay(activity, activity::runOnGLThread);
		play.start(8286, new String[] { "gem_100", "gem_500" });
	}

	/** Only a test builds a paid store result. */
	Intent storeResult(String sku, String payload) throws Exception {
		// The orderId "GPA.<sku>" is what tests later pass as the transaction to commit.
		String json = new JSONObject().put("orderId", "GPA." + sku).put("productId", sku)
				.put("developerPayload", payload).put("purchaseToken", "token").toString();
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "sig");
	}

	/**
	 * Asks twice and expects exactly one purchase flow, so a second request while a flow is open
	 * starts nothing; a false samePayload answers with the payload "other" instead of the one
	 * sent. The last call is removed so later index checks ignore it.
	 */
	String buy(String sku, boolean samePayload) throws Exception {
		FWPurchaseGooglePlay.staticPurchaseProduct(sku);
		FWPurchaseGooglePlay.staticPurchaseProduct(sku);
		TestApp.idle();
		ShadowActivity.IntentForResult flow = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(IabHelper.ACTION_PURCHASE, flow.intent.getAction());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		String payload = flow.intent.getStringExtra("developerPayload");
		play.handleActivityResult(flow.requestCode, Activity.RESULT_OK, storeResult(sku, samePayload ? payload : "other"));
		TestApp.idle();
		return NativeShadows.calls.remove(NativeShadows.calls.size() - 1);
	}

	/**
	 * The receipt is itself JSON inside the JSON, hence the escaped quotes; the prefix stops
	 * before the payload because its value is generated.
	 */
	static String purchased(String sku) {
		return "onPuchaseCallback 100 {\"receipt\":\"{\\\"orderId\\\":\\\"GPA." + sku + "\\\",\\\"productId\\\":\\\"" + sku
				+ "\\\",\\\"developerPayload\\\":";
	}

	@Test
	public void purchaseThroughCommit() throws Exception {
		FWPurchaseGooglePlay.staticInit();
		// The first init reports SUCCESS and the second INITED.
		FWPurchaseGooglePlay.staticInit();
		IabHelper.sCatalogue.put("gem_100", new SkuDetails("gem_100", "inapp", "$0.99", "USD", "100 Gems", "A pouch"));
		IabHelper.sCatalogue.put("gem_500", new SkuDetails("gem_500", "inapp", "$3.99", "USD", "500 Gems", "A chest"));
		// "ticket" is not in the catalogue and is left out; found SKUs are keyed "0", "1" in
		// request order.
		FWPurchaseGooglePlay.staticRequestProductsInfo(new String[] { "gem_500", "ticket", "gem_100" });
		TestApp.idle();
		assertEquals(Arrays.asList("onPuchaseCallback 102 SUCCESS", "onPuchaseCallback 102 INITED", "onPuchaseCallback 101 "
				+ "{\"0\":{\"sku\":\"gem_500\",\"title\":\"500 Gems\",\"price\":\"$3.99\",\"currency\":\"USD\"},"
				+ "\"1\":{\"sku\":\"gem_100\",\"title\":\"100 Gems\",\"price\":\"$0.99\",\"currency\":\"USD\"}}"), NativeShadows.calls);

		String bought = buy("gem_100", true);
		assertEquals(bought, purchased("gem_100"), bought.substring(0, purchased("gem_100").length()));
		assertTrue(bought, bought.endsWith("\"transaction\":\"GPA.gem_100\",\"signature\":\"sig\",\"product_id\":\"gem_100\"}"));

		FWPurchaseGooglePlay.staticCommitTransaction("GPA.gem_100");
		TestApp.idle();
		// Index 3 follows the two init calls and the product info; the purchase call was already
		// removed by buy.
		assertEquals("onPuchaseCallback 103 ", NativeShadows.calls.get(3));
	}

	@Test
	public void foreignPayloadUnknownSkuAndAlreadyOwned() throws Exception {
		FWPurchaseGooglePlay.staticInit();
		// A result carrying a foreign payload is answered with code 0 and a "Success" message, not
		// a purchase callback.
		assertEquals("onPuchaseCallback 0 {\"message\":\"Success\"}", buy("gem_100", false));
		FWPurchaseGooglePlay.staticPurchaseProduct("gem_100");
		TestApp.idle();
		// Asking for gem_100 again is answered with the purchased callback for it.
		assertEquals(purchased("gem_100"), NativeShadows.calls.get(1).substring(0, purchased("gem_100").length()));
		// An SKU missing from the catalogue ends with code -10002 and "item not found".
		assertEquals("onPuchaseCallback -10002 {\"message\":\"item not found\"}", buy("ticket", true));
	}

	@Test
	public void failedQueryAndFailedConsumeSendTheError() throws Exception {
		FWPurchaseGooglePlay.staticRestoreTransactions();
		TestApp.idle();
		// Restore before init reports code 3 with "Billing is not set up.".
		assertEquals("onPuchaseCallback 3 {\"message\":\"Billing is not set up.\"}", NativeShadows.calls.get(0));

		FWPurchaseGooglePlay.staticInit();
		TestApp.idle();
		buy("gem_500", true);
		play.release();
		play.start(8286, new String[] { "gem_100", "gem_500" });
		FWPurchaseGooglePlay.staticInit();
		FWPurchaseGooglePlay.staticCommitTransaction("GPA.gem_500");
		TestApp.idle();
		// After release and a fresh start the purchase is no longer owned, so the commit reports
		// code 8; index 3 follows the setup error and the two init calls.
		assertEquals("onPuchaseCallback 8 {\"message\":\"Item not owned: gem_500\"}", NativeShadows.calls.get(3));
	}
}
