/*
 * Keeps a billing call's response code and builds its message once by appending the code, so
 * IabResult(1, "Problem purchasing item.") reads "Problem purchasing item. (response: 1)". Success
 * means exactly code 0, so every helper code such as -1002 is a failure.
 */
package com.elmevo.billing;

/**
 * The outcome of an in-app billing call: the store's response code (0 = success) and a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message + " (response: " + response + ")";
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }
    public String toString() { return "IabResult: " + getMessage(); }
}
