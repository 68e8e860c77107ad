/*
 * Wraps another PostRequestHandler and runs each of its calls while holding the application's
 * NetworkAgent as a monitor, so requests made through any handler sharing that object run one at a
 * time. The direct calls lock around the delegate. The queued-task call passes the monitor into
 * the inherited task method instead.
 */
package com.selrovik.wdremote.core.impl;

import com.selrovik.wdremote.WdRemoteApplication;
import com.selrovik.wdremote.core.impl.httpclient.HttpClient;
import com.selrovik.wdremote.core.impl.httpclient.HttpResponse;
import com.selrovik.wdremote.localmedia.queue.SimpleTaskQueue;

public class PostRequestSynchronizedHandler extends PostRequestHandlerDecorator {
	
	/**
	 * The NetworkAgent instance from the application object, used only as a monitor; any other
	 * code synchronizing on it also contends with these requests.
	 */
	private final Object mLock;
	private PostRequestHandler mPostRequestHandler;
	
	public PostRequestSynchronizedHandler(PostRequestHandler postRequestHandler) {
		mLock = WdRemoteApplication.getInstance().getNetworkAgent();
		mPostRequestHandler = postRequestHandler;
	}

	@Override
	public HttpResponse postRequest(String url, String postBody, int connectTimeout, int socketTimeout) {
		// The lock is held for the whole delegated call, including any retries or timeouts inside
		// it.
		synchronized(mLock) {
			return mPostRequestHandler.postRequest(url, postBody, connectTimeout, socketTimeout);
		}
	}

	@Override
	public HttpResponse postRequest(String url, String postBody) {
		synchronized(mLock) {
			return mPostRequestHandler.postRequest(url, postBody);
		}
	}

	@Override
	public HttpResponse postRequest(String url, String postBody, boolean thowable) throws Exception {
		synchronized(mLock) {
			return mPostRequestHandler.postRequest(url, postBody, thowable);
		}
	}

	@Override
	public HttpResponse postRepeatRequest(String url, String postBody, int retryTime,
			HttpClient.CheckRequestSuccess checkRequestSuccess) {
		synchronized(mLock) {
			return mPostRequestHandler.postRepeatRequest(url, postBody, retryTime, checkRequestSuccess);
		}
	}

	@Override
	public HttpResponse post(String url, Object key, Object value) {
		synchronized(mLock) {
			return mPostRequestHandler.post(url, key, value);
		}
	}

	@Override
	public HttpResponse post(String url, Object key, Object value, boolean thowable) throws Exception {
		synchronized(mLock) {
			return mPostRequestHandler.post(url, key, value, thowable);
		}
	}

	@Override
	public HttpResponse postRepeat(String url, Object key, Object value, int retryTime,
			HttpClient.CheckRequestSuccess checkRequestSuccess) {
		synchronized(mLock) {
			return mPostRequestHandler.postRepeat(url, key, value, retryTime, checkRequestSuccess);
		}
	}

    /**
     * The caller does not hold mLock while it waits. The task takes mLock on the queue thread and
     * then calls this class's postRepeatRequest, which locks mLock again; Java's reentrant
     * monitors allow this.
     */
    @Override
    public String postRepeatRequestTask(final String url, final String postBody, final int retryTime,
            final HttpClient.CheckRequestSuccess checkRequestSuccess, boolean addFirst, final SimpleTaskQueue queue) {
        return postRepeatRequestTask(mLock, url, postBody, retryTime, checkRequestSuccess,addFirst,queue);
    }
}
