/*
 * Opens the billing screens from a given activity. The two purchase screens start for a result
 * with distinct request codes, so the caller's onActivityResult can tell them apart; each returns
 * RESULT_OK only after a successful buy.
 */
package com.renrabex.diabete.billing.helpers;

import android.app.Activity;
import android.content.Intent;

import com.renrabex.diabete.act.InAppActivity;

public class Navigator {
    public static final int REQUEST_NOADS_PURCHASE	 = 2012;
    public static final int REQUEST_PREMIUM_PURCHASE = 2013;

    private final Activity activity;

    public Navigator(Activity activity) {
        this.activity = activity;
    }

    /**
     * Plain start: no result comes back to the caller.
     */
    public void toInAppActivity() {
        Intent intent = new Intent(activity, InAppActivity.class);
        activity.startActivity(intent);
    }

    public void toPurchaseNoAdsActivityForResult() {
        Intent intent = new Intent(activity, PurchaseNoAdsActivity.class);
        activity.startActivityForResult(intent, REQUEST_NOADS_PURCHASE);
    }

    public void toPurchasePremiumActivityForResult() {
        Intent intent = new Intent(activity, PurchasePremiumActivity.class);
        activity.startActivityForResult(intent, REQUEST_PREMIUM_PURCHASE);
    }
    
    
}
