/*
 * Billing stand-in: a product's store listing (see IabHelper; the stand-in store lists none).
 */
package com.android.vending.billing.util;

public class SkuDetails {

	private final String mSku;
	private final String mTitle;
	private final String mPrice;
	private final String mPriceCurrencyCode;

	public SkuDetails(String sku, String title, String price, String priceCurrencyCode) {
		mSku = sku;
		mTitle = title;
		mPrice = price;
		mPriceCurrencyCode = priceCurrencyCode;
	}

	public String getSku() {
		return mSku;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getPriceCurrencyCode() {
		return mPriceCurrencyCode;
	}
}
