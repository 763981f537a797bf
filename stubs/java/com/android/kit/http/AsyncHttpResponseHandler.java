// Stand-in for the com.android.kit library's AsyncHttpResponseHandler, own small replacement.
package com.android.kit.http;

/** Callbacks of AsyncHttpClient.post, called on the main thread. */
public class AsyncHttpResponseHandler {

	public void onSuccess(int statusCode, String content) {
	}

	public void onFailure(Throwable error) {
	}
}
