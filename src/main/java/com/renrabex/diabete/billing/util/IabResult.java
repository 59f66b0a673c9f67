/*
 * Pairs a store response code with a readable message. Only code 0 counts as success; any other
 * code is a failure.
 */
package com.renrabex.diabete.billing.util;

/** Outcome of a billing operation: a store response code (0 is success) and a message. */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public String getMessage() { return mMessage; }
	public boolean isSuccess() { return mResponse == 0; }
	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString() {
		// Example: "IabResult: Purchase successful. (response 0)".
		return "IabResult: " + mMessage + " (response " + mResponse + ")";
	}
}
