/*
 * Gives the synchronous BillingStore calls the listener style of in-app billing. Setup and
 * purchase ask BillingStore on the caller's thread, while the inventory is read on a new thread.
 * Every answer is posted to the main looper. A single mAsyncOperation name stops inventory and
 * purchase operations from overlapping, and the posted callback clears it. After dispose, no
 * posted answer runs.
 */
package com.renrabex.diabete.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.BillingStore;

/**
 * Client of the store's in-app billing service. Every listener is called on the main thread; the
 * inventory query runs on a thread of its own. One asynchronous operation at a time.
 */
public class IabHelper {
	private static final String LOG_TAG = "IabHelper";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private final String mPackageName;
	/**
	 * Bound to the main looper, so listeners run on the UI thread whichever thread queued them.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private boolean mDisposed = false;
	/**
	 * Name of the running operation, or null. flagStartAsync sets it; it is cleared when the
	 * answer is delivered or when flagEndAsync is called.
	 */
	private String mAsyncOperation = null;
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/** The key would check the store's signatures: the store stand-in signs nothing. */
	public IabHelper(Context ctx, String base64PublicKey) {
		mPackageName = ctx.getPackageName();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Asked at once. The listener still hears the answer later, through the main looper, and
		// never inside this call.
		final int response = BillingStore.isBillingSupported(mPackageName);
		logDebug("Billing supported: " + response);
		deliver(() -> listener.onIabSetupFinished(new IabResult(response,
				response == BillingStore.RESULT_OK ? "Setup successful." : "Billing unavailable.")));
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		flagStartAsync("queryInventory");
		new Thread(() -> {
			final Inventory inventory = new Inventory();
			// Each owned SKU becomes one Purchase; a SKU that appears twice keeps a single entry.
			for (String sku : BillingStore.getOwnedSkus(mPackageName)) {
				inventory.addPurchase(new Purchase(sku));
			}
			deliver(() -> {
				// The flag is cleared on the main thread just before the listener runs, so the
				// listener may start another operation.
				flagEndAsync();
				listener.onQueryInventoryFinished(new IabResult(BillingStore.RESULT_OK, "Inventory refresh successful."), inventory);
			});
		}).start();
	}

	public void launchPurchaseFlow(Activity act, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
		flagStartAsync("launchPurchaseFlow");
		// Kept so that handleActivityResult can claim this flow's results while the flow runs.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		// BillingStore.buy answers on the calling thread; only the callback waits for the main
		// looper.
		final int response = BillingStore.buy(mPackageName, sku);
		logDebug("Purchase of " + sku + ": " + response);
		deliver(() -> {
			flagEndAsync();
			mPurchaseListener = null;
			if (response == BillingStore.RESULT_OK) {
				// Only a response equal to RESULT_OK yields a Purchase; any other response passes
				// null.
				listener.onIabPurchaseFinished(new IabResult(response, "Purchase successful."), new Purchase(sku));
			} else {
				listener.onIabPurchaseFinished(new IabResult(response, "Purchase refused by the store: " + sku), null);
			}
		});
	}

	/** The store answers through the purchase listener: a result is ours only while our flow runs. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// True from launchPurchaseFlow until its answer is delivered or dispose runs, and only for
		// the same request code.
		return mPurchaseListener != null && requestCode == mRequestCode;
	}

	public void flagEndAsync() {
		mAsyncOperation = null;
	}

	public void dispose() {
		mDisposed = true;
		mPurchaseListener = null;
	}

	private void flagStartAsync(String operation) {
		if (mAsyncOperation != null) {
			// Starting a second operation before the first answer is delivered throws, for example
			// a purchase started while the inventory query runs.
			throw new IllegalStateException("Can't start " + operation + ": " + mAsyncOperation + " is in progress.");
		}
		mAsyncOperation = operation;
	}

	private void deliver(final Runnable r) {
		mHandler.post(() -> {
			// Answers posted before dispose but run after it are dropped.
			if (!mDisposed) r.run();
		});
	}

	private void logDebug(String msg) {
		if (mDebugLog) Log.d(LOG_TAG, msg);
	}
}
