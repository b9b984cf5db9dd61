/*
 * Checks FWPurchaseAmazon by answering its PurchasingService listener by hand and reading the
 * native calls it makes, kept in NativeShadows.calls. Each callback reads "onPuchaseCallback
 * <request> <status> <data>"; the tests show request 10 for user data, 20 for product data, 30 for
 * restore and 40 for purchase, and status 1 for SUCCESSFUL, 2 for FAILED, 3 for NOT_SUPPORTED and
 * 5 for ALREADY_PURCHASED. The fixture starts the app and the library, then takes the listener so
 * each test can play the store. Fulfilment and product requests are checked through the
 * PurchasingService log lines.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

import jp.co.pelvimex.amazon.FWPurchaseAmazon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Runs the library as its caller does; only a test hands the listener a paid or failed response. */
@RunWith(RobolectricTestRunner.class)
public class AmazonTest {

	UnisonActivity activity;
	FWPurchaseAmazon amazon;
	PurchasingListener listener;
	/**
	 * The buyer handed back in every purchase and restore response.
	 */
	final UserData user = new UserData("u1", "US");

	@Before
	public void startPurchasing() {
		activity = TestApp.start();
		// The first user-data callback carries this Android ID as its userId, so it is fixed
		// before the library is built.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		amazon = new FWPurchaseAmazon(activity, activity::runOnGLThread);
		// The listener held in PurchasingService's static sListener field; tests call it directly
		// to answer as the store.
		listener = ReflectionHelpers.getStaticField(PurchasingService.class, "sListener");
		// Runs queued work so the startup user-data callback is recorded before any test reads
		// calls.
		TestApp.idle();
	}

	/**
	 * Idles first because callbacks reach NativeShadows.calls only after queued GL-thread work has
	 * run.
	 */
	String last() {
		TestApp.idle();
		return NativeShadows.calls.get(NativeShadows.calls.size() - 1);
	}

	/**
	 * Counts PurchasingService log lines exactly equal to message, so a repeated request shows as
	 * a count above 1.
	 */
	long logged(String message) {
		return TrackingTest.log("PurchasingService").stream().filter(m -> m.equals(message)).count();
	}

	@Test
	public void purchaseThroughCommit() {
		// Startup already reported user data: request 10, status 1, the fixed Android ID and the
		// default locale's country as marketplace.
		assertEquals("onPuchaseCallback 10 1 {\"userId\":\"a1b2c3\",\"Marketplace\":\"" + Locale.getDefault().getCountry() + "\"}", last());

		// "gem" is asked twice but only one getProductData [gem] is logged, so duplicate SKUs are
		// dropped before the store call.
		FWPurchaseAmazon.staticRequestProductsInfo(new String[] { "gem", "gem" });
		assertEquals("onPuchaseCallback 20 1 []", last());
		assertEquals(1, logged("getProductData [gem]"));
		FWPurchaseAmazon.staticPurchaseProduct("gem");
		// A purchase request is reported at once as request 40 with status 4 and empty data,
		// before the store answers.
		assertEquals("onPuchaseCallback 40 4 []", last());

		listener.onPurchaseResponse(new PurchaseResponse(new RequestId(), user, PurchaseResponse.RequestStatus.SUCCESSFUL,
				new Receipt("r1", "gem", ProductType.CONSUMABLE, false)));
		String paid = last();
		// Only a prefix is compared because the receipt JSON ends with a generated requestId.
		assertTrue(paid, paid.startsWith("onPuchaseCallback 40 1 {\"receiptId\":\"r1\",\"sku\":\"gem\",\"itemType\":\"CONSUMABLE\",\"isCanceled\":false,\"userId\":\"u1\",\"requestId\":\""));
		FWPurchaseAmazon.staticCommitTransaction("r1");
		TestApp.idle();
		assertEquals(1, logged("notifyFulfillment r1 FULFILLED"));
	}

