/*
 * Receives each Amazon purchasing response as a status code plus JSON. MyPurchasingListener calls
 * it and FWPurchaseAmazon implements it.
 */
package jp.co.pelvimex.amazon;

public interface FWPurchaseAmazonCallbackInterface {
	public void onUserDataCallBack(final int reponse, final String jsopnStr);
	public void onProductDataCallBack(final int reponse, final String jsopnStr);
	public void onPurchaseUpdatesCallBack(final int reponse, final String jsopnStr);
	public void onPurchaseCallBack(final int reponse, final String jsopnStr);
}
