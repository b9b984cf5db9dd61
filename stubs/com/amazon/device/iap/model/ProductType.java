/*
 * Billing stand-in for the Amazon in-app purchasing SDK: the kind of a product.
 */
package com.amazon.device.iap.model;

public enum ProductType {
	CONSUMABLE,
	ENTITLED,
	SUBSCRIPTION
}
