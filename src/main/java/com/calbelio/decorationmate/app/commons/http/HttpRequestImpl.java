/*
 * A thin subclass of VolleyHttpRequest: the constructor passes the URL, method code and queue
 * straight through, and initialize does no work.
 */
package com.calbelio.decorationmate.app.commons.http;

import com.android.volley.RequestQueue;
import com.calbelio.decorationmate.commons.http.VolleyHttpRequest;

/**
 * The request HttpClient builds: a blocking Volley request whose method is the Volley method code
 * (0 GET, 1 POST, 2 PUT, 3 DELETE).
 */
public class HttpRequestImpl<RESULT> extends VolleyHttpRequest {

    /**
     * The queue goes to the superclass unchanged; this class keeps no fields of its own.
     */
    public HttpRequestImpl(String url, int method, RequestQueue queue) {
        super(url, method, queue);
    }

    /**
     * Called once by HttpClient.init before the queue is built. Requests keep all their state per
     * instance, so there is nothing shared to prepare.
     */
    public static void initialize() {
    }
}
