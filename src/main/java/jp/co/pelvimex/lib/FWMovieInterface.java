/*
 * Lets FWMovie hand callbacks to the thread running native GL code.
 */
package jp.co.pelvimex.lib;

public interface FWMovieInterface {
	public void runGLThreadFromMovie( Runnable callback );
}
