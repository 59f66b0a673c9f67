/*
 * Walks the in-app purchase screens and the purchase check at start, using
 * BillingStore.setOwnedForTest to decide which products count as owned. The refused-purchase test
 * follows the chain by hand: an options row, then InAppActivity, then PurchasePremiumActivity,
 * then the cancelled result handed back. This is needed because Robolectric never runs a started
 * activity by itself. The number of groups on the reports tab tells whether premium content is
 * unlocked: three without premium and six with it. The await and reportGroups helpers are shared
 * with other tests in the package.
 */
package com.renrabex.diabete;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.android.vending.billing.BillingStore;
import com.renrabex.diabete.act.InAppActivity;
import com.renrabex.diabete.act.SplashScreenActivity;
import com.renrabex.diabete.billing.helpers.PurchasePremiumActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * Product id marked owned or not owned in BillingStore for premium; the home hint test expects
	 * this same string in its purchase intent.
	 */
	static final String PREMIUM = "com.renrabex.diabete.premium";

	@Before
	@After
	public void reset() {
		Constants.setInAppNoAdsPurchased(false);
		Constants.setInAppPremiumPurchased(false);
		BillingStore.setOwnedForTest(PREMIUM, false);
		BillingStore.setOwnedForTest("com.renrabex.diabete.noads", false);
	}

	/** Runs the main looper until cond holds (the inventory query answers from its own thread). */
	static void await(BooleanSupplier cond) throws InterruptedException {
		// At most 200 rounds of 10 ms give the condition about two seconds of real time; the final
		// assert fails the test if it never becomes true.
		for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(cond.getAsBoolean());
	}

	static int reportGroups(MainActivity m) {
		m.findViewById(R.id.btnTabReports).performClick();
		// Idling commits the tab switch so the expandable list is present before its adapter is
		// read.
		shadowOf(getMainLooper()).idle();
		return ((ExpandableListView) m.findViewById(R.id.extra_list)).getExpandableListAdapter().getGroupCount();
	}

	@Test
	public void buyPremiumIsRefusedAndUnlocksNothing() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnTabOptions).performClick();
		shadowOf(getMainLooper()).idle();
		ListView list = main.findViewById(android.R.id.list);
		// Row 5 of the options list is the one that starts InAppActivity for a result, as the next
		// line relies on.
		list.performItemClick(null, 5, 5);
		Intent toInApp = shadowOf(main).getNextStartedActivityForResult().intent;
		InAppActivity inApp = Robolectric.buildActivity(InAppActivity.class, toInApp).setup().get();
		ShadowActivity.IntentForResult toPurchase = shadowOf(inApp).getNextStartedActivityForResult();
		assertEquals(PurchasePremiumActivity.class.getName(), toPurchase.intent.getComponent().getClassName());
		PurchasePremiumActivity p = Robolectric.buildActivity(PurchasePremiumActivity.class, toPurchase.intent).setup().get();
		// Idling lets PurchasePremiumActivity finish itself with RESULT_CANCELED, the refusal this
		// test expects.
		shadowOf(getMainLooper()).idle();
		assertTrue(p.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
		// The cancelled result is handed back by hand, and afterwards neither flag is set and the
		// reports tab still shows three groups.
		shadowOf(inApp).receiveResult(toPurchase.intent, Activity.RESULT_CANCELED, null);
		assertFalse(Constants.isInAppPremiumPurchased());
		assertFalse(Constants.isInAppNoAdsPurchased());
		assertEquals(3, reportGroups(main));
	}

	@Test
	public void unknownProductOnlyShowsInApp() {
		// An id that is neither premium nor no-ads makes InAppActivity start no purchase screen
		// and stay open.
		Intent i = new Intent().putExtra("_INAPP_ID", "com.renrabex.diabete.other");
		InAppActivity inApp = Robolectric.buildActivity(InAppActivity.class, i).setup().get();
		assertNull(shadowOf(inApp).getNextStartedActivityForResult());
		assertFalse(inApp.isFinishing());
	}

	@Test
	public void ownedPremiumIsFoundAtStart() throws Exception {
		BillingStore.setOwnedForTest(PREMIUM, true);
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		await(Constants::isInAppPremiumPurchased);
		assertFalse(Constants.isInAppNoAdsPurchased());
		// Advancing five seconds releases the splash's delayed launch; its intent then builds
		// MainActivity, so the premium flag found at start reaches the reports tab.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals(6, reportGroups(main));
	}
}
