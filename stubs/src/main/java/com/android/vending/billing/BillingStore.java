package com.android.vending.billing;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the store's in-app billing service (there is no store here). Billing is supported,
 * no product is owned and every purchase is refused as unpaid. Only a test's own call to
 * setOwnedForTest marks a product owned; nothing in the app calls it.
 */
public final class BillingStore {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;

	private static final Set<String> owned = new HashSet<>();

	private BillingStore() {}

	public static int isBillingSupported(String packageName) {
		return RESULT_OK;
	}

	public static synchronized List<String> getOwnedSkus(String packageName) {
		return new ArrayList<>(owned);
	}

	/** The purchase is never paid. */
	public static int buy(String packageName, String sku) {
		return RESULT_USER_CANCELED;
	}

	/** For tests only. */
	public static synchronized void setOwnedForTest(String sku, boolean isOwned) {
		if (isOwned) owned.add(sku); else owned.remove(sku);
	}
}
