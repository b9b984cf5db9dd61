package jp.co.pelvimex.lib;

import android.os.Build;

import java.lang.reflect.Method;

/**
 * Tells which media player the device's framework plays through. Before KitKat only AwesomePlayer
 * exists and from Marshmallow only NuPlayer; on KitKat NuPlayer can be selected and on Lollipop
 * AwesomePlayer can, each through a system property.
 */
public class NuPlayerDetector {

	protected static final String USE_NUPLAYER_PROPERTY = "persist.sys.media.use-nuplayer";
	protected static final String USE_AWESOME_PROPERTY = "persist.sys.media.use-awesome";

	public static boolean isUsingNuPlayer() {
		int sdk = Build.VERSION.SDK_INT;
		if( sdk < Build.VERSION_CODES.KITKAT ) {
			return false;
		}
		if( sdk < Build.VERSION_CODES.LOLLIPOP ) {
			return getBooleanProperty( USE_NUPLAYER_PROPERTY );
		}
		if( sdk < Build.VERSION_CODES.M ) {
			return !getBooleanProperty( USE_AWESOME_PROPERTY );
		}
		return true;
	}

	// android.os.SystemProperties is hidden from apps, so it is reached by reflection.
	protected static boolean getBooleanProperty( String key ) {
		try {
			Class<?> systemProperties = Class.forName( "android.os.SystemProperties" );
			Method getBoolean = systemProperties.getMethod( "getBoolean", String.class, boolean.class );
			return (Boolean)getBoolean.invoke( null, key, false );
		} catch( Exception e ) {
			return false;
		}
	}
}
