package com.pv.nmc;

/** <p>Receives the result of an asynchronous request. The native side calls the listener object
 * that was passed to the *_async_jni function once the request is done.</p>
 * @param <T> Type of the result value (String, Boolean, or Object when the request has no value).
 */
public interface tm_nmc_async_resultListenerInterface<T>
{
    /**
     * @param nContext Context the request was made on.
     * @param nAsyncId Request id written into the requestId holder when the request was made.
     * @param result   Result value, may be null.
     * @param nResult  Result code of the request, 0 on success.
     */
    void resultCallback(int nContext, int nAsyncId, T result, int nResult);
}
