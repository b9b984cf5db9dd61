/*
 * Wraps the MobileAppTracker SDK for session and event tracking, and adds static entry points that
 * any thread can call. The constructor must run on a thread with a Looper, normally the main
 * thread, because it builds the shared static handler there. Each static call packs its arguments
 * into a Message whose what code picks a measureAction variant. The handler unpacks that message
 * on its own thread and calls the instance that created it. Device ids are set once at
 * construction, and the advertising id is filled in later from a background thread.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.mobileapptracker.MobileAppTracker;

import java.io.IOException;

public class MatHelper {
    /**
     * Message what codes. The handler switch and the static senders must agree on these values and
     * on the layout of each payload.
     */
    public static final int CALLFUNC_MEASURE_ACTION1 = 0;
    public static final int CALLFUNC_MEASURE_ACTION2 = 1;
    public static final int CALLFUNC_MEASURE_ACTION3 = 2;

    /**
     * Static so that the background id thread and later calls can reach it. release clears only
     * this field; the handler and the tracker are not touched.
     */
    protected static Context _context = null;
    MobileAppTracker _mobileAppTracker = null;
    /**
     * Shared by all instances. Constructing a second MatHelper replaces it, so later static calls
     * reach the newest instance.
     */
    protected static Handler _messageHandler = null;

    public MatHelper(Context context, String mobileAppTracking_advertiserId, String mobileAppTracking_conversionKey) {
        _context = context;

        // メインスレッドで呼ぶ
        createMessageHandler();

        MobileAppTracker.init(_context, mobileAppTracking_advertiserId, mobileAppTracking_conversionKey);
        _mobileAppTracker = MobileAppTracker.getInstance();

        // getAdvertisingIdInfo blocks on Play Services, so it runs off the constructor's thread.
        // Any listed failure, including a null Info that causes a NullPointerException, falls back
        // to the Android ID.
        new Thread(new Runnable() {
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(_context);
                    _mobileAppTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
                } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | NullPointerException e) {
                    _mobileAppTracker.setAndroidId(Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID));
                }
            }
        }).start();

        // Set at once on the calling thread, so an id is present before the background lookup
        // finishes. That lookup may later add the advertising id.
        _mobileAppTracker.setAndroidId(Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }


    public void release() {
        _context = null;
    }

    public void setReferralSources(Activity activity) {
        _mobileAppTracker.setReferralSources(activity);
    }

    public void measureSession() {
        _mobileAppTracker.measureSession();
    }

    protected void createMessageHandler() {
        // new Handler() binds to the Looper of the current thread, so every measureAction call
        // made through a message runs on the thread that constructed this object.
        _messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case CALLFUNC_MEASURE_ACTION1: {
                        String eventName = (String)msg.obj;
                        measureAction1(eventName);
                    }
                    break;
                    case CALLFUNC_MEASURE_ACTION2: {
                        // The payload order is fixed by staticMeasureAction2 as eventName, payout,
                        // currencyCode. A payload with a different type in a slot throws
                        // ClassCastException here.
                        Object[] paramArray = ((Object[])msg.obj);
                        String eventName = (String)paramArray[0];
                        Double payout = (Double)paramArray[1];
                        String currencyCode = (String)paramArray[2];
                        measureAction2(eventName, payout, currencyCode);
                    }
                    break;
                    case CALLFUNC_MEASURE_ACTION3: {
                        Object[] paramArray = ((Object[])msg.obj);
                        String eventName = (String)paramArray[0];
                        Double payout = (Double)paramArray[1];
                        String currencyCode = (String)paramArray[2];
                        // The fourth slot exists only in the ACTION3 payload built by
                        // staticMeasureAction3.
                        String refId = (String)paramArray[3];
                        measureAction3(eventName, payout, currencyCode, refId);
                    }
                    break;

                    default:
                    break;
                }
            }
        };
    }

    public void measureAction1(String eventName) {
        Log.d("MAT", "measureAction1: " + eventName);
        _mobileAppTracker.measureAction(eventName);
    }

    public void measureAction2(String eventName, Double payout, String currencyCode) {
        Log.d("MAT", "measureAction2: " + eventName + ", " + payout + ", " + currencyCode);
        _mobileAppTracker.measureAction(eventName, payout, currencyCode);
    }

    public void measureAction3(String eventName, Double payout, String currencyCode, String refId) {
        Log.d("MAT", "measureAction3: " + eventName + ", " + payout + ", " + currencyCode + ", " + refId);
        _mobileAppTracker.measureAction(eventName, payout, currencyCode, refId);
    }

    // メインスレッドではなくてもアクセス可能になる
    public static void staticMeasureAction1(String eventName) {
        // The handler stays null until a MatHelper has been constructed. Until then the event is
        // dropped without any error.
        if (_messageHandler != null) {            
            Message msg = new Message();
            msg.what = CALLFUNC_MEASURE_ACTION1;
            msg.obj = eventName;
            _messageHandler.sendMessage(msg);
        }
    }

    public static void staticMeasureAction2(String eventName, double payout, String currencyCode) {
        if (_messageHandler != null) {
            Message msg = new Message();
            msg.what = CALLFUNC_MEASURE_ACTION2;
            // payout is boxed because Message.obj carries a single Object, so all the arguments
            // travel together in one Object array.
            Object[] paramArray = {eventName, new Double(payout), currencyCode};
            msg.obj = paramArray;
            _messageHandler.sendMessage(msg);
        }
    }

    public static void staticMeasureAction3(String eventName, double payout, String currencyCode, String refId) {
        if (_messageHandler != null) {
            Message msg = new Message();
            msg.what = CALLFUNC_MEASURE_ACTION3;
            Object[] paramArray = {eventName, new Double(payout), currencyCode, refId};
            msg.obj = paramArray;
            _messageHandler.sendMessage(msg);
        }
    }
    
}
