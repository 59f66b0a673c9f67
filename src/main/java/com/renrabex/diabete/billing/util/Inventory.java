/*
 * Maps each owned SKU to its Purchase. The billing helper in this package fills it; callers can
 * only ask whether a SKU is owned.
 */
package com.renrabex.diabete.billing.util;

import java.util.HashMap;
import java.util.Map;

/** The purchases the store reported. */
public class Inventory {
	private final Map<String, Purchase> mPurchases = new HashMap<>();

	void addPurchase(Purchase p) {
		// A repeated SKU replaces the earlier entry.
		mPurchases.put(p.getSku(), p);
	}

	public boolean hasPurchase(String sku) {
		return mPurchases.containsKey(sku);
	}
}
