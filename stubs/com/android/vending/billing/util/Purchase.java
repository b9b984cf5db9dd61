/*
 * Billing stand-in: a purchase read from the store's purchase JSON (see IabHelper).
 */
package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mDeveloperPayload;

	/**
	 * Reads only productId and payload, whereas the real class also reads token, state and time.
	 */
	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		mSku = json.getString("productId");
		mDeveloperPayload = json.optString("developerPayload");
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
