package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Stand-in for Google's Mobile Ads SDK: there is no ad server here, so nothing ever loads. */
public class InterstitialAd {
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdListener listener;
	private String adUnitId;

	public InterstitialAd(Context context) {}

	public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
	public void setAdListener(AdListener listener) { this.listener = listener; }
	/**
	 * Always false here, while the SDK's returns true once an ad has loaded.
	 */
	public boolean isLoaded() { return false; }
	public void show() {}

	/** Reports, on the main thread, that no ad was found. */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener != null) listener.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL, "No ad server: no ad for " + adUnitId));
		});
	}
}
