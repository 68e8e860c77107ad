/*
 * Declares every public request method of PostRequestHandler abstract again, so a concrete
 * subclass must override each one rather than fall back to the base class's direct network calls.
 * The protected postRepeatRequestTask that takes a synchronization object stays concrete and
 * inherited, which gives subclasses the queued-task path.
 */
package com.selrovik.wdremote.core.impl;

import com.selrovik.wdremote.core.impl.httpclient.HttpClient;
import com.selrovik.wdremote.core.impl.httpclient.HttpResponse;
import com.selrovik.wdremote.localmedia.queue.SimpleTaskQueue;

abstract class PostRequestHandlerDecorator extends PostRequestHandler {

	@Override
	public abstract HttpResponse postRequest(String url, String postBody);

	@Override
	public abstract HttpResponse postRequest(String url, String postBody, int connectTimeout, int socketTimeout);

	@Override
	public abstract HttpResponse postRequest(String url, String postBody, boolean thowable) throws Exception;

	@Override
    public abstract HttpResponse postRepeatRequest(String url, String postBody, int retryTime, HttpClient.CheckRequestSuccess checkRequestSuccess);

	@Override
	public abstract HttpResponse post(String url, Object key, Object value);

	@Override
	public abstract HttpResponse post(String url, Object key, Object value, boolean thowable) throws Exception;

	@Override
    public abstract HttpResponse postRepeat(String url, Object key, Object value, int retryTime, HttpClient.CheckRequestSuccess checkRequestSuccess);

    /**
     * The public queued-task variant is abstract as well; an implementation can route it to the
     * inherited protected overload with its own lock.
     */
    @Override
    public abstract String postRepeatRequestTask(final String url, final String postBody, final int retryTime, 
            final HttpClient.CheckRequestSuccess checkRequestSuccess, boolean addFirst, final SimpleTaskQueue queue);
	
}
