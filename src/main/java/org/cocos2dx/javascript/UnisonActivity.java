/*
 * Main Cocos2d-x game activity; it builds and owns the app's helper objects and forwards
 * lifecycle, activity-result, intent, key and permission events to them. Boolean fields act as
 * feature switches: a disabled feature leaves its field null, and later forwarders either
 * null-check the field or re-test the switch. The runGLThreadFrom callbacks all go to
 * runOnGLThread, so helper callbacks into the game run on the GL thread. Incoming VIEW links are
 * passed to permanent storage together with their URL scheme. Links that arrive while the activity
 * is already running are also reported to the game.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.example.games.basegameutils.GameHelper;
import com.sdkbox.plugin.SDKBox;

import en.co.atm.unison_mycard.R;

import jp.co.pelvimex.lib.FWMisc;
import jp.co.pelvimex.lib.FWMiscInterface;
import jp.co.pelvimex.lib.FWMovie;
import jp.co.pelvimex.lib.FWMovieInterface;
import jp.co.pelvimex.lib.FWPlayServices;
import jp.co.pelvimex.lib.FWPurchaseMyCard;
import jp.co.pelvimex.lib.FWPurchaseMyCardInterface;
import jp.co.pelvimex.lib.Firebase;
import jp.co.pelvimex.lib.LocationService;
import jp.co.pelvimex.lib.LocationServiceInterface;
import jp.co.pelvimex.lib.PermanentStorage;
import jp.co.pelvimex.lib.PermanentStorageInterface;
import jp.co.pelvimex.lib.RemoteNotification;
import jp.co.pelvimex.lib.cricketaudio.FWCricketAudio;
import jp.co.pelvimex.webview.FwWebViewInterface;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.plugin.FacebookWrapper;
import org.cocos2dx.plugin.PluginWrapper;

public class UnisonActivity extends Cocos2dxActivity
	implements
		GameHelper.GameHelperListener,
		FwWebViewInterface,
		FWMovieInterface,
		LocationServiceInterface,
		RunGLThreadInterface,
		FWPurchaseMyCardInterface,
		FWMiscInterface,
        ActivityCompat.OnRequestPermissionsResultCallback,
        PermanentStorageInterface
{
	public static final String TapjoyConnectKey = "YOUR_TAPJOY_CONNECT_KEY";

	public static final String MobileAppTraking_AdvertiserId = "YOUR_MAT_ADVERTISER_ID";
	public static final String MobileAppTraking_ConversionKey = "YOUR_MAT_CONVERSION_KEY";

	protected static final String[] CONSUME_ITEM_IDS = {
		"unison_en_gem_100",
		"unison_en_gem_500",
		"unison_en_gem_900",
		"unison_en_gem_2000",
		"unison_en_gem_3800",
		"unison_en_gem_5000",
		"unison_en_gem_8800"
	};

    /**
     * Holds the last link received by onNewIntent. It is read later on the GL thread.
     */
    Uri _uri;

	/**
	 * Read in onCreate and in the lifecycle forwarders. Changing a switch also changes which
	 * helper fields can be null.
	 */
	boolean _playServicesEnable = false;
	boolean _facebookEnable = false;
	boolean _matEnable = true;
	boolean _locationEnable = true;
    boolean _mbaasEnable = true;
    boolean _tapjoyEnable = true;
	boolean _tapjoyDebug = false;
	boolean _ckAudioEnable = true;
	boolean _sdkboxEnable = true;
	boolean _firebaseEnable = true;

    UnisonWebView _webView = null;
    FWMisc _misc = null;
    FWPlayServices _playServices = null;
    LocalNotification _localNotification = null;
    FWMovie _movie = null;
    MatHelper _matHelper = null;
	LocationService _locationService = null;
	PermanentStorage _permanentStorage = null;
	RemoteNotification _remoteNotification;
	LocalPush _localPush;
	Firebase _firebase;
	FWPurchaseMyCard _purchaseMyCard;

	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		// The native libraries are loaded first, before the base activity's onCreate runs.
		System.loadLibrary("js");
		System.loadLibrary("adcolony");
		
        super.onCreate(savedInstanceState);

		mBgView.setImageResource(R.raw.common_bg_back);
		mBgView.setScaleType(ImageView.ScaleType.FIT_XY);

		// The web view is added before the movie view, so in the frame layout the movie view is
		// drawn above it.
		_webView = new UnisonWebView(this, this);
		_webView.initialize();
		mFrameLayout.addView(_webView);

		if (_ckAudioEnable) {
			FWCricketAudio.init(getApplicationContext());
		}

		_misc = new FWMisc(this, this);

		if (_playServicesEnable) {
			_playServices = new FWPlayServices(this, this);
		}

		_localNotification = new LocalNotification();
		_localNotification.initialize(this);

    	_movie = new FWMovie(this, this);
    	_movie.initialize(getWindowManager().getDefaultDisplay());
    	mFrameLayout.addView(_movie);
    	
    	if (_matEnable) {
    		_matHelper = new MatHelper(this, MobileAppTraking_AdvertiserId, MobileAppTraking_ConversionKey);
    	}
    	
    	// Permanent storage must exist before the link handling below, which writes into it.
    	_permanentStorage = new PermanentStorage(this, this);
    	_permanentStorage.initialize();
    	
		if (_mbaasEnable) {
			// Push setup runs only when Play Services reports SUCCESS; otherwise
			// _remoteNotification stays null.
			final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if (resultCode == ConnectionResult.SUCCESS) {
				Log.d("PlayServices", "This device is supported.");

				_remoteNotification = new RemoteNotification(this);
				_remoteNotification.initialize(UnisonActivity.class);
				_remoteNotification.initProd();
				_remoteNotification.trackAppOpened(getIntent());
			} else {
				Log.d("PlayServices", "This device is not supported.");
			}
		}

        if (_locationEnable) {
            _locationService = new LocationService(this, this);
            _locationService.initialize();
        }

		_localPush = new LocalPush();
		_localPush.initialize(this);

		Intent intent = getIntent();
		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = intent.getData();
			if (null != uri) {
				String uriString = uri.toString();
				int idx = uriString.indexOf("://");
				if (-1 < idx) {
					String scheme = uriString.substring(0, idx);
					_permanentStorage.setBinaryStringForKey(uriString, scheme);
				}
			}
		}
		
		if (_sdkboxEnable) {
			SDKBox.init(this);
		}
		
		if (_firebaseEnable) {
			_firebase = new Firebase(this);
		}
		
		_purchaseMyCard = new FWPurchaseMyCard(this, this);
	}

	@Override
	protected void onDestroy() {
		// super.onDestroy runs first. Each helper is then released and its field set to null. The
		// null checks also skip features that were never created.
		super.onDestroy();

		if (_webView != null) {
			_webView.release();
			_webView = null;
		}

		if (_misc != null) {
			_misc.release();
			_misc = null;
		}

		if (_playServices != null) {
			_playServices.release();
			_playServices = null;
		}

		if (_localNotification != null) {
			_localNotification.release();
			_localNotification = null;
		}

		if (_movie != null) {
			_movie.release();
			_movie = null;
		}

		if (_matHelper != null) {
			_matHelper.release();
			_matHelper = null;
		}
		
		if (_permanentStorage != null) {
			_permanentStorage.release();
			_permanentStorage = null;
		}
		
		if (_remoteNotification != null) {
			_remoteNotification.release();
			_remoteNotification = null;
		}
		
		if (_locationService != null) {
			_locationService.release();
			_locationService = null;
		}
		
		if( _localPush != null ) {
			_localPush.release();
			_localPush = null;
		}
		
		if( _firebase != null ) {
			_firebase.release();
			_firebase = null;
		}
		
		if( _purchaseMyCard != null ) {
			_purchaseMyCard.release();
			_purchaseMyCard = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// setIntent makes later getIntent calls return this intent instead of the launch intent.
		setIntent(intent);

		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			// Same scheme handling as in onCreate. Here the running game is also told about the
			// link, through the misc helper on the GL thread.
			_uri = intent.getData();
			if (_uri != null) {
				Log.d("onNewIntent", "URI= " + _uri.toString());

				String uriString = _uri.toString();
				int idx = uriString.indexOf("://");

				if (-1 < idx) {
					String scheme = uriString.substring(0, idx);
					_permanentStorage.setBinaryStringForKey(uriString, scheme);
				}

				runOnGLThread(new Runnable() {
					public void run() {
						_misc.callOnBrowserCallback(uriString);
					}
				});
			}
		}
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
	    Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
	    // The EGL config is set before the view is returned to the base activity. The Facebook
	    // plugin is tied to this view only when that feature is enabled.
	    glSurfaceView.setEGLConfigChooser(new ConfigChooser(5, 6, 5, 0, 16, 8));

		if (_facebookEnable) {
			PluginWrapper.init(this);
		    PluginWrapper.setGLSurfaceView(glSurfaceView);
		    FacebookWrapper.onCreate(this);
		}

		return glSurfaceView;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is forwarded to all active helpers, whatever its request code.
		super.onActivityResult(requestCode, resultCode, data);
		
		if (_playServices != null) {
			_playServices.onActivityResult(requestCode, resultCode, data);
		}
		
		if (_facebookEnable) {
			FacebookWrapper.onAcitivityResult(requestCode, resultCode, data);
		}
		
		if (_sdkboxEnable) {
			SDKBox.onActivityResult(requestCode, resultCode, data);
		}

		if (_permanentStorage != null) {
			_permanentStorage.onActivityResult(requestCode, resultCode, data);
		}

		if (_purchaseMyCard != null) {
			_purchaseMyCard.onActivityResult(requestCode, resultCode, data);
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// Back is always reported as handled and super.onKeyDown is never called, so all other
    	// keys return false. Back reaches the web view only while it is visible.
    	boolean ret = false;

        if(keyCode == KeyEvent.KEYCODE_BACK){
        	ret = true;
        	
        	if (_webView.getVisibility() == View.VISIBLE) {
        		_webView.pushBackKey();
        	}
        }
        
        return ret;
    }

    @Override
    protected void onStart() {
		super.onStart();

		if (_playServices != null) {
			_playServices.onStart(this);
		}
		
		if (_sdkboxEnable) {
			SDKBox.onStart();
		}
	}
	
	@Override
    protected void onStop() {
		// Helpers stop before super.onStop runs, the reverse of onStart, where super runs first.
		if (_playServices != null) {
			_playServices.onStop();
		}

		if (_sdkboxEnable) {
			SDKBox.onStop();
		}

		super.onStop();
	}

    @Override
    protected void onPause() {
    	super.onPause();
    	
		// No null checks are needed: _webView and _movie are always created in onCreate.
		_webView.onPause();
		_movie.onPause();
		
		if (_locationService != null) {
			_locationService.onPause();
		}

		if (_sdkboxEnable) {
			SDKBox.onPause();
		}
    }

    @Override
    protected void onResume() {
    	super.onResume();

		_movie.onResume();
    	_webView.onResume();
    	
        // Referral sources and a session are recorded on every resume, not only at first launch.
        if (_matHelper != null) {
            _matHelper.setReferralSources(this);
        	_matHelper.measureSession();
        }
        
        if (_locationService != null) {
        	_locationService.onResume();
        }

		if (_sdkboxEnable) {
			SDKBox.onResume();
		}
    }

    @Override
	public void onBackPressed() {
		super.onBackPressed();

		if (_sdkboxEnable) {
			SDKBox.onBackPressed();
		}
	}

	@Override
	public void onSignInSucceeded() {
        Log.d("PlayServices", "onSignInSucceeded");
	}

	@Override
	public void onSignInFailed() {
		Log.d("PlayServices", "onSignInFailed");
	}
	
	@Override
	public void runGLThreadFromWebView(Runnable r) {
		runOnGLThread(r);
	}

	@Override
	public void runGLThreadFromMovie(Runnable r) {
		runOnGLThread(r);
	}

	@Override
	public void runGLThreadFromLocationService(Runnable r) {
		runOnGLThread(r);
	}

	public void runGLThreadFromTapjoyIntegration(Runnable r) {
		runOnGLThread(r);
	}

	@Override
	public void runGLThreadFromMisc(Runnable r) {
		runOnGLThread(r);
	}

	@Override
	public void runGLThread(Runnable r) {
		runOnGLThread(r);
	}
	
	@Override
	public void runGLThreadFromPermanentStorage(Runnable r) {
		runOnGLThread(r);
	}
	
	@Override
	public void runGLThreadFromPurchaseMyCard(Runnable r) {
		runOnGLThread(r);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (_facebookEnable) {
			FacebookWrapper.onSaveInstanceState(outState);
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if( LocationService.PERMISSION_REQUEST_CODE == requestCode ) {
            if( _locationService != null ) {
                _locationService.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } else if( PermanentStorage.PERMISSION_REQUEST_CODE == requestCode ) {
            if( _permanentStorage != null ) {
                _permanentStorage.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
