package com.selrovik.wdremote.core.impl.httpclient;

import com.selrovik.wdremote.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Posts a body to one URL over HttpURLConnection. A failed network call gives null instead of an
 * exception. With a CheckRequestSuccess the post is repeated, up to the retry count given, while
 * the check rejects the reply; without one, only a failed network call is repeated.
 */
public class HttpClient {

    private static final String tag = "HttpClient";

    private static final Charset UTF8CHARSET = Charset.forName("UTF-8");

    /**
     * Milliseconds, as HttpURLConnection takes them: 5 s to connect, 10 s to read.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 5000;
    private static final int DEFAULT_READ_TIMEOUT = 10000;

    /**
     * Tells whether a reply (null when the network call failed) is the one wanted.
     */
    public interface CheckRequestSuccess {
        boolean isRequestSuccess(HttpResponse response);
    }

    private final String mUrl;
    private final CheckRequestSuccess mCheckRequestSuccess;
    /**
     * Headers are sent in the order added; adding a name again replaces its value.
     */
    private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
    private int mConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
    private int mReadTimeout = DEFAULT_READ_TIMEOUT;

    public HttpClient(String url) {
        this(url, null);
    }

    public HttpClient(String url, CheckRequestSuccess checkRequestSuccess) {
        mUrl = url;
        mCheckRequestSuccess = checkRequestSuccess;
    }

    public void addHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    public void setConnectionTimeout(int timeout) {
        mConnectionTimeout = timeout;
    }

    public void setReadTimeout(int timeout) {
        mReadTimeout = timeout;
    }

    /**
     * Posts once.
     * @param path appended to the URL when not null
     * @param contentType sent as Content-Type when not null
     */
    public HttpResponse post(String path, String contentType, String body) {
        return post(path, contentType, body, 0);
    }

    public HttpResponse post(String path, String contentType, String body, int retries) {
        // A null body is posted as an empty one.
        return post(path, contentType, body == null ? new byte[0] : body.getBytes(UTF8CHARSET), retries);
    }

    /**
     * Posts, then posts again up to retries more times while the reply is not a success.
     * @return the last reply, or null if the last try failed on the network
     */
    public HttpResponse post(String path, String contentType, byte[] body, int retries) {
        // The path is appended as given, with no separator added.
        String url = path == null ? mUrl : mUrl + path;
        HttpResponse response = null;
        // retries 0 means one post, and 2 up to three. A negative count posts nothing and returns
        // null.
        for (int attempt = 0; attempt <= retries; attempt++) {
            response = postOnce(url, contentType, body);
            // With a check, null replies reach it too. Without one, any reply counts as success,
            // whatever its status.
            boolean success = mCheckRequestSuccess != null
                    ? mCheckRequestSuccess.isRequestSuccess(response) : response != null;
            if (success) {
                break;
            }
            // Tries follow one another with no delay.
            Log.d(tag, "post: try " + (attempt + 1) + " of " + (retries + 1) + " failed, url: " + url);
        }
        return response;
    }

    private HttpResponse postOnce(String url, String contentType, byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(mConnectionTimeout);
            connection.setReadTimeout(mReadTimeout);
            for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (contentType != null) {
                // Set after the added headers, so it replaces a Content-Type given through
                // addHeader.
                connection.setRequestProperty("Content-Type", contentType);
            }
            // Sends a Content-Length of the body's length instead of buffering; the bytes written
            // must match it.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int status = connection.getResponseCode();
            // Statuses from 400 up carry their body on the error stream, which may be null;
            // readAll then gives an empty body.
            InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST
                    ? connection.getInputStream() : connection.getErrorStream();
            return new HttpResponse(status, readAll(in));
        } catch (Exception e) {
            // Any failure gives null, including a malformed URL or a timeout.
            Log.w(tag, "post failed, url: " + url + ", " + e);
            return null;
        } finally {
            if (connection != null) {
                // Released on every path, failures included.
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        if (in == null) {
            return buffer.toByteArray();
        }
        try {
            byte[] chunk = new byte[4096];
            int count;
            while ((count = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, count);
            }
        } finally {
            in.close();
        }
        return buffer.toByteArray();
    }
}
