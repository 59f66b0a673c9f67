package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** Stand-in for Google's Mobile Ads SDK: there is no ad server here, so nothing ever loads. */
public class AdView extends FrameLayout {
	/**
	 * Unlike the SDK's view, this one takes no AdListener.
	 */
	private AdSize adSize;
	private String adUnitId;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) { this.adSize = adSize; }
	public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

	/** No ad server: the view stays empty. */
	public void loadAd(AdRequest request) {}
}
