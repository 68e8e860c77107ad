package com.pv.twonky.mediacontrol;

import java.util.concurrent.Future;

/**
 * A started asynchronous operation, returned by the *Async methods. It wraps the handler that
 * waits for the native result.
 */
public class AsyncOperation {
	private final Future<?> mFuture;

	AsyncOperation(Future<?> future) {
		mFuture = future;
	}

	/**
	 * Cancels the operation if it is not done yet; its listener then gets onError(CANCELED) and a
	 * result arriving later is dropped.
	 * 
	 * @return true if the operation is canceled
	 */
	public boolean cancel() {
		// true is passed for mayInterruptIfRunning; the handler's doCancel does not look at it.
		return mFuture.cancel(true);
	}

	/**
	 * Per the Future contract, this is true after success, failure or cancel alike.
	 */
	public boolean isDone() {
		return mFuture.isDone();
	}

	public boolean isCancelled() {
		return mFuture.isCancelled();
	}
}
