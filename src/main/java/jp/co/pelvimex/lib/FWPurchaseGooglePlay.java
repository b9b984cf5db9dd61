/*
 * Bridges native code to Google Play in-app billing through IabHelper. Native code calls the
 * static* methods, which post a Message to the static Handler built in the constructor, so init,
 * purchase, restore, commit and product queries run on that handler's thread. Each IabHelper
 * listener turns its result into a JSON string and hands it to the native onPuchaseCallback
 * through runGLThreadFromPurchaseGooglePlay. The needed order is construct, start (creates the
 * helper), init (runs setup), then the other calls. Purchases reported to native code wait in
 * _pendingPurchases under their transaction key until commitTransaction consumes them.
 */
package jp.co.pelvimex.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class FWPurchaseGooglePlay
{
    // android activity
    protected Activity _activity;
    // core
    protected IabHelper _helper;
    /**
     * Request code given to launchPurchaseFlow; start overwrites this default with the caller's
     * value.
     */
    protected int _requestCode = 8286;
    /**
     * Set only when setup succeeds, so a later init reports "INITED" instead of running setup
     * again; release clears it along with the helper.
     */
    protected boolean _setupDone = false;
    
    // purchase information
    protected String _payload;
    /**
     * Static, so every instance shares the list last passed to start; it filters which SKUs
     * restoreTransactions, the purchase listener and commitTransaction act on.
     */
    protected static String[] _comsumeItemIds; 

    // pending purchases   
    protected Map<String, Purchase> _pendingPurchases;
    
    // ネイティブ側へのコールバック
    public static native void onPuchaseCallback(int code, String jsonStr);
    
	// ログコードの初期値
    static final String LOG_CODE_IAB = "InAppBill";
    
    // GLスレッドで処理を実行するためのインタフェース
    protected FWPurchaseGooglePlayInterface _purchaseGooglePlayInterface;
    
    
    // define
	protected static final int TRANSACTION_PURCHASED	= 100;
	/**
	 * First-argument codes for onPuchaseCallback on success paths; the error path passes a billing
	 * response code or a negative local code.
	 */
	protected static final int GET_SKU_DETAILS			= 101;
	protected static final int SETUP_FINISHED			= 102;
	protected static final int COMMIT_TRANSACTION_FINISHED		= 103;
	
	// call func type
	protected static final int CALLFUNC_PURCHASEPRODUCT			= 0;
	/**
	 * Message.what values that the handler maps onto the instance methods.
	 */
	protected static final int CALLFUNC_RESTORETRANSACTIONS		= 1;
	protected static final int CALLFUNC_COMMITTRANSACTIONS		= 2;
	protected static final int CALLFUNC_REQUESTPRODUCTSINFO		= 3;
	protected static final int CALLFUNC_INIT					= 4;

    // ネイティブ側からの呼び出しを受けるハンドラ（ようはstatic変数）
	protected static Handler _messageHandler;
    
    /**
     * Creating the handler here binds it to the constructing thread's Looper; because the field is
     * static, a newer instance replaces the handler of an older one.
     */
    public FWPurchaseGooglePlay(Activity activity, FWPurchaseGooglePlayInterface iface)
    {
    	_activity = activity;
    	_purchaseGooglePlayInterface = iface;
    	
    	this.createMessageHandler();
    	
    	_pendingPurchases = new HashMap<String, Purchase>();
    }
    
    /**
     * Must run before init and the other calls, since only this method creates _helper.
     */
    public void start(int reqCode, String[] comsumeIds)
    {
    	_requestCode = reqCode;
    	_comsumeItemIds = comsumeIds;
    	
		_helper =  new IabHelper(_activity, null);
    }
    
    
    protected void createMessageHandler()
    {
		// Runs each queued native request on the handler's thread, casting msg.obj to the argument
		// type that the static sender stored.
		_messageHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case CALLFUNC_PURCHASEPRODUCT:
					purchaseProduct((String)msg.obj);
					break;
				case CALLFUNC_RESTORETRANSACTIONS:
					restoreTransactions();
					break;
				case CALLFUNC_COMMITTRANSACTIONS:
					commitTransaction( (String)msg.obj);
					break;
				case CALLFUNC_REQUESTPRODUCTSINFO:
					requestProductsInfo( (String[])msg.obj );
					break;
				case CALLFUNC_INIT:
					init();
					break;
		        default:
		        	break;
				}
	        }
		};  
    }
    
    
    /**
     * Only the helper and setup flag are cleared; the static handler stays, so messages sent later
     * still reach this object.
     */
    public void release()
    {
    	_activity = null;

		if (_helper != null)
    	{
    		_helper.dispose();
    		_helper = null;
    		
    		_setupDone = false;
    	}
    }

    // 最初の読み込み時にアクティベートさせるために
    public void init()
    {
		 // Setup already succeeded once, so the result is reported at once with "INITED".
		 if ( _setupDone )
		 {
			 _purchaseGooglePlayInterface.runGLThreadFromPurchaseGooglePlay(
					 new Runnable()
					 {

					        @Override
					        public void run()
					        {
					        	onPuchaseCallback(SETUP_FINISHED, "INITED" );
					        }
					 });			 
		 }
		 else
		 {
				
			// Setup is asynchronous; the native side learns "SUCCESS" or "FAILED" only when this
			// listener fires.
			_helper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
					// Callback for when setup process finishes.
				public void onIabSetupFinished(IabResult result)
				{
						final String s;
						if (result.isSuccess())
						{
							Log.d(LOG_CODE_IAB, "InAppBill start");
							s = "SUCCESS";
							_setupDone = true;
						}
						else
						{
							Log.e(LOG_CODE_IAB, "InAppBill start failure: " + result);
							s = "FAILED";
						}
						
						// s is final so the Runnable can capture it and deliver it on the GL
						// thread.
						_purchaseGooglePlayInterface.runGLThreadFromPurchaseGooglePlay(
								 new Runnable()
								 {

								        @Override
								        public void run()
								        {
											onPuchaseCallback(SETUP_FINISHED, s);
								        }
								 });			
				}
			});
		 }  
    	
    }
    
    // 一度セーブされた購入ログを元の状態に戻す
	public void restoreTransactions()
	{
        // Queries owned items asynchronously; failures go to the error callback with the billing
        // response code. With list {a, b} and only b owned, b is reported; with both owned, only a
        // is.
        Log.d(LOG_CODE_IAB, "InAppBill restoreTransactions");
	    try
        {		
			_helper.queryInventoryAsync( new IabHelper.QueryInventoryFinishedListener()
			{
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inventory)
				{
					// Is it a failure?
					if (result.isFailure())
					{
						Log.e(LOG_CODE_IAB, "Inventory Query Failure: " + result.getMessage());
						callPuchaseErrorCallback(result.getResponse(), result.getMessage());						
						return;
					}
					
					// 最初に見つかった購入のみ通知する
					for (String sId: _comsumeItemIds)
					{
						if( inventory.hasPurchase(sId) )
						{
					        Purchase purchase = inventory.getPurchase(sId);   
							callPuchaseCallback(purchase);
							break;
						}
					}
				}
			});
	        // Logged right after the query is queued, before its listener has run.
	        Log.d(LOG_CODE_IAB, "InAppBill restoreTransactions");
        }
	    catch (Exception e)
        {
			// A failure to start the query is only logged and toasted; native code gets no
			// callback.
			Log.e(LOG_CODE_IAB, e.getMessage(), e);
        	Toast.makeText(_activity, e.getMessage(), Toast.LENGTH_LONG).show();
        }

	}
	
	// コンシュームと引き換えに購入ログを消す。これが実行されると戻ってくる
	public void commitTransaction(String key)
	{
        // Takes the pending purchase out of the map before consuming, so a second commit with the
        // same key finds nothing. Only a SKU in the list is consumed; success sends
        // COMMIT_TRANSACTION_FINISHED, failure sends the error callback.
        Log.d(LOG_CODE_IAB, "InAppBill commitTransaction: " + key);
        
        Purchase purchase = _pendingPurchases.get(key);
        _pendingPurchases.remove(key);
        
        String thisSku = purchase.getSku();
        // コンシューム処理を行う
        for(String s: _comsumeItemIds)
        {
        	if(thisSku.equals(s))
        	{
		        _helper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener()
				{
					@Override
					public void onConsumeFinished(Purchase purchase, IabResult result)
					{
						if(result.isSuccess())
						{
							callcommitTransactionCallback();
						}
						else
						{
							Log.e(LOG_CODE_IAB, "InAppBill Failure 5: " + result);
							callPuchaseErrorCallback(result.getResponse(), result.getMessage());						
						}							
					}
				});
        		// Stops after one consume even if the SKU appears twice in the list.
        		break;
        	}
        }
		
	}
	
	// 購入が終わったよ
	protected void callPuchaseCallback(Purchase purchase)
	{
		try
        {
		    //データから、必要なパラメータを取得する
			String dataJson = purchase.getOriginalJson();
		  // JSON形式に変換する
			JSONObject jsonData = new JSONObject(dataJson);
					
			// Example: JSON with orderId "X" and purchaseToken "T" gives key "X". When none of the
			// three fields exists, optString yields "", which becomes the key.
			String key;
			// 取引キーはorderId、purchaseToken、tokenの順で取得する
			if( jsonData.has("orderId") )
			{
				key = jsonData.getString("orderId");
			}
			else if( jsonData.has("purchaseToken"))
			{
				key = jsonData.getString("purchaseToken");
			}
			else
			{
				key =  jsonData.optString("token");
			}
			
			// Stored before native code is told, so a commit sent with this key can find it; a
			// repeated key replaces the earlier purchase.
			_pendingPurchases.put(key, purchase);
	        
			// The key is sent back as "transaction", which is what native code passes to
			// commitTransaction.
			JSONObject jsonChildData = new JSONObject();
			jsonChildData.put("receipt", dataJson);
			jsonChildData.put("transaction", key);
			jsonChildData.put("signature", purchase.getSignature());
			jsonChildData.put("product_id", purchase.getSku());  
			final String param = jsonChildData.toString();
		
		
			_purchaseGooglePlayInterface.runGLThreadFromPurchaseGooglePlay(
					 new Runnable()
					 {

					        @Override
					        public void run()
					        {
								onPuchaseCallback(TRANSACTION_PURCHASED, param);
					        }
					 });

        }
	    catch (Exception e)
        {
			// Unreadable purchase JSON is logged and toasted with no native callback.
			Log.e(LOG_CODE_IAB, e.getMessage(), e);
        	Toast.makeText(_activity, e.getMessage(), Toast.LENGTH_LONG).show();     
        }	
	}
			
	// エラーメッセージ
	protected void callPuchaseErrorCallback(int state, String message)
	{
	    try
        {
			JSONObject jsonData = new JSONObject();
			jsonData.put("message", message);  
		  	
			final String param = jsonData.toString();
		  	
			_purchaseGooglePlayInterface.runGLThreadFromPurchaseGooglePlay(
					 new Runnable()
					 {

					        @Override
					        public void run()
					        {
								// state is the billing response code or one of the negative codes
								// from the purchase listener.
								onPuchaseCallback(state, param);
					        }
					 });
					
	  	}
	    catch (Exception e)
        {
			Log.e(LOG_CODE_IAB, e.getMessage(), e);
        	Toast.makeText(_activity, e.getMessage(), Toast.LENGTH_LONG).show();     
        }		
	}
	
	// アイテム情報群が帰ってくる
	protected void callPuchaseProductsInfoCallback(Inventory inventory)
	{
	    try
        {
		    //データから、必要なパラメータを取得する
			JSONObject jsonData = new JSONObject();

			// Sku
			List<SkuDetails> listSkuDetails = inventory.getAllSkuDetails();
			// Entries are keyed by position as strings; two SKUs give {"0":{...},"1":{...}}.
			int i = 0;
			for (SkuDetails sd : listSkuDetails)
			{
				JSONObject jsonChildData = new JSONObject();
				jsonChildData.put("sku", sd.getSku());
				jsonChildData.put("title", sd.getTitle());  
				jsonChildData.put("price", sd.getPrice()); 
				jsonChildData.put("currency", sd.getPriceCurrencyCode()); 
				jsonData.put(Integer.toString(i), jsonChildData);
				i++;				
			}			

			final String param = jsonData.toString();
			
			_purchaseGooglePlayInterface.runGLThreadFromPurchaseGooglePlay(
					 new Runnable()
					 {

					        @Override
					        public void run()
					        {
								onPuchaseCallback(GET_SKU_DETAILS, param);
					        }
					 });
					
	  	}
	    catch (Exception e)
        {
			Log.e(LOG_CODE_IAB, e.getMessage(), e);
        	Toast.makeText(_activity, e.getMessage(), Toast.LENGTH_LONG).show();     
        }		
	}
	
	// コミット完了を通知する
	protected void callcommitTransactionCallback()
	{
			_purchaseGooglePlayInterface.runGLThreadFromPurchaseGooglePlay(
					 new Runnable()
					 {

					        @Override
					        public void run()
					        {
								// Commit completion carries no data, so an empty string is sent.
								onPuchaseCallback(COMMIT_TRANSACTION_FINISHED, "");
					        }
					 });
					
	}
	
	
    /**
     * Returns true only when a helper exists and it claimed the result; false leaves the result
     * for the caller to handle elsewhere.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
	    // Pass on the activity result to the helper for handling
	    if (_helper == null || !_helper.handleActivityResult(requestCode, resultCode, data))
	    {
	        return false;
	    }
	    return true;
    }
    
    // アイテムを購入
    public void purchaseProduct(String itemId)
    {
        Log.d(LOG_CODE_IAB, "InAppBill purchaseProduct: " + itemId);

        // While another helper operation is running the request is dropped with no native
        // callback.
        if (_helper.mAsyncInProgress)
            return;
        
        //　レシート改竄のチェックに使うのでランダム値を36文字入れる
        _payload = new RandomString(36).nextString();
        
        try
        {
			// The result arrives later through _purchaseFinishedListener; only errors raised at
			// launch are caught here.
			_helper.launchPurchaseFlow(_activity, itemId, _requestCode, _purchaseFinishedListener, _payload);
        }
        catch (Exception e)
        {
			Log.e(LOG_CODE_IAB, e.getMessage(), e);
	    	Toast.makeText(_activity, e.getMessage(), Toast.LENGTH_LONG).show();     
        }
        
    }
    
    // 提供アイテム情報群の要求
    public void requestProductsInfo(String[] itemIds)
    {
    	try
    	{
    	      Log.d(LOG_CODE_IAB, "InAppBill requestProductsInfo");
    		  // run query with provided SKUs
    		  List<String> additionalSkuList = new ArrayList<String>();
    		  
    		  // Copies the requested IDs so the query fetches details for exactly these SKUs.
    		  for( String ids: itemIds)
    		  {
    			  additionalSkuList.add(ids);
    		  }
  		  
    		  // The true argument asks the query for SKU details, which
    		  // callPuchaseProductsInfoCallback then reads.
    		  _helper.queryInventoryAsync(true, additionalSkuList, new IabHelper.QueryInventoryFinishedListener()
    		  {
    		      @Override
    		      public void onQueryInventoryFinished(IabResult result, Inventory inventory)
    		      {
    		          if (result.isFailure())
    		          {
    		        	  callPuchaseErrorCallback(result.getResponse(), result.getMessage());
    		          }
    		          else
    		          {
    		        	  callPuchaseProductsInfoCallback(inventory);
    		          }
    		      }
    		  });
    	}
	    catch (Exception e)
        {
			Log.e(LOG_CODE_IAB, e.getMessage(), e);
        	Toast.makeText(_activity, e.getMessage(), Toast.LENGTH_LONG).show();     
        }
    }
    
	
	     
    // インアイテム購入時のコールバック
    IabHelper.OnIabPurchaseFinishedListener _purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        // Checks run in order: missing helper (-10000), billing failure, missing purchase
        // (-10001), payload mismatch, then an SKU not in the list (-10002).
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
        	if(_helper == null)
        	{
        		callPuchaseErrorCallback(-10000, "iabHelper is null");
        	}
	        else if (result.isFailure())
	        {
	            Log.e(LOG_CODE_IAB, "InAppBill Failure 1: " + result);
	            
	            // item already owned
	            if( 7 == result.getResponse() )
	            {
	            	// Instead of an error, the owned item is reported through the restore path as
	            	// a purchase.
	            	restoreTransactions();	
	            }
	            else
	            {
		            callPuchaseErrorCallback(result.getResponse(), result.getMessage());
	            }
	        }
	        else if(purchase == null)
	        {
	        	Log.e(LOG_CODE_IAB, "InAppBill Failure 2: purchase is null");
	        	callPuchaseErrorCallback(-10001, "purchase is null");
        	}
	        else if(!purchase.getDeveloperPayload().equals(_payload))
	        {
	            Log.e(LOG_CODE_IAB, "InAppBill Failure 3: " + result);
	            callPuchaseErrorCallback(result.getResponse(), result.getMessage());
	        }
	        else
	        {
	        	boolean find = false;
				String sku = purchase.getSku();
				// The loop has no break, so an SKU listed twice is reported twice.
				for (String s : _comsumeItemIds)
				{
					if(sku.equals(s))
					{
		            	callPuchaseCallback(purchase);
		            	find = true;
					}
				}

				if(!find)
				{
					Log.e(LOG_CODE_IAB, "InAppBill Failure 4: item not found");
					callPuchaseErrorCallback(-10002, "item not found");
				}	        	
	        }
        }
    };


    // ペイロード用のランダム文字列を生成する
    private static class RandomString
    {
        /**
         * SecureRandom picks each character from 36 symbols: ten digits then 'a' to 'z'.
         */
        protected final Random random = new SecureRandom();
        protected final char[] symbols = new char[36];

        protected final char[] buf;

        public RandomString(int length)
        {    	
        	// 0-9, a-z
            for (int idx = 0; idx < 10; ++idx)
                symbols[idx] = (char) ('0' + idx);
            for (int idx = 10; idx < 36; ++idx)
                symbols[idx] = (char) ('a' + idx - 10);
        	
            // The check runs after the symbols are filled; a length below 1 throws here.
            if (length < 1) throw new IllegalArgumentException("length < 1: " + length);
            buf = new char[length];
        }

        public String nextString()
        {
            // buf is reused on each call; new String copies it, so earlier results stay unchanged.
            for (int idx = 0; idx < buf.length; ++idx)
                buf[idx] = symbols[random.nextInt(symbols.length)];
            return new String(buf);
        }
    }

    /**
     * Each static entry point does nothing until a handler exists; otherwise it only queues the
     * request for the handler's thread.
     */
    static public void staticPurchaseProduct(String itemId)
    {
    	if(_messageHandler != null)
    	{
    		Message msg = new Message();
    		msg.what = CALLFUNC_PURCHASEPRODUCT;
    		msg.obj = itemId;
    		_messageHandler.sendMessage(msg);
    	}
    }
    
	static public void staticRestoreTransactions()
    {  	
    	if(_messageHandler != null)
    	{
    		Message msg = new Message();
    		msg.what = CALLFUNC_RESTORETRANSACTIONS;
    		_messageHandler.sendMessage(msg);
    	}
    }
	
	static public void staticCommitTransaction(String key)
    {
    	if(_messageHandler != null)
    	{
    		Message msg = new Message();
    		msg.what = CALLFUNC_COMMITTRANSACTIONS;
    		msg.obj = key;
    		_messageHandler.sendMessage(msg);
    	}
    }
	
	static public void staticInit()
    {
    	if(_messageHandler != null)
    	{
    		Message msg = new Message();
    		msg.what = CALLFUNC_INIT;
    		_messageHandler.sendMessage(msg);
    	}
    }
	
	static public void staticRequestProductsInfo(String[] itemIds)
	{
    	if(_messageHandler != null)
    	{
    		Message msg = new Message();
    		msg.what = CALLFUNC_REQUESTPRODUCTSINFO;
    		msg.obj = itemIds;
    		_messageHandler.sendMessage(msg);
    	}		
	}
	

}
