/*
 * Turns every Amazon IAP response into an FWAMAZON status code plus a JSON string, and passes both
 * to the callback interface. On success, the user-data handler remembers the user id and
 * marketplace, and product data later copies the marketplace into each product entry. Receipts
 * from purchases and purchase updates are stored in the PurchaseManager so that a later commit can
 * find them by receipt id. Failure statuses send "[]" with their code, and all but a failed
 * purchase also show a toast.
 */
package jp.co.pelvimex.amazon;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PurchasingListener発動.
 */
public class MyPurchasingListener implements PurchasingListener {

    /**
     * These status codes are sent as the response argument. They map the SDK's request statuses to
     * fixed integers from 1 to 5.
     */
    static final int FWAMAZON_SUCCESS = 1;
    static final int FWAMAZON_FAILED = 2;
    static final int FWAMAZON_NOT_SUPPORTED = 3;
    static final int FWAMAZON_INVALID_SKU = 4;
    static final int FWAMAZON_ALREADY_ENTITLED = 5;
    
    // ログ出力用タグ
    private static final String TAG = "SampleIAPConsumablesApp";

    // 現在のユーザID
    private String currentUserId = null;
    // 現在のマーケットプレイス
    private String currentMarketplace = null;

    /**
     * The object that receives the results.
     */
    private FWPurchaseAmazonCallbackInterface _amazon = null;
    /**
     * Where receipts are stored for later lookup by commitTransaction.
     */
    private final PurchaseManager _manager;
    private Activity _activity = null;

