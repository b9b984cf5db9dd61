/*
 * Forwards analytics calls from native code to FirebaseAnalytics. Static methods pack their
 * arguments into a Message for the static handler, whose thread calls the instance methods. Those
 * methods log and skip the call when no analytics instance exists. Event parameters arrive as a
 * JSON string and become a Bundle of strings.
 */
package jp.co.pelvimex.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Firebase
{
	// activity
	private static Context _context;
	
	/**
	 * Created only when null, so it survives new instances until release clears it.
	 */
	private static FirebaseAnalytics _firebaseAnalytics = null;
	
	// call func type
	protected static final int CALLFUNC_LOG_EVENT_WITH_NAME			= 0;
	protected static final int CALLFUNC_SET_USER_ID					= 1;
	protected static final int CALLFUNC_SET_USER_PROPERTY			= 2;
	protected static final int CALLFUNC_SET_CURRENT_SCREEN			= 3;
	
	// ネイティブ側からの呼び出しを受けるハンドラ（ようはstatic変数）
	protected static Handler _messageHandler;
	
	public Firebase(Context context)
	{
		_context = context;
		
		if ( _firebaseAnalytics == null )
		{
			_firebaseAnalytics = FirebaseAnalytics.getInstance(_context);
		}
		
    	this.createMessageHandler();
	}
	
	public void release()
	{
		_context = null;
		
		_firebaseAnalytics = null;
		
		_messageHandler = null;
	}
	
    protected void createMessageHandler()
    {
		_messageHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Two-argument calls arrive packed as Object[]{first, second}.
				Object[] obj;
				
				switch (msg.what)
				{
				case CALLFUNC_LOG_EVENT_WITH_NAME:
					obj = (Object[]) msg.obj;
					logEventWithName((String)obj[0], (String)obj[1]);
					break;
				case CALLFUNC_SET_USER_ID:
					setUserId((String)msg.obj);
					break;
				case CALLFUNC_SET_USER_PROPERTY:
					obj = (Object[]) msg.obj;
					setUserProperty((String)obj[0], (String)obj[1]);
					break;
				case CALLFUNC_SET_CURRENT_SCREEN:
					obj = (Object[]) msg.obj;
					setCurrentScreen((String)obj[0], (String)obj[1]);
					break;
		        default:
		        	break;
				}
	        }
		};  
    }
	
	public void logEventWithName(String eventName, String dic)
	{
		if (_firebaseAnalytics == null)
		{
			Log.d("Firebase", "instance is null.");
		}
		else
		{
			// Malformed JSON yields a null bundle, which is passed on as the event's parameters.
			Bundle bundle = jsonStringToBundle(dic);
			_firebaseAnalytics.logEvent(eventName, bundle);
		}
	}
	
	public void setUserId(String userId)
	{
		if (_firebaseAnalytics == null)
		{
			Log.d("Firebase", "instance is null.");
		}
		else
		{
			_firebaseAnalytics.setUserId(userId);
		}
	}

	public void setUserProperty(String key, String value)
	{
		if (_firebaseAnalytics == null)
		{
			Log.d("Firebase", "instance is null.");
		}
		else
		{
			_firebaseAnalytics.setUserProperty(key, value);
		}
	}
	
	public void setCurrentScreen(String screenName, String screenClassOverride)
	{
		if (_firebaseAnalytics == null)
		{
			Log.d("Firebase", "instance is null.");
		}
		else
		{
			_firebaseAnalytics.setCurrentScreen((Activity) _context, screenName, screenClassOverride);
		}
	}
	
	/**
	 * These senders have no null check on the handler, so they need a constructed, unreleased
	 * instance.
	 */
	static public void staticLogEventWithName(String eventName, String dic)
    {
   		Message msg = new Message();
   		msg.what = CALLFUNC_LOG_EVENT_WITH_NAME;
   		Object[] obj = {eventName, dic};
   		msg.obj = obj;
   		_messageHandler.sendMessage(msg);
    }
	
	static public void staticSetUserId(String userId)
    {
		Message msg = new Message();
		msg.what = CALLFUNC_SET_USER_ID;
   		msg.obj = userId;
   		_messageHandler.sendMessage(msg);
    }
	
	static public void staticSetUserProperty(String key, String value)
    {
		Message msg = new Message();
		msg.what = CALLFUNC_SET_USER_PROPERTY;
		Object[] obj = {key, value};
    	msg.obj = obj;
    	_messageHandler.sendMessage(msg);
    }
	
	static public void staticSetCurrentScreen(String screenName, String screenClassOverride)
    {
		Message msg = new Message();
		msg.what = CALLFUNC_SET_CURRENT_SCREEN;
		Object[] obj = {screenName, screenClassOverride};
		msg.obj = obj;
		_messageHandler.sendMessage(msg);
    }
	
	public static Bundle jsonStringToBundle(String json)
	{
		// A JSON parse error is swallowed, leaving null as the result.
		Bundle bundle = null;
		try
		{
			JSONObject jsonObject = toJsonObject(json);
			bundle = jsonToBundle(jsonObject);
		}
		catch (JSONException e)
		{
		}
		return bundle;
	}

	public static JSONObject toJsonObject(String json) throws JSONException
	{
		return new JSONObject(json);
	}

	/**
	 * Every value is read with getString, so {"level":3} gives the string "3", and a nested object
	 * is stored as its JSON text.
	 */
	public static Bundle jsonToBundle(JSONObject jObject) throws JSONException
	{
		Bundle bundle = new Bundle();
		
		Iterator<String> iter = jObject.keys();
		while (iter.hasNext())
		{
			String key = iter.next();
			String value = jObject.getString(key);
			bundle.putString(key, value);
		}
		
		return bundle;
	}
}
