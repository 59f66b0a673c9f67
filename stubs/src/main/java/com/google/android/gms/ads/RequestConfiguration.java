package com.google.android.gms.ads;

/** Stand-in for Google's Mobile Ads SDK: there is no ad server here, so nothing ever loads. */
public class RequestConfiguration {
	private RequestConfiguration() {}

	public static class Builder {
		/**
		 * The builder has no setters here, unlike the SDK's.
		 */
		public RequestConfiguration build() { return new RequestConfiguration(); }
	}
}
