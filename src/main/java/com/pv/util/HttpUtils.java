/*
 * Wraps the Apache HttpClient for two jobs: fetching a URL's body as text with GET, and testing
 * with HEAD whether a response header carries an expected value. sendHttpRequest builds a fresh
 * client per call and hands the body stream to convertStreamToString, while
 * sendHttpRequestWithRetries loops over it until it gets a non-null body or runs out of attempts.
 * checkHttpHeader instead reuses one static client, created lazily on first use. Both paths treat
 * any status other than 200 as no result rather than as an error.
 */
package com.pv.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpUtils
{
    public static String sendHttpRequest(String strRequest, int timeoutMsec)
        throws IOException
    {
        log("sendHttpRequest = " + strRequest);

        String strResponse = null;

        HttpGet httpget = new HttpGet(strRequest);

        DefaultHttpClient httpclient = new DefaultHttpClient();
        // A zero or negative timeout leaves the client's default parameters in place; a positive
        // value is applied both to connecting and to each socket read.
        if (timeoutMsec > 0)
        {
            // Set the timeout to detect a poor, but valid server connection.
            HttpParams timeout = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(timeout, timeoutMsec);
            HttpConnectionParams.setSoTimeout(timeout, timeoutMsec);
            httpclient.setParams(timeout);
        }
        
        HttpResponse serverResponse = null;
        // Only a socket timeout is absorbed here and turns into a null result; other IOExceptions,
        // including connection failures, propagate to the caller.
        try
        {
            serverResponse = httpclient.execute(httpget);
        }
        catch (SocketTimeoutException e)
        {
            log("Socket Timeout " + e.toString());
        }
        
        if (serverResponse != null)
        {
            // A non-200 status leaves strResponse null, so callers cannot tell it apart from a
            // timeout.
            if (serverResponse.getStatusLine().getStatusCode() == org.apache.http.HttpStatus.SC_OK)
            {
                InputStream responseContent = serverResponse.getEntity().getContent();
                strResponse = convertStreamToString(responseContent);
                responseContent.close();
                serverResponse.getEntity().consumeContent();
            }
            else
            {
                log("Server Returns Error Response" + serverResponse.getStatusLine().getStatusCode());
            }
        }
        else
        {
            log("Server response is null");
        }
        
        log("HTTP Response = " + strResponse);
        return strResponse;        
    }
    
    
    public static boolean checkHttpHeader(String uri, String headerName, String headerValue, int timeoutMsec)
        throws ClientProtocolException, IOException
    {
        if (uri == null || headerName == null || headerValue == null)
        {
            throw new IllegalArgumentException("URI, header name and header value can't be null.");
        }

        log("Checking " + uri + " header \"" + headerName + "\"for value \"" + headerValue + "\".");

        boolean result = false;

        HttpHead headerRequest = new HttpHead(uri);

        // The timeout given on the call that first creates the shared client is the one it keeps;
        // timeoutMsec on later calls has no effect.
        if (sClient == null)
        {
            sClient = new DefaultHttpClient();
            
            if (timeoutMsec > 0)
            {
                HttpParams timeout = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(timeout, timeoutMsec);
                HttpConnectionParams.setSoTimeout(timeout, timeoutMsec);
                sClient.setParams(timeout);
            }
        }
        
        HttpResponse serverResponse;
        // Executes under the client's monitor, so concurrent header checks run one at a time
        // through the single shared client.
        synchronized (sClient)
        {
            serverResponse = sClient.execute(headerRequest);
        }
        
        if (serverResponse != null)
        {
            if (serverResponse.getStatusLine().getStatusCode() == org.apache.http.HttpStatus.SC_OK)
            {
                Header[] headers = serverResponse.getHeaders(headerName);
                if (headers != null)
                {
                    // When several headers share the name, the result is true if any one equals
                    // headerValue exactly (case-sensitive), and the loop stops at the first match.
                    for (Header h : headers)
                    {
                        log("Header \"" + headerName + "\" found for " + uri + ". Value=\"" + h.getValue() + "\".");
                        result = h.getValue().equals(headerValue);
                        log("Header \"" + headerName + "\" value was " + (result ? "matched." : "not matched."));
                        if (result)
                        {
                            break;
                        }
                    }
                }
                else
                {
                    log("Header for " + uri + " did not contain \"" + headerName + "\".");
                }
            }
            else
            {
                log("Header request for " + uri + " returned error " + serverResponse.getStatusLine().getStatusCode() + ".");                
            }
        }
        else
        {
            log("Header request for " + uri + " returned null.");            
        }
        
        return result;
    }

    
    public static String sendHttpRequestWithRetries(String strRequest, int timeoutMsec, int numTries)
    {
        String tms_response = null;

        // The loop stops at the first non-null body. A null return (timeout or non-200 status)
        // retries at once, while an IOException waits 100 ms first; for example, numTries 3 with
        // three failures makes three attempts and returns null, and numTries 0 makes none.
        for (int attempts = 0; (tms_response == null) && (attempts < numTries); ++attempts)
        {
            try
            {
                tms_response = sendHttpRequest(strRequest, timeoutMsec);
            }
            catch (IOException e)
            {
                error("Failed to send Rpc request. " + e.toString());

                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e1)
                {
                    // An interrupt during the pause ends retrying early and returns whatever was
                    // obtained so far, which is null.
                    break;
                }
            }
        }

        return tms_response;
    }

    /**
     * Reads with the platform default charset and rejoins lines with "\n", so "\r\n" endings
     * become "\n" and no trailing newline is kept; for example "a\r\nb\n" yields "a\nb". Returns
     * null if reading fails.
     */
    private static String convertStreamToString(InputStream is)
    {
        String retString = null;

        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is), 4096);
            StringBuilder sb = new StringBuilder();

            String line = null;

            while ((line = reader.readLine()) != null)
            {
                if (sb.length() > 0)
                {
                    sb.append("\n");
                }
                sb.append(line);
            }

            is.close();

            retString = sb.toString();
        }
        catch (IOException e)
        {
            error("Error converting InputStream to String.");
        }

        return retString;
    }


    /**
     * Empty body: messages passed here, and to error, are dropped.
     */
    private static void log(String message)
    {
    }

    
    private static void error(String message)
    {
    }
    
    
    private static DefaultHttpClient sClient = null;
}
