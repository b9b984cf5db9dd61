/*
 * Wraps Android's LocationManager so native code can start and stop location updates and receive
 * fixes. The static entry points post messages to a Handler created with the instance, so
 * startService and stopService run on that Handler's thread. Every result reaches the native
 * callbacks through LocationServiceInterface on the GL thread. The constructor records the shared
 * instance, and initialize must run before any start or enable check because it fetches the
 * LocationManager. A start checks the fine-location permission, then whether any non-passive
 * provider is enabled, then registers each such provider and reports a status code.
 */
package jp.co.pelvimex.lib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.List;

public class LocationService implements LocationListener {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; the
     * host activity has to forward its permission results here for a start that waited on the
     * dialog to continue.
     */
    public static final int PERMISSION_REQUEST_CODE		= 15291445;

	// 利用可能な状態
	// Location service was started. "Location service" can use. 
	public static final int STATUS_OK                   = 0; 
	// Location service was invalid. "Location service" can not use. 
	public static final int STATUS_INVALID              = 1;
	// Location service is disabled or no provider could be started.  
	public static final int STATUS_USER_CANCEL          = 2;
	// Location permission was not granted.  
	public static final int STATUS_UNAUTHORIZED         = 3;


	private LocationManager _locationManager;
	/**
	 * Last fix delivered by onLocationChanged; null until the first one arrives.
	 */
	private Location			_location;
	private	Context				_context;
	/**
	 * True while this object is registered with the LocationManager; stopService only calls
	 * removeUpdates when it is set.
	 */
	private	boolean				_isRequestLocationService;
	/**
	 * Runs each native callback on the GL thread.
	 */
	private LocationServiceInterface	_locationServiceInterface;


	// スタティック---------------------------------------------
	protected static Handler _messageHandler;
	/**
	 * Set by every constructor call, so the static entry points act on the most recently built
	 * instance.
	 */
	protected static LocationService _instance;

	/**
	 * Message codes the handler maps to startService and stopService.
	 */
	protected static final int CALLFUNC_STARTSERVICE              = 1;
	protected static final int CALLFUNC_STOPSERVICE               = 2;

	/**
	 * Result of the last full provider check in isServiceEnable; a permission failure returns
	 * before it is reset, leaving the previous value.
	 */
	protected static boolean _serviceEnable = false;
	//----------------------------------------------------------

    // 初期化---------------------------------------------------
	public LocationService(Context context, LocationServiceInterface locationServiceInterface) {
		this._context				= context;
		this._locationServiceInterface = locationServiceInterface;
		_instance = this;

        // The no-argument Handler binds to the Looper of the current thread, so the constructor
        // must run on a thread that has one; queued starts and stops later run there.
        createMessageHandler();
	}

	public void initialize()
	{
		this._isRequestLocationService = false;
		// Must happen before startService or isServiceEnable, which use _locationManager without a
		// null check.
		_locationManager = (LocationManager)this._context.getSystemService(Context.LOCATION_SERVICE);

		// The return value is discarded; the call only refreshes _serviceEnable.
		this.isServiceEnable();
	}

