/*
 * Pairs a billing response code with a readable message.
 */
package com.altetor.onetouchlocation.billing.google;

public class IabResult {
    String message;
    int response;

    public IabResult(int response, String message) {
        this.response = response;
        // An empty or blank message is replaced by the code's description from IabHelper.
        // Otherwise the description is appended: message "x" gives "x (response: <description>)".
        if ((message == null) || (message.trim().length() == 0)) {
            this.message = IabHelper.getResponseDesc(response);
        } else {
            this.message = (message + " (response: " + IabHelper.getResponseDesc(response) + ")");
        }
    }

    public String getMessage() {
        return this.message;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public boolean isSuccess() {
        // Only response code 0 counts as success; any other code is a failure.
        return this.response == 0;
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
