/*
 * Billing stand-in for the MyCard payment SDK's pay screen. There is no MyCard service here, so
 * the screen ends at once, cancelled, and never reports a payment.
 */
package tw.com.mycard.paymentsdk;

import android.app.Activity;
import android.os.Bundle;

public class PayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
