/*
 * Reports an asynchronous request's outcome: the response body on success, or an error text.
 */
package com.iflytek.hydra.framework.http;

/**
 * Result of an asynchronous request: the response body, or why it failed
 */
public interface RequestCallback {
	void onSuccess(String response);

	void onFail(String errorMsg);
}
