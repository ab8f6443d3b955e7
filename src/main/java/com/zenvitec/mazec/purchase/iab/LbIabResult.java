/*
 * Pairs a billing response code with a message; success is code 0 alone, so every service error
 * and every negative helper code counts as a failure.
 */
package com.zenvitec.mazec.purchase.iab;

/**
 * The outcome of a billing operation: a response code (0 is success) and a message.
 */
public class LbIabResult {
	int mResponse;
	String mMessage;

	public LbIabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() { return mResponse; }
	public String getMessage() { return mMessage; }
	public boolean isSuccess() { return mResponse == LbIabHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }
}
