/*
 * Buys the premium product as soon as billing is ready. A setup failure shows a long toast and
 * closes the activity; the purchase result is returned to the caller as RESULT_OK on success or
 * RESULT_CANCELED on failure.
 */
package com.renrabex.diabete.billing.helpers;

import android.app.Activity;
import android.os.Bundle;

import com.renrabex.diabete.billing.util.IabResult;
import com.renrabex.diabete.billing.util.Purchase;

public class PurchasePremiumActivity extends PurchaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    protected void dealWithIabSetupFailure() {
        popBurntToast("Sorry buying PREMIUM is not available at this current time");
        finish();
    }

    @Override
    protected void dealWithIabSetupSuccess() {
        purchaseItem("com.renrabex.diabete.premium");
    }

    @Override
    protected void dealWithPurchasePremiumSuccess(IabResult result, Purchase purchase) {
        super.dealWithPurchasePremiumSuccess(result, purchase);
        // Set after the base hook has raised the premium flag in Constants.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected void dealWithPurchaseFailed(IabResult result) {
        super.dealWithPurchaseFailed(result);
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
