/*
 * Billing stand-in for the in-app billing helper (com.android.vending.billing.util). It answers
 * unpaid: setup succeeds, the store lists the in-app products of its catalogue (empty unless test
 * code fills it) that a query asks for, and a purchase flow brings a purchase only
 * when the store's activity result carries one (RESPONSE_CODE, INAPP_PURCHASE_DATA,
 * INAPP_DATA_SIGNATURE). It owns the purchases it was given until they are consumed.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/** Google Play's billing response codes used here. */
	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ERROR = 6;
	static final int RESULT_ITEM_ALREADY_OWNED = 7;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	public static final String ITEM_TYPE_INAPP = "inapp";

	/** The store's product listings by SKU: empty unless test code lists products. */
	public static final Map<String, SkuDetails> sCatalogue = new HashMap<String, SkuDetails>();

	public boolean mAsyncInProgress = false;

	private final Context mContext;
	private boolean mSetupDone = false;
	private final Map<String, Purchase> mOwned = new HashMap<String, Purchase>();

	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		mContext = context;
	}

	/**
	 * Succeeds at once and synchronously, whereas the real helper binds to the Play billing
	 * service and reports later.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		mSetupDone = true;
		listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
	}

	public void dispose() {
		mSetupDone = false;
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, new ArrayList<String>(), listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		// An unset-up helper answers BILLING_UNAVAILABLE here, whereas the real helper throws
		// IllegalStateException.
		if (!mSetupDone) {
			listener.onQueryInventoryFinished(new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing is not set up."), null);
			return;
		}
		List<SkuDetails> details = new ArrayList<SkuDetails>();
		if (querySkuDetails) {
			for (String sku : moreSkus) {
				SkuDetails listed = sCatalogue.get(sku);
				if (listed != null && ITEM_TYPE_INAPP.equals(listed.getType())) {
					details.add(listed);
				}
			}
		}
		listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."), new Inventory(mOwned, details));
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		if (mOwned.remove(purchase.getSku()) == null) {
			listener.onConsumeFinished(purchase, new IabResult(RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
			return;
		}
		listener.onConsumeFinished(purchase, new IabResult(RESULT_OK, "Successful consume of sku " + purchase.getSku()));
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		if (mOwned.containsKey(sku)) {
			listener.onIabPurchaseFinished(new IabResult(RESULT_ITEM_ALREADY_OWNED, "Item already owned: " + sku), null);
			return;
		}
		mAsyncInProgress = true;
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		// Starts a plain activity for result, whereas the real flow launches the store's buy
		// intent sender.
		Intent intent = new Intent(ACTION_PURCHASE);
		intent.putExtra("sku", sku);
		intent.putExtra("developerPayload", extraData);
		activity.startActivityForResult(intent, requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		mAsyncInProgress = false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		// Null data counts as a user cancel here, whereas the real helper reports a bad response.
		int response = data == null ? RESULT_USER_CANCELED : data.getIntExtra("RESPONSE_CODE", RESULT_OK);
		if (resultCode != Activity.RESULT_OK || response != RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response == RESULT_OK ? RESULT_USER_CANCELED : response, "Purchase not completed."), null);
			return true;
		}
		try {
			// The signature is stored but never checked against the constructor's key, which the
			// real helper verifies.
			Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			mOwned.put(purchase.getSku(), purchase);
			listener.onIabPurchaseFinished(new IabResult(RESULT_OK, "Success"), purchase);
		} catch (JSONException | NullPointerException e) {
			listener.onIabPurchaseFinished(new IabResult(RESULT_ERROR, "Bad purchase data."), null);
		}
		return true;
	}
}
