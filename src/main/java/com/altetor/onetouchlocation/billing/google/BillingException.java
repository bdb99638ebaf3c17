/*
 * A checked exception for billing errors that carries only a message.
 */
package com.altetor.onetouchlocation.billing.google;

public class BillingException extends Exception {
    private static final long serialVersionUID = 1L;

    public BillingException(String message) {
        super(message);
    }
}
