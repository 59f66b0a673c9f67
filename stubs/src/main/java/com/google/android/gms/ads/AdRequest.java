package com.google.android.gms.ads;

/** Stand-in for Google's Mobile Ads SDK: there is no ad server here, so nothing ever loads. */
public class AdRequest {
	private AdRequest() {}

	public static class Builder {
		/**
		 * The builder has no keyword or extras setters, unlike the SDK's.
		 */
		public AdRequest build() { return new AdRequest(); }
	}
}
