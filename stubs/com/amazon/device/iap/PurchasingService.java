/*
 * Billing stand-in for the Amazon in-app purchasing SDK, answering unpaid. There is no Appstore
 * here: each request's response goes to the registered listener on the main thread, with a new
 * request id. The user is this device (its Android id) in the marketplace of its locale; the store
 * has no catalogue, so every SKU is unavailable, a purchase is never paid and there are no
 * purchase updates. Fulfilment notices are recorded in the log.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class PurchasingService {

	private static final String TAG = "PurchasingService";

	private static Context sContext;
	private static PurchasingListener sListener;
	private static final Handler sMainThread = new Handler(Looper.getMainLooper());

	public static void registerListener(Context context, PurchasingListener listener) {
		sContext = context;
		sListener = listener;
	}

	private static UserData user() {
		String userId = Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		return new UserData(userId, Locale.getDefault().getCountry());
	}

	public static RequestId getUserData() {
		final UserDataResponse response = new UserDataResponse(new RequestId(), UserDataResponse.RequestStatus.SUCCESSFUL, user());
		sMainThread.post(new Runnable() {
			public void run() {
				sListener.onUserDataResponse(response);
			}
		});
		return response.getRequestId();
	}

	public static RequestId getProductData(Set<String> skus) {
		Log.d(TAG, "getProductData " + skus);
		final ProductDataResponse response = new ProductDataResponse(new RequestId(),
				ProductDataResponse.RequestStatus.SUCCESSFUL, new HashMap<String, Product>(), skus);
		sMainThread.post(new Runnable() {
			public void run() {
				sListener.onProductDataResponse(response);
			}
		});
		return response.getRequestId();
	}

	public static RequestId purchase(String sku) {
		Log.d(TAG, "purchase " + sku + ": not in the catalogue");
		final PurchaseResponse response = new PurchaseResponse(new RequestId(), user(),
				PurchaseResponse.RequestStatus.INVALID_SKU, null);
		sMainThread.post(new Runnable() {
			public void run() {
				sListener.onPurchaseResponse(response);
			}
		});
		return response.getRequestId();
	}

	public static RequestId getPurchaseUpdates(boolean reset) {
		Log.d(TAG, "getPurchaseUpdates reset=" + reset);
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(new RequestId(), user(),
				PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<Receipt>(), false);
		sMainThread.post(new Runnable() {
			public void run() {
				sListener.onPurchaseUpdatesResponse(response);
			}
		});
		return response.getRequestId();
	}

	public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
		Log.d(TAG, "notifyFulfillment " + receiptId + " " + result);
	}
}
