package com.zalleria.powwow.android.util.iap;

/**
 * The outcome of an in-app billing operation: a response code (0 = success, the billing
 * service's codes, or IabHelper's negative codes) and a message.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		if (message == null || message.trim().length() == 0)
			mMessage = IabHelper.getResponseDesc(response);
		else
			mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: " + getMessage();
	}
}
