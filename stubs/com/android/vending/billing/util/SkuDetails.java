/*
 * Billing stand-in: a product's store listing in the stand-in store's catalogue (see IabHelper).
 */
package com.android.vending.billing.util;

public class SkuDetails {

	private final String mSku;
	private final String mType;
	private final String mPrice;
	private final String mPriceCurrencyCode;
	private final String mTitle;
	private final String mDescription;

	/**
	 * Takes plain fields, whereas the real class parses them from store JSON.
	 */
	public SkuDetails(String sku, String type, String price, String priceCurrencyCode, String title, String description) {
		mSku = sku;
		mType = type;
		mPrice = price;
		mPriceCurrencyCode = priceCurrencyCode;
		mTitle = title;
		mDescription = description;
	}

	public String getSku() {
		return mSku;
	}

	public String getType() {
		return mType;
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
