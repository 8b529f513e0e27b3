package com.calbelio.decorationmate.commons.http;

/**
 * Fluent HTTP call that blocks until completion and keeps its status code and response text.
 */
public interface HttpRequest {

    /**
     * Both calls block the calling thread until the response arrives or the call fails, so they
     * must run off the main thread.
     */
    HttpRequest get() throws RequestException;

    HttpRequest post() throws RequestException;

    int getStatusCode();

    String getResponse();

    <T> T parseResult(Class<T> valueType);

    HttpRequest addParam(String key, String value);

    HttpRequest addPathParam(String key, String value);

    HttpRequest addJsonField(String key, Object value);

}
