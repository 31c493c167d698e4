/*
 * Stand-in for the Facebook SDK 3 (com.facebook.RequestAsyncTask): runs a Request and gives its
 * Response to the request's callback on the main thread.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class RequestAsyncTask {

	private final Request request;

	public RequestAsyncTask(Request request) {
		this.request = request;
	}

	public RequestAsyncTask execute() {
		// Runs the request at once on the calling thread. The SDK runs it in the background; only
		// the callback comes later on the main thread.
		final Response response = request.run();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (request.getCallback() != null) {
					request.getCallback().onCompleted(response);
				}
			}
		});
		return this;
	}
}
