package jp.co.pelvimex.lib;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.nifty.cloud.mb.core.DoneCallback;
import com.nifty.cloud.mb.core.NCMB;
import com.nifty.cloud.mb.core.NCMBInstallation;
import com.nifty.cloud.mb.core.NCMBPush;

/**
 * Remote push through the mobile backend whose listener service (RemoteNotificationService) builds
 * the notifications. initProd starts the backend with the production keys and registers this
 * device for push; trackAppOpened reports a start that came from a tapped push.
 */
public class RemoteNotification {

	protected static final String TAG = "RemoteNotification";

	public static final String PROD_APPLICATION_KEY = "YOUR_NCMB_APPLICATION_KEY";
	public static final String PROD_CLIENT_KEY = "YOUR_NCMB_CLIENT_KEY";
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	protected Activity _activity;
	// プッシュから開くアクティビティ
	protected Class _startActivity;

	public RemoteNotification( Activity activity ) {
		_activity = activity;
	}

	public void initialize( Class startActivity ) {
		_startActivity = startActivity;
	}

	public void initProd() {
		NCMB.initialize( _activity, PROD_APPLICATION_KEY, PROD_CLIENT_KEY );

		// 端末をプッシュ通知先として登録する
		final NCMBInstallation installation = NCMBInstallation.getCurrentInstallation();
		installation.getRegistrationIdInBackground( SENDER_ID, new DoneCallback() {
			@Override
			public void done( Exception e ) {
				if( e != null ) {
					Log.e( TAG, "registration failed", e );
					return;
				}
				installation.saveInBackground( new DoneCallback() {
					@Override
					public void done( Exception e ) {
						Log.d( TAG, e == null ? "installation saved" : "installation not saved: " + e );
					}
				});
			}
		});
	}

	// プッシュ通知をタップして起動された場合のみ開封を通知する
	public void trackAppOpened( Intent intent ) {
		if( intent != null && intent.hasExtra( NCMBPush.PUSH_ID ) ) {
			Log.d( TAG, "opened from push into " + _startActivity );
			NCMBPush.trackAppOpened( intent );
		}
	}

	public void release() {
		_activity = null;
		_startActivity = null;
	}
}