	@Test
	public void statusBranches() {
		listener.onUserDataResponse(new UserDataResponse(new RequestId(), UserDataResponse.RequestStatus.FAILED, null));
		assertEquals("onPuchaseCallback 10 2 []", last());
		listener.onUserDataResponse(new UserDataResponse(new RequestId(), UserDataResponse.RequestStatus.NOT_SUPPORTED, null));
		assertEquals("onPuchaseCallback 10 3 []", last());
		// Resume asks for user data again, which the store answers with success.
		amazon.resume();
		assertTrue(last().startsWith("onPuchaseCallback 10 1 {"));

		Product gem = new Product("gem", ProductType.CONSUMABLE, "Gems", "100 gems", "$0.99");
		// The SKU in the unavailable set ("gone") does not appear in the reported list; only
		// available products are serialised.
		listener.onProductDataResponse(new ProductDataResponse(new RequestId(), ProductDataResponse.RequestStatus.SUCCESSFUL,
				Collections.singletonMap("gem", gem), new HashSet<String>(Arrays.asList("gone"))));
		assertEquals("onPuchaseCallback 20 1 [{\"title\":\"Gems\",\"sku\":\"gem\",\"productType\":\"CONSUMABLE\",\"price\":\"$0.99\",\"description\":\"100 gems\",\"marketplace\":\""
				+ Locale.getDefault().getCountry() + "\"}]", last());
		listener.onProductDataResponse(new ProductDataResponse(new RequestId(), ProductDataResponse.RequestStatus.FAILED, null, null));
		assertEquals("onPuchaseCallback 20 2 []", last());
		listener.onProductDataResponse(new ProductDataResponse(new RequestId(), ProductDataResponse.RequestStatus.NOT_SUPPORTED, null, null));
		assertEquals("onPuchaseCallback 20 3 []", last());

		// Each entry is "<store status> <expected status number>", split on the space.
		String[] expected = { "ALREADY_PURCHASED 5", "FAILED 2", "NOT_SUPPORTED 3" };
		for (String e : expected) {
			String[] status = e.split(" ");
			listener.onPurchaseResponse(new PurchaseResponse(new RequestId(), user, PurchaseResponse.RequestStatus.valueOf(status[0]), null));
			assertEquals("onPuchaseCallback 40 " + status[1] + " []", last());
		}
	}

	@Test
	public void restorePagesAndCommitsOnlyKeptLiveReceipts() {
		FWPurchaseAmazon.staticRestoreTransactions();
		TestApp.idle();
		int before = NativeShadows.calls.size();
		listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(new RequestId(), user, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
				Arrays.asList(new Receipt("r2", "gem", ProductType.CONSUMABLE, false), new Receipt("r3", "gem", ProductType.CONSUMABLE, true)), true));
		TestApp.idle();
		// The page yields two calls, the first being r2's receipt; canceled r3 is not reported.
		assertEquals(before + 2, NativeShadows.calls.size());
		assertTrue(NativeShadows.calls.get(before).startsWith("onPuchaseCallback 30 1 {\"receiptId\":\"r2\""));
		// A second getPurchaseUpdates reset=false log line shows that a page marked as having more
		// triggers the next request.
		assertEquals(2, logged("getPurchaseUpdates reset=false"));

		listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(new RequestId(), user, PurchaseUpdatesResponse.RequestStatus.FAILED, null, false));
		assertEquals("onPuchaseCallback 30 2 []", last());

		// Committing canceled r3 and an unknown id fulfils nothing; only the reported r2 is
		// fulfilled.
		FWPurchaseAmazon.staticCommitTransaction("r3");
		FWPurchaseAmazon.staticCommitTransaction("unknown");
		FWPurchaseAmazon.staticCommitTransaction("r2");
		TestApp.idle();
		assertEquals(0, logged("notifyFulfillment r3 FULFILLED"));
		assertEquals(1, logged("notifyFulfillment r2 FULFILLED"));
	}
}
