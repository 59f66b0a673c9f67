/*
 * Drives the splash screen and the home screen under Robolectric to check when ads run and when
 * the next screen opens. The splash tests let some real time pass while running only the tasks
 * already due. They then advance the main looper's clock by five seconds, which releases the
 * delayed launch of MainActivity. The banner test compares two MainActivity instances: one with
 * nothing owned, and one with the no-ads product marked owned in BillingStore.
 */
package com.renrabex.diabete;

import static android.os.Looper.getMainLooper;
import static com.renrabex.diabete.BillingTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.android.vending.billing.BillingStore;
import com.google.android.gms.ads.AdView;
import com.renrabex.diabete.act.SplashScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	/**
	 * Reuses BillingTest's reset so purchase flags and owned products are cleared both before and
	 * after each test, keeping one test's purchase out of the next.
	 */
	@Before
	@After
	public void reset() {
		new BillingTest().reset();
	}

	@Test
	public void splashRunsItsAdPathThenOpensMain() throws Exception {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// Twenty rounds of a 10 ms sleep plus idle give about 200 ms of real time for work posted
		// back to the main thread, without moving the looper clock, so the launch must still be
		// pending.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		assertNull(shadowOf(splash).getNextStartedActivity());
		// Advancing the clock by five seconds runs the splash's delayed work, after which exactly
		// one MainActivity start is recorded and the splash is finishing.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
		assertFalse(Constants.isInAppNoAdsPurchased() || Constants.isInAppPremiumPurchased());
	}

	@Test
	public void leavingDuringTheSplashOpensNothingLater() {
		ActivityController<SplashScreenActivity> ctrl = Robolectric.buildActivity(SplashScreenActivity.class).setup();
		ctrl.get().onBackPressed();
		ctrl.pause().stop().destroy();
		// Back press and full teardown happen before the clock moves, so the five seconds run here
		// must not start any activity.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertNull(shadowOf(ctrl.get()).getNextStartedActivity());
	}

	@Test
	public void homeShowsBannerUntilNoAdsBought() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup mainview = main.findViewById(R.id.mainview);
		await(() -> mainview.getChildAt(0) instanceof AdView);

		BillingStore.setOwnedForTest("com.renrabex.diabete.noads", true);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup other = main.findViewById(R.id.mainview);
		// Waiting for the flag first makes the AdView check below run only after the owned no-ads
		// product has been seen.
		await(Constants::isInAppNoAdsPurchased);
		for (int i = 0; i < other.getChildCount(); i++) assertFalse(other.getChildAt(i) instanceof AdView);
	}
}
