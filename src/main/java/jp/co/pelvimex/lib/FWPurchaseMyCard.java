/*
 * Starts a MyCard payment on native request and returns the result to native code.
 * staticStartPayActivity posts the auth code to the static handler, whose thread calls
 * startPayActivity. The host activity must forward onActivityResult here, and the result reaches
 * native onPurchaseCallback through runGLThreadFromPurchaseMyCard.
 */
package jp.co.pelvimex.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.paymentsdk.MyCardSDK;
import tw.com.mycard.paymentsdk.baseLib.Config;

public class FWPurchaseMyCard
{
	public static final String LOG_CODE_IAB = "PURCHASE_MYCARD";
	
	/**
	 * Message.what value for starting a payment.
	 */
	public static final int STARTPAYACTIVITY = 0;
	
	protected Activity _activity;
    
    // ネイティブ側へのコールバック
    public static native void onPurchaseCallback(int requestCode, int resultCode, String message);
    
    // GLスレッドで処理を実行するためのインタフェース
    protected FWPurchaseMyCardInterface _purchaseMyCardInterface;
	
	// ネイティブ側からの呼び出しを受けるハンドラ（ようはstatic変数）
	protected static Handler _messageHandler;
	
	// デバッグモードを通すかどうか
	protected static boolean _isDebug = false;
      
    public FWPurchaseMyCard(Activity activity, FWPurchaseMyCardInterface iface)
    {
    	_activity = activity;
    	_purchaseMyCardInterface = iface;
    	
    	createMessageHandler();
    }

    /**
     * Clearing the static handler makes later staticStartPayActivity calls do nothing.
     */
    public void release()
    {
    	_activity = null;
    	
    	_messageHandler = null;
    }
    
    protected void createMessageHandler()
    {
		_messageHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case STARTPAYACTIVITY:
					startPayActivity((String)msg.obj);
					break;
		        default:
		        	break;
				}
	        }
		};  
    }
    
    /**
     * SDK exceptions are logged and toasted; native code gets no callback.
     */
    public void startPayActivity(String authCode)
    {
    	try
    	{
	        MyCardSDK mcSDK = new MyCardSDK(_activity);
	        mcSDK.StartPayActivityForResult(_isDebug, authCode);
    	}
		catch (Exception e)
		{
			Log.e(LOG_CODE_IAB, e.getMessage(), e);
			Toast.makeText(_activity, e.getMessage(), Toast.LENGTH_LONG).show();
		}
    }
    
    static public void staticStartPayActivity(String authCode)
    {
    	if(_messageHandler != null)
    	{
    		Message msg = new Message();
    		msg.what = STARTPAYACTIVITY;
    		msg.obj = authCode;
    		_messageHandler.sendMessage(msg);
    	}
    }
    
    public void onActivityResult(final int requestCode, final int resultCode, Intent data)
    {
    	// Results with any other request code are ignored.
    	if (requestCode == 9999)
    	{
			if (resultCode == Activity.RESULT_OK)
			{
				try
				{
					// The Config.PaySDK_Result extra is parsed; if it is not valid JSON, the error
					// is only toasted and native code gets no callback.
					final JSONObject obj = new JSONObject(data.getStringExtra(Config.PaySDK_Result));
				    _purchaseMyCardInterface.runGLThreadFromPurchaseMyCard(
				    		new Runnable()
				    		{
						        @Override
						        public void run()
						        {
									onPurchaseCallback(requestCode, resultCode, obj.toString());
						        }
				    		});
					  
					// Only logging depends on these values; the callback above was already queued.
					// Missing fields read as 0 and fall into the error branch.
					if ("1".equals( String.valueOf(obj.optInt("returnCode"))) && "3".equals( String.valueOf(obj.optInt("payResult"))) )
					{
					    Log.d(LOG_CODE_IAB, "onActivityResult success");
					}
					else
					{
					    Log.d(LOG_CODE_IAB, "onActivityResult error:" + obj.optInt("returnCode") + ","  + obj.optInt("payResult"));
					}
				}
				catch (JSONException e)
				{
					Log.e(LOG_CODE_IAB, e.getMessage(), e);
					Toast.makeText(_activity, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				// Any non-OK result code is passed on with an empty message.
				_purchaseMyCardInterface.runGLThreadFromPurchaseMyCard(
						 new Runnable()
				    		{
							
							@Override
							public void run()
					        {
								onPurchaseCallback(requestCode, resultCode, "");
							}
				    		
				    		});
			}
    	}
    }
	
}