    protected void createMessageHandler() {
        _messageHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case CALLFUNC_STARTSERVICE:
                        LocationService.this.startService();
                        break;
                    case CALLFUNC_STOPSERVICE:
                        LocationService.this.stopService();
                        break;
                }

            }
        };
    }

    public void release() {
		stopService();
		// Drops any start or stop messages still queued, so none runs after the context is cleared
		// below.
		_messageHandler.removeCallbacksAndMessages(null);

		_locationManager					= null;
		_context							= null;
	}

	public void onResume() {
		
	}

	public void onPause() {
		// Updates stop here but onResume does not register them again, so a new start is needed
		// after the pause.
		stopService();
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only a single granted result counts; an empty array, as from a cancelled dialog,
            // falls to the unauthorized branch.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Runs the start again now that the permission check at its top passes.
                startService();
            } else {
				this._locationServiceInterface.runGLThreadFromLocationService(new Runnable() {
					public void run() {
						onStartServiceCallback(STATUS_UNAUTHORIZED);
					}
				});
                // Permission was not granted, not can use location service 
            }
        }
	}
	//----------------------------------------------------------


    // ロケーションの監視／状態確認-------------------------------
	public boolean isServiceEnable() {

		if (this._context == null) {
			return false;
		}

		// Permission check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below Android M the permission is granted at install, so only newer versions check
            // at run time.
            if (ContextCompat.checkSelfPermission(this._context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Permission was not granted, not can use location service 
                return false;
            }
        }

		_serviceEnable = false;

		// getProviders(true) lists only enabled providers; the passive one is skipped because it
		// only delivers fixes requested by others.
		List<String> providers = _locationManager.getProviders(true);
		for (String provider : providers) {
			// パッシブプロバイダはチェックに加えない。
			if (!provider.equals(LocationManager.PASSIVE_PROVIDER)) {
				// OR-accumulates, so one enabled provider is enough: with gps and network listed
				// and only network enabled, the result is true.
				_serviceEnable = _serviceEnable || _locationManager.isProviderEnabled(provider);
			}
		}

		return _serviceEnable;
	}

	public Location getLocation() {
		return _location;
	}

	public boolean startService() {

		Log.d("LocationService", "startService");
		
		// Permission check 
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this._context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION };
                // The cast requires the context to be an Activity; the answer arrives later in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions((Activity)this._context, permissions, PERMISSION_REQUEST_CODE);

				return false; // Waiting for the permission result.
            }
        }
        
		// Location service disable
		if (!isServiceEnable()) {
			
			this._locationServiceInterface.runGLThreadFromLocationService(new Runnable() {
				public void run() {
					onStartServiceCallback(STATUS_USER_CANCEL);
				}
			});

			return false;
		}
		
		// 起動前に一度マネージャをリセットする
		stopService();

		// stopService above also cleared _isRequestLocationService, so the flag set in this loop
		// reflects only this pass.
		List<String> providers = _locationManager.getProviders(true);
		for (String provider : providers) {

			// パッシブプロバイダは更新登録に加えない。
			if (!provider.equals(LocationManager.PASSIVE_PROVIDER)) {

				// 更新間隔5000ms、移動距離10mごとに更新
				_locationManager.requestLocationUpdates(provider, 5000, 10, this);

				// requestLocationUpdate()が呼ばれたことを記憶する。
				_isRequestLocationService = true;
			}
		}

		// 全てのLocationProvider(Network/GPS)が使用できない場合、
		// _isRequestLocationSevice=falseとしてコールバック
		this._locationServiceInterface.runGLThreadFromLocationService(new Runnable() {
			public void run() {
				// STATUS_USER_CANCEL is reported here only when the loop found no non-passive
				// provider to register.
				onStartServiceCallback(_isRequestLocationService ? STATUS_OK : STATUS_USER_CANCEL);
			}
		});
    	// true means updates were requested; the status itself reaches native code asynchronously
    	// through onStartServiceCallback.
    	return true;
	}
	
	public void stopService() {
		if (_isRequestLocationService) {
			// ロケーションの更新登録を解除
			Log.d("LocationService", "stopService");
			// Removes this listener from every provider it was registered with in startService.
			_locationManager.removeUpdates(this);
			_isRequestLocationService = false;
		}
	}
	//----------------------------------------------------------

	// イベント系-----------------------------------------------
	@Override
	public void onLocationChanged(final Location location) {
		Log.d("LocationService", "onLocationChanged");

		_location = location; 
		Log.d("LocationService", "latitude:" + _location.getLatitude() + ", longitude:" + _location.getLongitude());

		// ネイティブ側のコールバック
		this._locationServiceInterface.runGLThreadFromLocationService(new Runnable() {
            public void run() {
				// Uses the captured location rather than _location, so a newer fix arriving before
				// this runs does not change what this call reports.
				onUpdateLocationCallback(location.getLatitude(), location.getLongitude());
            }
        });
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}



	public static boolean staticIsServiceEnable() {

		// A null handler means no instance was ever built, so there is nothing to ask.
		if (LocationService._messageHandler == null) {
			return false;
		} else {
			// Checked on the calling thread, so the answer is the current state.
			return LocationService._instance.isServiceEnable();
		}
	}
	
	public static boolean staticStartService() {
		
		if (LocationService._messageHandler == null) {
			return false;
		}
		
		Message msg = new Message();
		msg.what = CALLFUNC_STARTSERVICE;
		// Queued rather than called directly so startService runs on the handler's thread; true
		// only means the message was posted, not that updates began.
		LocationService._messageHandler.sendMessage(msg);

        return true;
	}
	
	public static void staticStopService() {

		if (LocationService._messageHandler == null) {
			return;
		}
		
		Message msg = new Message();
		msg.what = CALLFUNC_STOPSERVICE;
		// Queued like a start, so it runs after any start posted earlier.
		LocationService._messageHandler.sendMessage(msg);

	}

	// Native call back function
    native public static void onUpdateLocationCallback(double latitude, double longitude); 
    /**
     * Receives one of the STATUS_ codes.
     */
    native public static void onStartServiceCallback(int status);
}
