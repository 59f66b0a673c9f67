/*
 * Holds the SKU of one owned product; only code in this package can create one.
 */
package com.renrabex.diabete.billing.util;

/** A product the store says the user owns. */
public class Purchase {
	private final String mSku;

	Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() { return mSku; }
}
