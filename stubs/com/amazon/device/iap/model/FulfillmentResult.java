/*
 * Billing stand-in for the Amazon in-app purchasing SDK: the outcome reported for a receipt.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
	FULFILLED,
	UNAVAILABLE
}
