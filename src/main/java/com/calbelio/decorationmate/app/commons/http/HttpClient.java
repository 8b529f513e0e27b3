/*
 * Sets up the Volley-backed HTTP stack and builds requests for the app's services. init must run
 * first, because buildRequest reads the request queue that VolleyHelper creates. Each verb method
 * builds a request that carries the session token when one exists. The three non-GET verbs also
 * pass through a per-verb throttle that rejects the same URL again within one second, and this
 * throttle state is static and shared by every caller.
 */
package com.calbelio.decorationmate.app.commons.http;

import android.content.Context;

import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.commons.http.HttpRequest;
import com.calbelio.decorationmate.net.VolleyHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient {

    /**
     * One slot per throttled verb, holding the last URL requested and when. Only the latest URL is
     * kept, so alternating between two URLs is never throttled.
     */
    static class ThrottleState {
        private long lastTimeOne;

        private long lastTimeTwo;

        private long lastTimeThree;

        private String lastUrlOne;

        private String lastUrlTwo;

        private String lastUrlThree;
    }

    private static final ThrottleState throttleState = new ThrottleState();


    public static synchronized void init(final Context context) {
        HttpRequestImpl.initialize();
        VolleyHelper.initialize(context, new VolleyHelper.ProxyHurlStack() {

            @Override
            protected HttpURLConnection createConnection(final URL url) throws IOException {
                // A host found in the fixed address string gets the proxying stack's connection;
                // any other host gets a plain connection.
                if ("https://www.oa-service.example/oa/".contains(url.getHost())) {
                    return super.createConnection(url);
                } else {
                    return (HttpURLConnection) url.openConnection();
                }
            }
        });
    }

    private static <RESULT> HttpRequest buildRequest(final String url, final int throttleLevel) {
        // The second argument is the level passed by each factory, from 0 for GET up to 3 for
        // DELETE.
        HttpRequestImpl httpRequest = new HttpRequestImpl<RESULT>(url, throttleLevel, VolleyHelper.requestQueue);
        httpRequest.addParam("s", "ab");
        // The Authorization header is added only when a cached login result has a non-null token;
        // otherwise the request goes out without it.
        if (SessionCache.getInstance().getLoginResult() != null
                && SessionCache.getInstance().getLoginResult().getToken() != null) {
            httpRequest.addHeader("Authorization",
                    "Token token=" + SessionCache.getInstance().getLoginResult().getToken());
        }
        return httpRequest;
    }

    /**
     * The verbs the services call: each is the factory for its Volley method code (GET 0, POST 1,
     * PUT 2, DELETE 3).
     */
    public static HttpRequest get(final String url) {
        return createRequest(url);
    }

    public static HttpRequest post(final String url) {
        return createThrottledRequestOne(url);
    }

    public static HttpRequest put(final String url) {
        return createThrottledRequestTwo(url);
    }

    public static HttpRequest delete(final String url) {
        return createThrottledRequestThree(url);
    }

    public static <RESULT> HttpRequest createRequest(final String url) {
        return buildRequest(url, 0);
    }

    public static <RESULT> HttpRequest createThrottledRequestOne(final String url) {
        final long currentTimeMillis = System.currentTimeMillis();
        // Posting the same URL at 10,000 ms and again at 10,600 ms throws. At 11,000 ms the gap is
        // exactly 1000, so the request goes through and the timestamp moves to 11,000.
        boolean throttle =
                url.equals(throttleState.lastUrlOne) && currentTimeMillis - throttleState.lastTimeOne < 1000;
        if (throttle) {
            throw new HttpException("操作过于频繁");
        }
        // Updated only when a request is allowed, so a rejected call does not extend the wait.
        throttleState.lastTimeOne = currentTimeMillis;
        throttleState.lastUrlOne = url;
        return buildRequest(url, 1);
    }

    public static <RESULT> HttpRequest createThrottledRequestTwo(final String url) {
        final long currentTimeMillis = System.currentTimeMillis();
        final boolean throttle =
                url.equals(throttleState.lastUrlTwo) && currentTimeMillis - throttleState.lastTimeTwo < 1000;
        if (throttle) {
            throw new HttpException("操作过于频繁");
        }
        throttleState.lastTimeTwo = currentTimeMillis;
        throttleState.lastUrlTwo = url;
        return buildRequest(url, 2);
    }

    public static <RESULT> HttpRequest createThrottledRequestThree(final String url) {
        final long currentTimeMillis = System.currentTimeMillis();
        boolean throttle =
                url.equals(throttleState.lastUrlThree) && currentTimeMillis - throttleState.lastTimeThree < 1000;
        if (throttle) {
            throw new HttpException("操作过于频繁");
        }
        throttleState.lastTimeThree = currentTimeMillis;
        throttleState.lastUrlThree = url;
        return buildRequest(url, 3);
    }

}
