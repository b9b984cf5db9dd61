/*
 * Passes purchase requests from native code to the Amazon in-app purchasing calls, and passes the
 * results back. Each static entry point posts a Message to the shared handler. The handler
 * switches on the CALLFUNC code and calls the matching instance method, which hands a
 * PurchaseManager call to runGLThreadFromPurchaseAmazon. Responses come back through the four
 * callback methods. Each callback also goes through runGLThreadFromPurchaseAmazon and then calls
 * the native onPuchaseCallback with a CALLBACK code. An instance must be constructed before any
 * static entry point does anything.
 */
package jp.co.pelvimex.amazon;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

public class FWPurchaseAmazon implements FWPurchaseAmazonCallbackInterface {
		
	// メッセージハンドラコール用定義
	protected static final int CALLFUNC_PURCHASEPRODUCT    = 0;
	protected static final int CALLFUNC_RESTORETRANSACTIONS = 1;
	protected static final int CALLFUNC_COMMITTRANSACTIONS = 2;
	protected static final int CALLFUNC_REQUESTPRODUCTSINFO = 3;
	protected static final int CALLFUNC_INIT = 4;
	
	/**
	 * CALLBACK codes go to onPuchaseCallback as requestId. They let the receiver tell which of the
	 * four response kinds the JSON belongs to.
	 */
	protected static final int CALLBACK_USER_DATA = 10;
	protected static final int CALLBACK_PRODUCT_DATA = 20;
	protected static final int CALLBACK_PURCHASEUPDATE_DATA = 30;	
	protected static final int CALLBACK_PURCHASE = 40;
	
	public static final String LOG_CODE_IAB = "PURCHASE_AMAZON";
	
	/**
	 * Created and initialised in the constructor. Every request and every commit goes through this
	 * manager.
	 */
	private final PurchaseManager _purchaseManager;
	
	// コンテキスト
	protected Activity _activity;
	/**
	 * Static so the static entry points can reach it. Each new instance overwrites it, so messages
	 * go to the most recently constructed instance.
	 */
	protected static Handler _messageHandler;
	
	/**
	 * Supplies the thread that each manager call and each native callback runs on.
	 */
	protected FWPurchaseAmazonInterface _purchaseAmazonInterface;
	
	public FWPurchaseAmazon(Activity activity, FWPurchaseAmazonInterface purchaseAmazonInterface) {
		_activity = activity;
		_purchaseAmazonInterface = purchaseAmazonInterface;
		
		// The handler is set before the manager's init. Init registers the listener and requests
		// user data right away, and that response arrives at this object's onUserDataCallBack.
		createMessageHandler();
		_purchaseManager = new PurchaseManager();
		_purchaseManager.init(activity, this);
	}
	
	// メッセージハンドラ作成
	protected void createMessageHandler() {
		// A Handler built without a Looper argument binds to the calling thread's Looper. The
		// constructor must therefore run on a thread that has one, and handleMessage runs on that
		// same thread.
		_messageHandler = new Handler() {
			public void handleMessage(Message message) {
				
				// 分岐
				switch (message.what) {
					case CALLFUNC_RESTORETRANSACTIONS:
						restoreTransactions();
						break;
					case CALLFUNC_COMMITTRANSACTIONS:
						// These casts match what the static senders store in obj: a String for
						// commit and purchase, a String[] for product info. Any other type throws
						// ClassCastException.
						commitTransaction((String)message.obj);
						break;
					case CALLFUNC_PURCHASEPRODUCT:
						purchaseProduct((String)message.obj);
						break;
				
					case CALLFUNC_REQUESTPRODUCTSINFO:
						requestProductsInfo((String[])message.obj);
						break;
						
					case CALLFUNC_INIT:
						init();
						break;
				}
			}
		};
	}
	// パージ
	public void release() {
		// Only the activity reference is cleared. The static handler and the manager stay in
		// place.
		_activity = null;
	}
	
	/**
	 * Does nothing. A CALLFUNC_INIT message ends here.
	 */
	public void init(){
	}
	
