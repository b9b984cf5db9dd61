/*
 * Billing stand-in for the MyCard payment SDK: the name of the result extra (its JSON).
 */
package tw.com.mycard.paymentsdk.baseLib;

public class Config {

	public static final String PaySDK_Result = "PaySDK_Result";
}