    // コンストラクタ
    public MyPurchasingListener(Activity activity, FWPurchaseAmazonCallbackInterface amazon, PurchaseManager manager) {
        _amazon = amazon;
        _manager = manager;
        _activity = activity;
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
    	
        Log.d(TAG, "onGetUserDataResponse: requestId (" + response.getRequestId() + ") userIdRequestStatus: "
                + response.getRequestStatus() + ")");

        UserDataResponse.RequestStatus status = response.getRequestStatus();
        
        switch (status) {
	        case SUCCESSFUL:
	        	
                Log.d(TAG,"onUserDataResponse: get user id (" + response.getUserData().getUserId() + ", marketplace ("
                	+ response.getUserData().getMarketplace() + ") ");
                
                currentUserId = response.getUserData().getUserId();
                currentMarketplace = response.getUserData().getMarketplace();
                
                // Produces an object like {"userId":"u1","Marketplace":"m1"}. Note the capital M
                // here, while product entries use "marketplace". An exception thrown by the
                // callback is also caught here and shown as a toast.
                try{
                	JSONObject json = new JSONObject();
	                json.put("userId", currentUserId);
	                json.put("Marketplace", currentMarketplace);
	                
	                _amazon.onUserDataCallBack(FWAMAZON_SUCCESS, json.toString());
                
                } catch( Exception e){
                	e.printStackTrace();
                	Toast.makeText(_activity, e.getMessage(), Toast.LENGTH_LONG).show();
                }

                break;
                
	        // FAILED and NOT_SUPPORTED both forget the user and send "[]". They differ only in the
	        // code sent, 2 or 3.
	        case FAILED:
                Log.d(TAG, "onUserDataResponse failed, status code is " + status);
                currentUserId = null;
                currentMarketplace = null;
                
                Toast.makeText(_activity, "onUserDataResponse failed, status code is " + status, Toast.LENGTH_LONG).show();
                
                _amazon.onUserDataCallBack(FWAMAZON_FAILED, "[]");
                
                break;
                
	        case NOT_SUPPORTED:
	            Log.d(TAG, "onUserDataResponse failed, status code is " + status);
	            currentUserId = null;
	            currentMarketplace = null;
	            
	            Toast.makeText(_activity, "onUserDataResponse failed, status code is " + status, Toast.LENGTH_LONG).show();
                
	            _amazon.onUserDataCallBack(FWAMAZON_NOT_SUPPORTED, "[]");
	            
	            break;
        }
    }
    @Override
    public void onProductDataResponse(ProductDataResponse response) {
    	
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        Log.d(TAG, "onProductDataResponse: RequestStatus (" + status + ")");

        switch (status) {
	        case SUCCESSFUL:
	            Log.d(TAG, "onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");
	            // Unavailable SKUs are only logged. The JSON sent back holds only the products
	            // that were returned.
	            final Set<String> unavailableSkus = response.getUnavailableSkus();
	            Log.d(TAG, "onProductDataResponse: " + unavailableSkus.size() + " unavailable skus");
	            
	            for(String s: response.getUnavailableSkus()){
	            	Log.d(TAG, "onProductDataResponse unableSKU: "+ s);
	            }
	            
	            final Map<String, Product> products = response.getProductData();
	
	            JSONArray jsonArray = new JSONArray();
	            
	            // Builds one object per product, and the array order follows the map's keySet
	            // iteration. For example, two returned products give "[{...},{...}]".
	            for (final String key : products.keySet()) {
	            	JSONObject jsonObject = new JSONObject();
	                final Product p = products.get(key);
	                
	                try {
		            	jsonObject.put("title", p.getTitle());
		            	jsonObject.put("sku", p.getSku());
		            	jsonObject.put("productType", p.getProductType());
		            	jsonObject.put("price", p.getPrice());
		            	jsonObject.put("description", p.getDescription());
		            	jsonObject.put("marketplace", currentMarketplace);
		            	
		            	// The array put sits inside the try. A JSONException therefore drops only
		            	// that one product, and the rest are still sent.
		            	jsonArray.put(jsonObject);
	                
	                } catch (JSONException e) {
						e.printStackTrace();
					}
	                
	                Log.d(TAG, "--------------------");
	                Log.d(TAG, "onProductDataResponse: " + p.getTitle());
	                Log.d(TAG, "onProductDataResponse: " + p.getSku());
	                Log.d(TAG, "onProductDataResponse: " + p.getPrice());
	                Log.d(TAG, "onProductDataResponse: " + p.getDescription());
	                Log.d(TAG, "onProductDataResponse: " + p.getProductType());
	                Log.d(TAG, "--------------------");
	            }
	            
	            // Success is reported even when no products came back, in which case the JSON is
	            // "[]".
	            _amazon.onProductDataCallBack(FWAMAZON_SUCCESS, jsonArray.toString());
	
	            break;
	        // FAILED and NOT_SUPPORTED send "[]" with code 2 or 3, respectively.
	        case FAILED:
	            Log.d(TAG, "onProductDataResponse: failed, should retry request");
	            Toast.makeText(_activity, "onProductDataResponse: failed, should retry request", Toast.LENGTH_LONG).show();
	            
	            _amazon.onProductDataCallBack(FWAMAZON_FAILED, "[]");
	            
	            break;
	            
	        case NOT_SUPPORTED:
	            Log.d(TAG, "onProductDataResponse: failed, should retry request");
	            Toast.makeText(_activity, "onProductDataResponse: failed, should retry request", Toast.LENGTH_LONG).show();
	            
	            _amazon.onProductDataCallBack(FWAMAZON_NOT_SUPPORTED, "[]");
	            
	            break;
        }
    }
    
    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    	
    	final String requestId = response.getRequestId().toString();
    	final String userId = response.getUserData().getUserId();
        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        
        Log.d(TAG,"onPurchaseUpdatesResponse: requestId (" + response.getRequestId()
                + ") purchaseUpdatesResponseStatus (" + response.getRequestStatus()
                + ") userId (" + response.getUserData().getUserId() + ")");
        
