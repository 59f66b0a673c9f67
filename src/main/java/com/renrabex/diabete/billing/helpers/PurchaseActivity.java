/*
 * Base activity that buys one product and closes. onCreate sets RESULT_CANCELED as the default,
 * creates the IabHelper and starts setup with this activity as the listener. The setup outcome
 * goes to the subclass hooks; a subclass calls purchaseItem on success. The store's result comes
 * back through onActivityResult into the helper, which calls onIabPurchaseFinished, and that
 * method routes by SKU to a hook that sets the matching Constants flag. onDestroy disposes the
 * helper.
 */
package com.renrabex.diabete.billing.helpers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.renrabex.diabete.Constants;
import com.renrabex.diabete.R;
import com.renrabex.diabete.billing.util.IabHelper;
import com.renrabex.diabete.billing.util.IabResult;
import com.renrabex.diabete.billing.util.Purchase;

public abstract class PurchaseActivity extends GenericActivity implements IabHelper.OnIabSetupFinishedListener, IabHelper.OnIabPurchaseFinishedListener {
	private final String LOG_TAG = getClass().getSimpleName();

    private IabHelper billingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        // A back press or an early finish therefore reports cancelled to the caller.
        setResult(Activity.RESULT_CANCELED);

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        billingHelper = new IabHelper(this, base64EncodedPublicKey);

        billingHelper.startSetup(this);
    }

    public void onIabSetupFinished(IabResult result) {
        if (result.isSuccess()) {
        	Log.i(LOG_TAG, "In-app Billing set up"+result);
            dealWithIabSetupSuccess();
        } else {
        	Log.i(LOG_TAG, "Problem setting up In-app Billing: "+result);
            dealWithIabSetupFailure();
        }
    }

    protected abstract void dealWithIabSetupFailure();

    protected abstract void dealWithIabSetupSuccess();

    /**
     * Launches the store flow with request code 123; its result returns through onActivityResult
     * below.
     */
    protected void purchaseItem(String sku) {
        if (billingHelper != null) {
        	billingHelper.flagEndAsync();
        }

        billingHelper.launchPurchaseFlow(this, sku, 123, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper is nulled in onDestroy, so late results are ignored.
        if (billingHelper == null) return;

        // Results the helper does not recognise as its own go to the default handling.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        if (result.isFailure()) {
            dealWithPurchaseFailed(result);
        } else {
            // A successful purchase of any other SKU reaches no hook and only finishes.
            if ("com.renrabex.diabete.noads".equals(purchase.getSku())) {
                dealWithPurchaseNoAdsSuccess(result, purchase);
            } else if ("com.renrabex.diabete.premium".equals(purchase.getSku())) {
                dealWithPurchasePremiumSuccess(result, purchase);
            }
        }
        // Reached on every path, so the activity always closes after the store answers.
        finish();
    }

    protected void dealWithPurchaseFailed(IabResult result) {
    	Log.i(LOG_TAG, "Error purchasing: " + result);
    }
    protected void dealWithPurchaseNoAdsSuccess(IabResult result, Purchase purchase) {
    	Log.i(LOG_TAG, "Item purchased: " + result);
        Constants.setInAppNoAdsPurchased(true);
    }
    protected void dealWithPurchasePremiumSuccess(IabResult result, Purchase purchase) {
    	Log.i(LOG_TAG, "Item purchased: " + result);
        Constants.setInAppPremiumPurchased(true);
    }

    @Override
    protected void onDestroy() {
        disposeBillingHelper();
        super.onDestroy();
    }

    private void disposeBillingHelper() {
        if (billingHelper != null) {
        	billingHelper.dispose();
        }
        // Cleared so onActivityResult returns early once the helper is gone.
        billingHelper = null;
    }
}
