/*
 * Wraps an IabResult in a checked exception, so the result's message becomes the exception message
 * and the result stays reachable through getResult; every constructor ends in the (IabResult,
 * Exception) one.
 */
package com.renrabex.diabete.billing.util;

public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IABResult (and status code) that led to this exception. */
    public IabResult getResult() { return mResult; }
}
