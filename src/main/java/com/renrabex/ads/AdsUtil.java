/*
 * Builds the app's ad objects: a default request configuration, plus interstitial and banner ads
 * whose first load starts as soon as they are created. Callers get the ad back right away. They
 * must show the interstitial, or place the banner in a layout, themselves.
 */
package com.renrabex.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.RequestConfiguration;

/** The app's ad requests: configuration, interstitial and banner. */
public class AdsUtil {

	public static RequestConfiguration getMyRequestConfiguration() {
		return new RequestConfiguration.Builder().build();
	}

	/** True about once in n calls. */
	public static boolean random1ChanceOverTotal(int n) {
		// The product lies in [0, n), so its integer part is 0 with chance 1/n. For n = 4, only
		// draws below 0.25 give true. An n of 1, or of 0, always gives true.
		return (int) (Math.random() * n) == 0;
	}

	public static InterstitialAd createMyInterstitialAdAndLoadIt(Activity activity, String adUnitId) {
		InterstitialAd interstitial = new InterstitialAd(activity);
		interstitial.setAdUnitId(adUnitId);
		interstitial.loadAd(new AdRequest.Builder().build());
		return interstitial;
	}

	public static AdView createMyBannerAdViewAndLoadIt(Activity activity, String adUnitId) {
		AdView adView = new AdView(activity);
		// The banner size and unit id are set before loadAd, which needs both.
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(adUnitId);
		adView.loadAd(new AdRequest.Builder().build());
		return adView;
	}
}