        switch (status) {
        
	        case SUCCESSFUL:

	            // Each receipt is reported in its own callback, so three receipts give three
	            // calls. A successful response with no receipts sends no callback at all.
	            for (final Receipt receipt : response.getReceipts()) {
            	    try {
            	    	// The receipt's string form is parsed as a JSON object. If parsing throws,
            	    	// that receipt is neither stored nor reported, and the loop moves on to
            	    	// the next one.
            	    	final JSONObject json = new JSONObject(receipt.toString());
            	    	json.put("userId", userId);
            	    	json.put("requestId", requestId);
            	    	
            	    	// The receipt is stored before it is reported, so it can already be looked
            	    	// up when the receiver asks to commit it. A receipt that is restored again
            	    	// is added again.
            	    	_manager.setReseiptData(receipt);
            	    	
            	    	_amazon.onPurchaseUpdatesCallBack(FWAMAZON_SUCCESS, json.toString());
            	    	
            	    	Log.d(TAG, "onPurchaseUpdatesResponse: receipt json:" + json.toString());
            	    	
            	    }catch(Exception e){
            	    	e.printStackTrace();
            	    	Toast.makeText(_activity, e.getMessage(), Toast.LENGTH_LONG).show();
            	    }
				}
	
	            // While more pages remain, the next page is requested. It arrives back in this
	            // same method, so the callbacks continue page by page.
	            if (response.hasMore()) {
	                PurchasingService.getPurchaseUpdates(false);
	            }
	
	            break;
            
	        // Both failure cases send "[]" with code 2 or 3.
	        case FAILED:
	            Log.d(TAG, "onProductDataResponse: failed, should retry request");
	            Toast.makeText(_activity, "onProductDataResponse: failed, should retry request", Toast.LENGTH_LONG).show();
	            
	            _amazon.onPurchaseUpdatesCallBack(FWAMAZON_FAILED, "[]");
	            
	            break;
	            
	        case NOT_SUPPORTED:
	            Log.d(TAG, "onProductDataResponse: failed, should retry request");
	            Toast.makeText(_activity, "onProductDataResponse: failed, should retry request", Toast.LENGTH_LONG).show();
	            
	            _amazon.onPurchaseUpdatesCallBack(FWAMAZON_NOT_SUPPORTED, "[]");
	            
	            break;
        }
    }
    
    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
    	
    	// The receipt is dereferenced only in the SUCCESSFUL branch, so a null receipt on the
    	// other statuses does no harm.
    	final String requestId = response.getRequestId().toString();
        final String userId = response.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();
        final Receipt receipt = response.getReceipt();
        
        Log.d(TAG, "onPurchaseResponse: requestId (" + requestId + ") userId (" + userId
                + ") purchaseRequestStatus (" + status + ")");
        
        switch (status) {
        
	        case SUCCESSFUL:
	        	
	        	// Same parse, store and report steps as purchase updates, here for a single
	        	// receipt. A parse failure means the receipt is not stored, so it can never be
	        	// committed.
	        	try {
        	    	final JSONObject json = new JSONObject(receipt.toString());
        	    	json.put("userId", userId);
        	    	json.put("requestId", requestId);
        	    	
        	    	_manager.setReseiptData(receipt);
        	    	
        	    	_amazon.onPurchaseCallBack(FWAMAZON_SUCCESS, json.toString());
        	    	
        	    	Log.d(TAG, "onPurchaseResponse: receipt json:" + json.toString());
        	    	
        	    }catch(Exception e){
        	    	e.printStackTrace();
        	    	Toast.makeText(_activity, e.getMessage(), Toast.LENGTH_LONG).show();
        	    }
	            
	            break;
        
	        // ALREADY_PURCHASED is sent as FWAMAZON_ALREADY_ENTITLED (5).
	        case ALREADY_PURCHASED:
	        	
	            Log.d(TAG, "onPurchaseResponse: already purchased, should never get here for a consumable.");
	            Toast.makeText(_activity, "onPurchaseResponse: already purchased, should never get here for a consumable.", Toast.LENGTH_LONG).show();
	            
	            _amazon.onPurchaseCallBack(FWAMAZON_ALREADY_ENTITLED, "[]");
	            
	            break;
	            
	        case INVALID_SKU:
	        	
	            Log.d(TAG,"onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.");
	            
	            Toast.makeText(_activity,"onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.", Toast.LENGTH_LONG).show();
	            
	            _amazon.onPurchaseCallBack(FWAMAZON_INVALID_SKU, "[]");
	            
	            break;
	            
	        // Unlike the other failure cases, FAILED shows no toast. It only logs and sends code
	        // 2.
	        case FAILED:
		        Log.d(TAG, "onPurchaseResponse: failed so remove purchase request from local storage");
		        
		        _amazon.onPurchaseCallBack(FWAMAZON_FAILED, "[]");
		        
		        break;
		        
	        case NOT_SUPPORTED:
		        Log.d(TAG, "onPurchaseResponse: failed so remove purchase request from local storage");
		        Toast.makeText(_activity, "onPurchaseResponse: failed so remove purchase request from local storage", Toast.LENGTH_LONG).show();
		        
		        _amazon.onPurchaseCallBack(FWAMAZON_NOT_SUPPORTED, "[]");
		        
	            break;
        }
    }
}
