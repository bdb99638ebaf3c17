/*
 * An exception that wraps an IabResult. Every constructor ends in the (IabResult, Exception) one,
 * which takes the result's message as the exception message and keeps the result for getResult.
 */
package com.altetor.onetouchlocation.billing.google;

public class IabException extends Exception {
    public IabResult getResult() {
        return this.result;
    }

    IabResult result;

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        this.result = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

}
