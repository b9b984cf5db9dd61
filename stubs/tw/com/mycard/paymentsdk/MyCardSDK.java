/*
 * Billing stand-in for the MyCard payment SDK, answering unpaid: it opens its pay screen
 * (PayActivity) for result with request code 9999, and that screen never reports a payment.
 */
package tw.com.mycard.paymentsdk;

import android.app.Activity;
import android.content.Intent;

public class MyCardSDK {

	public static final int REQUEST_CODE = 9999;

	private final Activity mActivity;

	public MyCardSDK(Activity activity) {
		mActivity = activity;
	}

	public void StartPayActivityForResult(boolean isDebug, String authCode) {
		Intent intent = new Intent(mActivity, PayActivity.class);
		intent.putExtra("isDebug", isDebug);
		intent.putExtra("authCode", authCode);
		mActivity.startActivityForResult(intent, REQUEST_CODE);
	}
}
