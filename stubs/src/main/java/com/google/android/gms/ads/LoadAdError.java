package com.google.android.gms.ads;

/** Stand-in for Google's Mobile Ads SDK: there is no ad server here, so nothing ever loads. */
public class LoadAdError {
	private final int code;
	private final String message;

	public LoadAdError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getDomain() { return "com.google.android.gms.ads"; }
	public int getCode() { return code; }
	public String getMessage() { return message; }
	/**
	 * Always null here, while the SDK may give the failed request's response details.
	 */
	public ResponseInfo getResponseInfo() { return null; }
	public LoadAdError getCause() { return null; }

	@Override
	public String toString() {
		return "LoadAdError{code=" + code + ", message=" + message + ", domain=" + getDomain() + "}";
	}
}
