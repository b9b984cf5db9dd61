/*
 * Contract for running MyCard callbacks on the GL thread.
 */
package jp.co.pelvimex.lib;

public interface FWPurchaseMyCardInterface
{
	public void runGLThreadFromPurchaseMyCard(Runnable runnable);
}
