/*
 * Lets a background task record a failure and its exception so the main-thread side can check
 * hasError and getError before it uses the result. The fields are volatile, so writes from the
 * worker thread are visible on the main thread.
 */
package com.calbelio.decorationmate.commons.async;

import android.os.AsyncTask;

/**
 * AsyncTask that records an error raised in the background (with a code) so the main-thread half
 * can tell success from failure.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	private volatile int errorCode;
	private volatile Exception error;
	private volatile boolean failed;

	/**
	 * Sets all three fields together, and nothing clears them, so one call marks the task failed
	 * for good.
	 */
	protected void sendError(int code, Exception e) {
		this.errorCode = code;
		this.error = e;
		this.failed = true;
	}

	public boolean hasError() {
		return failed;
	}

	public Exception getError() {
		return error;
	}

	/**
	 * Whether the task runs for an administrator session; plain tasks do not.
	 */
	public boolean isAdminOnly() {
		return false;
	}
}
