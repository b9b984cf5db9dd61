/*
 * Wraps the Amazon PurchasingService calls and keeps every receipt that the listener reports. init
 * must come first: it registers a listener built with this manager, then requests user data.
 * commitTransaction looks up a stored receipt by id and reports it as fulfilled unless it was
 * canceled.
 */
package jp.co.pelvimex.amazon;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class PurchaseManager {

	protected int userId;
	/**
	 * Grows by one entry for each receipt reported. Nothing in this class removes entries.
	 */
	private ArrayList<Receipt> _receiptList = new ArrayList<Receipt>();
	
	public void init(Activity activity, FWPurchaseAmazonCallbackInterface amazon) {
		
		final MyPurchasingListener purchasingListener = new MyPurchasingListener(activity, amazon, this);
		// Registered with the application context, not the activity itself.
		PurchasingService.registerListener(activity.getApplicationContext(), purchasingListener);
		getUserData();
	}

	public void getUserData() {
		
		PurchasingService.getUserData();
	}
	
	public void getProductData(ArrayList<String> data){
		// The HashSet drops duplicates, so ["a","a","b"] becomes a request for {a, b}.
		final Set<String> productSkus = new HashSet<String>();
		for(String sku: data){
			Log.d("PURCHASE_AMAZON", "tester" + sku);
			productSkus.add(sku);
		}

		PurchasingService.getProductData(productSkus);		
	}
	
	public void requestPurchase(String sku){
		PurchasingService.purchase(sku);
	}
	
	public void commitTransaction(String receiptId){
		Receipt receipt = getReceiptData(receiptId);
		
		// An unknown id only logs, and a canceled receipt is never reported as fulfilled.
		if(receipt == null){
			Log.d("PURCHASE_AMAZON", "fullfillment receipt null");
		}else {
			// Anything thrown by isCanceled or notifyFulfillment is caught and dropped with no
			// log.
			try {
				if (receipt.isCanceled()) {
					Log.d("PURCHASE_AMAZON", "fullfillment cancel");
				} else {
					PurchasingService.notifyFulfillment(receipt.getReceiptId(),
							FulfillmentResult.FULFILLED);
					Log.d("PURCHASE_AMAZON", "fullfillment ok : " + receipt.getReceiptId());
				}
			} catch (Throwable remoteException) {
			}
		}
	}

	public void restoreTransactions() {
		Log.d("PURCHASE_AMAZON", "restoreTransactions");
		PurchasingService.getPurchaseUpdates(false);
	}
	
	private Receipt getReceiptData(String receiptId) {
		// Linear search in insertion order. The first receipt with an equal id wins, and null is
		// returned when none matches.
		for(Receipt p : _receiptList ){
			if(p.getReceiptId().equals(receiptId)){
				return p;
			}
		}
		return null;
	}
	
    public void resume() {
    	// Requests user data again, so onUserDataResponse refreshes the stored user and
    	// marketplace.
    	PurchasingService.getUserData();
    }
    
    public void setReseiptData(Receipt receipt){
    	// Called by the listener before each receipt is reported.
    	_receiptList.add(receipt);
    }
}
