/*
 * Lets PermanentStorage run its native callbacks on the GL thread.
 */
package jp.co.pelvimex.lib;

public interface PermanentStorageInterface {
	public void runGLThreadFromPermanentStorage(Runnable runnable);
}
