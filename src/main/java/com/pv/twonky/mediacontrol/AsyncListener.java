package com.pv.twonky.mediacontrol;

/**
 * Receives the outcome of an asynchronous operation: onSuccess with its result, or onError with
 * the reason it failed (CANCELED when it was canceled, CONTEXT_CLOSED when MediaControl stopped
 * before it was done). Exactly one of them is called per operation.
 */
public interface AsyncListener<T> {
	/**
	 * A RuntimeException thrown from either method is logged by the handler and goes no further.
	 */
	void onSuccess(T result);

	void onError(MediaControlResult result);
}
