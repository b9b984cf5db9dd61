/*
 * Billing stand-in: what the store answered to a query (see IabHelper): the details of the asked
 * products that its catalogue lists, and the purchases the helper owns.
 */
package com.android.vending.billing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> mPurchases;
	private final List<SkuDetails> mSkuDetails;

	Inventory(Map<String, Purchase> purchases, List<SkuDetails> skuDetails) {
		mPurchases = new HashMap<String, Purchase>(purchases);
		mSkuDetails = skuDetails;
	}

	public boolean hasPurchase(String sku) {
		return mPurchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	public List<SkuDetails> getAllSkuDetails() {
		return new ArrayList<SkuDetails>(mSkuDetails);
	}
}