	public void restoreTransactions(){
		Log.d(LOG_CODE_IAB, "InAppBill restoreTransactions");
		try {
			
			Log.d(LOG_CODE_IAB, "amazon restoreTransactions");
			_purchaseAmazonInterface.runGLThreadFromPurchaseAmazon(new Runnable() {
			    public void run() {
			    	_purchaseManager.restoreTransactions();
			    }
			});
		} catch (Exception e) {
			Log.e(LOG_CODE_IAB, e.getMessage(), e);
			Toast.makeText(_activity, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The receiptId must match a receipt the manager stored from an earlier purchase or restore
	 * response. Otherwise the manager only logs it.
	 */
	public void commitTransaction(final String receiptId) {
			
		Log.d(LOG_CODE_IAB, "InAppBill commitTransaction: " + receiptId);
		try {
			
			Log.d(LOG_CODE_IAB, "amazon requestProductsInfo");
			_purchaseAmazonInterface.runGLThreadFromPurchaseAmazon(new Runnable() {
			    public void run() {
			    	_purchaseManager.commitTransaction(receiptId);
			    }
			});
			
		} catch (Exception e) {
			Log.e(LOG_CODE_IAB, e.getMessage(), e);
			Toast.makeText(_activity, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	public void purchaseProduct(final String itemId){
		Log.d(LOG_CODE_IAB, "InAppBill purchaseProduct: " + itemId);
		try {
			
			Log.d(LOG_CODE_IAB, "amazon requestProductsInfo");
			_purchaseAmazonInterface.runGLThreadFromPurchaseAmazon(new Runnable() {
			    public void run() {
			    	_purchaseManager.requestPurchase(itemId);
			    }
			});
			
		} catch (Exception e) {
			Log.e(LOG_CODE_IAB, e.getMessage(), e);
			Toast.makeText(_activity, e.getMessage(), Toast.LENGTH_LONG).show();
		}		
	}
		
	/**
	 * The array is copied into a final list so the Runnable can capture it. A null array throws
	 * NullPointerException in the for-each, and the catch below handles it.
	 */
	public void requestProductsInfo(final String[] itemId) {
		Log.d(LOG_CODE_IAB, "amazon requestProductsInfo");
		try {
			Log.d(LOG_CODE_IAB, "amazon requestProductsInfo");
			final ArrayList<String> additionalSkuList = new ArrayList<String>();
			
			for(String skuItemId: itemId){
				additionalSkuList.add(skuItemId);
			}
			
			_purchaseAmazonInterface.runGLThreadFromPurchaseAmazon(new Runnable() {
			    public void run() {
			    	_purchaseManager.getProductData(additionalSkuList);
			    }
			});
			
		} catch (Exception e) {
			Log.e(LOG_CODE_IAB, e.getMessage(), e);
			Toast.makeText(_activity, e.getMessage(), Toast.LENGTH_LONG).show();
		}		
	}
	
	protected void callPuchaseCallback(){
		
	}
	
	// ネイティブからコール
	public static void staticPurchaseProduct(String itemId){
		// Before any instance has been constructed the handler is null, so the request is dropped
		// without any log.
		if (_messageHandler != null) {
			Message message = new Message();
			message.what = CALLFUNC_PURCHASEPRODUCT;
			message.obj = itemId;
			_messageHandler.sendMessage(message);
		}
	}
		
	public static void staticRestoreTransactions(){
		if (_messageHandler != null) {
			Message message = new Message();
			message.what = CALLFUNC_RESTORETRANSACTIONS;
			_messageHandler.sendMessage(message);
		}
	}

	public static void staticCommitTransaction(String receiptId){
		if (_messageHandler != null) {
			Message message = new Message();
			message.what = CALLFUNC_COMMITTRANSACTIONS;
			message.obj = receiptId;
			_messageHandler.sendMessage(message);
		}
	}

	public static void staticInit(){
		if (_messageHandler != null) {
			Message message = new Message();
			message.what = CALLFUNC_INIT;
			_messageHandler.sendMessage(message);
		}
	}
	
	/**
	 * The array reference travels in obj as is. requestProductsInfo copies it into a list once the
	 * handler runs.
	 */
	public static void staticRequestProductsInfo(String[] productId) {
		if (_messageHandler != null) {
			Message message = new Message();
			message.what = CALLFUNC_REQUESTPRODUCTSINFO;
			message.obj = productId;
			_messageHandler.sendMessage(message);
		}
		
	}
	
	@Override
	public void onUserDataCallBack(final int response, final String jsonStr) {
		Log.d("unison", "CALBACK FW AMAZON CALL!!!!!!!!!!!!========");
		_purchaseAmazonInterface.runGLThreadFromPurchaseAmazon(new Runnable() {
		    public void run() {
		    	onPuchaseCallback(CALLBACK_USER_DATA, response, jsonStr);
		    }
		});
	}

	@Override
	public void onProductDataCallBack(final int response, final String jsonStr) {
		Log.d("unison", "CALBACK FW AMAZON CALL!!!!!!!!!!!!========");
		_purchaseAmazonInterface.runGLThreadFromPurchaseAmazon(new Runnable() {
		    public void run() {
		    	onPuchaseCallback(CALLBACK_PRODUCT_DATA, response, jsonStr);
		    }
		});
	}

	@Override
	public void onPurchaseUpdatesCallBack(final int response, final String jsonStr) {
		Log.d("unison", "CALBACK FW AMAZON CALL!!!!!!!!!!!!========");
		_purchaseAmazonInterface.runGLThreadFromPurchaseAmazon(new Runnable() {
		    public void run() {
		    	onPuchaseCallback(CALLBACK_PURCHASEUPDATE_DATA, response, jsonStr);
		    }
		});
	}	
	
	@Override
	public void onPurchaseCallBack(final int response, final String jsonStr) {
		Log.d("unison", "CALBACK FW AMAZON CALL!!!!!!!!!!!!========");
		_purchaseAmazonInterface.runGLThreadFromPurchaseAmazon(new Runnable() {
		    public void run() {
		    	onPuchaseCallback(CALLBACK_PURCHASE, response, jsonStr);
		    }
		});
	}
	
	/**
	 * Implemented through JNI. It receives a CALLBACK code (10 to 40), a MyPurchasingListener
	 * status (1 to 5) and a JSON string, which is "[]" on failures.
	 */
	public native static void onPuchaseCallback(int requestId, int response, String jsonStr);

	/**
	 * Asks for user data again, so onUserDataCallBack fires again after the app resumes.
	 */
	public void resume() {
		
	    _purchaseManager.resume();
	}
	
}
