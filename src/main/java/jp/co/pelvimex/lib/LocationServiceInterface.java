/*
 * Lets LocationService run its native callbacks on the GL thread.
 */
package jp.co.pelvimex.lib;

public interface LocationServiceInterface {     
	public void runGLThreadFromLocationService(Runnable runnable);
}
