package com.renrabex.IsaMobileAds;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Stand-in for the maker's house-ad service: there is no ad server here, so no ad is ever shown.
 * Its buttons stay null and its banner link is empty.
 */
public class IsaMobileAds {
	public static ImageView isaSplashBtn = null;
	public static ImageView isaBannerBtn = null;

	public IsaMobileAds(Activity activity, Context context, String appPackage) {}

	public void connect() {}

	public void generateIsaMobileAdSplashBtn() {}

	public void generateIsaMobileAdBannerBtn() {}

	public void pickUpRandomAd(boolean refresh) {}

	/** An empty view: there is no splash ad to hold. */
	public static View createSplashView(Context context, int closeDrawable, View.OnClickListener closeListener, int position) {
		return new FrameLayout(context);
	}

	public static String getHtmlLinkBanner() {
		return "";
	}
}
