package com.pv.twonky.mediacontrol;

import com.pv.twonky.mediacontrol.util.MediaControlException;
import com.pv.types.tm_int32_class_j;
import com.pv.util.AsyncResultHandler;
import com.pv.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Base of the handlers that wait for the result of an asynchronous native request and hand it to
 * an {@link AsyncListener}: onSuccess for a SUCCESS result, onError otherwise. A handler is
 * pending from its creation until the result arrives, it is canceled, released, or every context
 * becomes invalid; only the first of these reaches the listener.
 */
abstract class AsyncHandlerBase<DATA> extends AsyncResultHandler<DATA> {
	private static final String TAG = "AsyncHandlerBase";

	/** Handlers waiting for a native result; native code alone does not keep them reachable. */
	private static final Set<AsyncHandlerBase<?>> sPending = new HashSet<AsyncHandlerBase<?>>();

	private final AsyncListener<? super DATA> mListener;
	/** Receives the request id from the native call. */
	private final tm_int32_class_j mIdHolder = new tm_int32_class_j(0);
	private MediaControlResult mErrorResult;

	AsyncHandlerBase(AsyncListener<? super DATA> listener) {
		mListener = listener;
		// Added in the constructor, so the handler is already pending before the native call that
		// receives it.
		synchronized (sPending) {
			sPending.add(this);
		}
	}

	/**
	 * Converts a timeout in milliseconds to the int the native calls take, clipped to 0 ..
	 * Integer.MAX_VALUE.
	 */
	static int toInt(long timeoutMs) {
		// Examples: -5 gives 0, 500 stays 500, and 3000000000 gives 2147483647.
		return (int) Math.max(0, Math.min(Integer.MAX_VALUE, timeoutMs));
	}

	/**
	 * Every context became invalid, so no pending request will be answered: each pending handler
	 * reports CONTEXT_CLOSED.
	 */
	static void onContextsInvalid() {
		List<AsyncHandlerBase<?>> pending;
		synchronized (sPending) {
			// The set is copied and cleared under the lock, but listeners run outside it. A
			// listener that starts a new request locks sPending in that handler's constructor, so
			// it neither deadlocks nor changes the set being walked.
			pending = new ArrayList<AsyncHandlerBase<?>>(sPending);
			sPending.clear();
		}
		for (AsyncHandlerBase<?> handler : pending) {
			handler.notifyResult(MediaControlResult.CONTEXT_CLOSED, null);
		}
	}

	tm_int32_class_j getIdHolder() {
		return mIdHolder;
	}

	/**
	 * Drops the handler without telling the listener, for a request the native side did not
	 * accept.
	 */
	void release() {
		synchronized (sPending) {
			sPending.remove(this);
		}
	}

	AsyncOperation wrap() {
		return new AsyncOperation(this);
	}

	/** Hands the outcome of the request to the listener, unless it already has one. */
	void notifyResult(MediaControlResult result, DATA data) {
		// The handler leaves the pending set first, whatever the result is.
		release();
		if (result == MediaControlResult.SUCCESS) {
			notifyDone(data);
		} else {
			// The reason is only written while the handler is not done, so a result arriving after
			// success or cancel leaves it unchanged. onFailed reads it under the same lock.
			synchronized (this) {
				if (!isDone()) {
					mErrorResult = result;
				}
			}
			notifyFailed(new MediaControlException("Asynchronous request failed: " + result, result));
		}
	}

	@Override
	protected boolean doCancel(boolean mayInterruptIfRunning) {
		// Only the handler leaves the pending set; nothing is sent to the native request.
		// Returning true lets the cancel go ahead.
		release();
		return true;
	}

	@Override
	protected void onDone(DATA result) {
		if (mListener != null) {
			// An exception from the listener is logged here and does not reach the code that
			// delivered the result.
			try {
				mListener.onSuccess(result);
			} catch (RuntimeException ex) {
				Log.w(TAG, "Exception in onSuccess", ex);
			}
		}
	}

	@Override
	protected void onFailed(ExecutionException e) {
		MediaControlResult result;
		synchronized (this) {
			// Set in notifyResult before notifyFailed is called.
			result = mErrorResult;
		}
		notifyError(result);
	}

	@Override
	protected void onCanceled(CancellationException e) {
		// A cancel always reports CANCELED, whatever reason was stored.
		notifyError(MediaControlResult.CANCELED);
	}

	private void notifyError(MediaControlResult result) {
		// With no listener the outcome is dropped.
		if (mListener != null) {
			try {
				mListener.onError(result);
			} catch (RuntimeException ex) {
				Log.w(TAG, "Exception in onError", ex);
			}
		}
	}
}
