package com.selrovik.wdremote.core.impl;

import com.selrovik.wdremote.core.impl.httpclient.HttpClient;
import com.selrovik.wdremote.core.impl.httpclient.HttpResponse;
import com.selrovik.wdremote.localmedia.queue.SimpleTaskQueue;
import com.selrovik.wdremote.util.Log;

import java.net.URLEncoder;

/**
 * Every public variant catches its own errors and returns null instead of throwing, unless the
 * thowable flag is set.
 */
public class PostRequestHandler
{
	private static  String tag = PostRequestHandler.class.getSimpleName();
	
	public PostRequestHandler(){}
	
	
	/**
	 * Http post method
	 * @param url  --- url which send request
	 * @param postBody --- request body in String formate
	 */
	public HttpResponse postRequest(String url, String postBody)
	{
	    HttpResponse response = null;
		try {
			// A zero timeout means the HttpClient defaults are kept, since privatePostRequest only
			// sets values above zero.
			response = privatePostRequest(url, postBody,0,0);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}
	
	
	/**
	 * Http post method
	 * @param url  --- url which send request
	 * @param postBody --- request body in String formate
	 * @param connectTimeout connection time out
	 * @param socketTimeout socket time out
	 */
	public HttpResponse postRequest(String url, String postBody,int connectTimeout,int socketTimeout)
	{
	    HttpResponse response = null;
		try {
			response = privatePostRequest(url, postBody,connectTimeout,socketTimeout);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * Http post method
	 * @param url  --- url which send request
	 * @param postBody --- request body in String formate
	 * @param thowable --- throw exception or not while exception occur
	 * @throws Exception
	 */
	public HttpResponse postRequest(String url, String postBody,boolean thowable) throws Exception
	{
	    HttpResponse response = null;
		try {
			response = privatePostRequest(url, postBody,0,0);
		} 
		catch (Exception e) {
			// With thowable false an exception gives a null result, the same as a null url.
			if(thowable)
				throw e;
		}
		return response;
	}
	
	/**
	 * need retry
	 * Http post method
	 * @param url  --- url which send request
	 * @param postBody --- request body in String formate
	 */
	public HttpResponse postRepeatRequest(String url, String postBody, int retryTime, HttpClient.CheckRequestSuccess checkRequestSuccess)
	{
	    HttpResponse response = null;
	    response = privatePostRepeatRequest(url, postBody, retryTime, checkRequestSuccess);
		return response;		
	}
	
	private HttpResponse privatePostRequest(String url, String postBody, int connectTimeout, int socketTimeout) throws Exception
	{
        if(url == null) {
            Log.v(tag, "postRequest: url is null!");
            return null;
        }
        
        Log.d(tag, "postRequest: url: " + url + ", body: " + postBody);
        HttpResponse rsp;
        try {
            HttpClient client = new HttpClient(url);
            // Both headers ask for no keep-alive, so each post uses its own connection.
            client.addHeader("Connection", "close");
            client.addHeader("http.keepAlive", "false");
            if(connectTimeout > 0)
                client.setConnectionTimeout(connectTimeout);
            if(socketTimeout > 0)
                client.setReadTimeout(socketTimeout);
            rsp = client.post(null, null, postBody);
            Log.v(tag, "postRequest: response: "
                    + (rsp != null ? "body: " + rsp.getBodyAsString() : null));
        } catch (Exception e) {
            Log.e(tag, "postRequest: " + e.getMessage());
            throw e;
        }
        
		return rsp;

	}
	
	private HttpResponse privatePostRepeatRequest(String url, String postBody, int retryTime, HttpClient.CheckRequestSuccess checkRequestSuccess)
	{
        if(url == null) {
            Log.v(tag, "privatePostRepeatRequest: url is null!");
            return null;
        }
        
        HttpResponse rsp = null;
        try {
            // The retry count and success check are handed to HttpClient; errors are logged and
            // give null.
            rsp = new HttpClient(url, checkRequestSuccess).post(null, null, postBody, retryTime);
        } catch (Exception e) {
            Log.e(tag, "postRepeatRequest: " + e.getMessage());
        }
		return rsp;

	}
	
	/**
	 * repeat post
	 * @param url   --- url which send request
	 * @param key  --- key
	 * @param value --- value of the key
	 * @param retryTime --- retry times when send request failed
	 * @param checkRequestSuccess --- retry interface
	 * @return
	 */
	public HttpResponse postRepeat(String url, Object key, Object value, int retryTime, HttpClient.CheckRequestSuccess checkRequestSuccess)
	{
	    HttpResponse response = null;
	    if(url == null || key == null || value == null) {
            Log.v(tag, "post (repeated): url, key or value is null!");
            return response;
        }
        
        String entity = keyValueToStrJSON(key, value);
        if (entity == null)
            return response;
        
		response = privatePostRepeatRequest(url, entity, retryTime, checkRequestSuccess);
		return response;		
	}
	
	public HttpResponse post(String url, Object key, Object value)
	{
	    HttpResponse response = null;
		try {
			// The key/value forms always use 8000 for both timeouts.
			response = post(url, key, value, 8000, 8000);
		} catch (Exception e) {
		}
		return response;
	}
	
	public HttpResponse post(String url, Object key, Object value,boolean thowable) throws Exception
	{
	    HttpResponse response = null;
		try {
			response = post(url, key, value, 8000, 8000);
		} catch (Exception e) {
			if(thowable)
				throw e;
		}
		return response;
	}
	
	/**
	 * Only Integer and String values are supported; any other type returns null and nothing is
	 * sent. Keys and values are not JSON-escaped. For example, key volume with value 3 gives
	 * {"volume":3}.
	 */
	private String keyValueToStrJSON(Object key, Object value) {
        String result = null;
        try {
            if (value instanceof Integer) {
                result = "{\"" + key + "\":" + value + "}";
            }else if (value instanceof String) {
                Object newValue = value;
                // Only the keyboard key is URL-encoded, so text typed by the user can contain
                // quotes or spaces, for example "a b" is sent as "a+b".
                if(key instanceof String && ((String)key).equals("keyboard")){
                    newValue = URLEncoder.encode((String)value, "UTF-8");
                }
                result = "{\"" + key + "\":\"" + newValue + "\"}";
            }
        } catch (Exception e) {
            Log.e(tag,"keyValueToStrJSON Exception: " + e.getMessage());
        }

        Log.d(tag, "keyValueToStrJSON, entity: " + result);
        return result;
    }
	
	private HttpResponse post(String url, Object key, Object value, int connectTimeout, int socketTimeout) throws Exception
	{
	    HttpResponse response = null;
		if(url == null || key == null || value == null) {
			Log.v(tag, "post: url, key or value is null!");
			return response;
		}
		String entity = keyValueToStrJSON(key, value);
		if(entity == null)   return response;

		try {
			response = privatePostRequest(url, entity,connectTimeout,socketTimeout);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return response;
	}
    
	
	/**
     * @param synchronizeObj       --- object to Synchronize
     * @param url                  --- The URL string
     * @param postBody             --- The post message body
     * @param retryTime            --- The number of time that need repeat.retryTime=0 means not repeat
     * @param checkRequestSuccess  --- The interface to check whether the request is success or not
     * @param addFirst             --- add operation to the front of the task queue
     * @param queue                --- The queue of posted task 
     */
    protected String postRepeatRequestTask(final Object synchronizeObj, final String url, final String postBody, final int retryTime, final HttpClient.CheckRequestSuccess checkRequestSuccess, boolean addFirst, SimpleTaskQueue queue) {
    	// The caller blocks on this lock until the task notifies it from run or cancel, which
    	// turns the queued task into a synchronous call.
    	final Object lock = new Object();
        class RequestTask implements NetworkHelper.WDTVTask {

            public String result=null;
            
            @Override
            public void run() {
                try {
                	HttpResponse  response = null;
                	// Locking on synchronizeObj puts this post in the same order as the other
                	// calls that lock on that object.
                	if(synchronizeObj !=null) {
                		synchronized(synchronizeObj) {
                			response = postRepeatRequest(url, postBody, retryTime, checkRequestSuccess);
                		}
                	}
                	else
                		response = postRepeatRequest(url, postBody, retryTime, checkRequestSuccess);
                	
                	if(response==null){
                		result = null;
                	}else{
                		result = response.getBodyAsString();
                	}
                }
                catch(Exception e){
                	Log.e(tag,"postRepeatRequestTask "+e.getMessage());
                }
                finally {
                    // notify is in finally so the waiting caller wakes even when the request
                    // throws.
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            }

            @Override
            public void cancel() {
                synchronized (lock) {
                    lock.notify();
                }
            }

            @Override
            public String getResult() {
                return result;
            }
        }
        
        RequestTask requestTask = new RequestTask();
        // The lock is taken before the task is queued, so the task's notify cannot come before
        // this wait.
        synchronized (lock) {
            if(addFirst)
                queue.addTaskFirst(requestTask);
            else
                queue.addTask(requestTask);

            try {
                // An interrupt is swallowed, and the result read next can still be null.
                lock.wait();
            } catch (Exception ex) {
            }
        }
        return  requestTask.getResult();
    }
    /**
     * @param url                  --- The URL string
     * @param postBody             --- The post message body
     * @param retryTime            --- The number of time that need repeat.retryTime=0 means not repeat
     * @param checkRequestSuccess  --- The interface to check whether the request is success or not
     * @param addFirst             --- add operation to the front of the task queue
     * @param queue                --- The queue of posted task 
    */
    public String postRepeatRequestTask(final String url, final String postBody, final int retryTime, 
    		final HttpClient.CheckRequestSuccess checkRequestSuccess, boolean addFirst, SimpleTaskQueue queue) {
    	return postRepeatRequestTask(null,url,postBody,retryTime,checkRequestSuccess,addFirst, queue);
    }
	
}
