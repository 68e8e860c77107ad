package com.selrovik.wdremote.core.impl.httpclient;

import java.nio.charset.Charset;

/**
 * The reply to one post: the HTTP status code and the body as received.
 */
public class HttpResponse {

    private static final Charset UTF8CHARSET = Charset.forName("UTF-8");

    private final int mStatus;
    private final byte[] mBody;

    HttpResponse(int status, byte[] body) {
        mStatus = status;
        // The array is kept as given.
        mBody = body;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * The body decoded as UTF-8; empty when the reply had none.
     */
    public String getBodyAsString() {
        // Decoded again on each call; malformed bytes become replacement characters rather than an
        // error.
        return new String(mBody, UTF8CHARSET);
    }
}
