/*
 * Billing stand-in for the Amazon in-app purchasing SDK: a purchase receipt. toString() is the
 * JSON of its fields.
 */
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Receipt {

	private final String mReceiptId;
	private final String mSku;
	private final ProductType mProductType;
	private final boolean mCanceled;

	public Receipt(String receiptId, String sku, ProductType productType, boolean canceled) {
		mReceiptId = receiptId;
		mSku = sku;
		mProductType = productType;
		mCanceled = canceled;
	}

	public String getReceiptId() {
		return mReceiptId;
	}

	public boolean isCanceled() {
		return mCanceled;
	}

	@Override
	public String toString() {
		try {
			return new JSONObject().put("receiptId", mReceiptId).put("sku", mSku)
					.put("itemType", mProductType).put("isCanceled", mCanceled).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
