/*
 * Contract for running billing callbacks on the GL thread.
 */
package jp.co.pelvimex.lib;

public interface FWPurchaseGooglePlayInterface
{
	public void runGLThreadFromPurchaseGooglePlay(Runnable runnable);
}
