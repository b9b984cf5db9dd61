/*
 * Lets FWMisc hand callbacks to the thread that runs native GL code.
 */
package jp.co.pelvimex.lib;

public interface FWMiscInterface {
	public void runGLThreadFromMisc( Runnable callback );
}
