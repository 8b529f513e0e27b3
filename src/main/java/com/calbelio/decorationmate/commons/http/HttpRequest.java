/*
 * A fluent contract for one HTTP call. Callers add query, path and JSON values, run get or post,
 * then read the status code and the response text or a parsed object. The default methods only
 * forward to these core members, so an implementation supplies just the abstract ones.
 */
package com.calbelio.decorationmate.commons.http;

public interface HttpRequest {

    /**
     * In VolleyHttpRequest, get sends whatever method the request was built with, appending params
     * to the URL only for GET. post sends a JSON or raw text body.
     */
    HttpRequest get() throws RequestException;

    HttpRequest post() throws RequestException;

    int getStatusCode();

    String getResponse();

    <T> T parseResult(Class<T> valueType);

    HttpRequest addParam(String key, String value);

    HttpRequest addPathParam(String key, String value);

    HttpRequest addJsonField(String key, Object value);

    // The names the services call, each the member above under another name.

    default HttpRequest setPathParam(String key, String value) {
        return addPathParam(key, value);
    }

    default HttpRequest pathParam(String key, String value) {
        return addPathParam(key, value);
    }

    default HttpRequest queryParam(String key, String value) {
        return addParam(key, value);
    }

    default HttpRequest addJson(String key, Object value) {
        return addJsonField(key, value);
    }

    default HttpRequest bodyParam(String key, Object value) {
        return addJsonField(key, value);
    }

    /**
     * send and executeWithQuery run get, while sendJson and execute run post. The chosen name
     * decides the request path, not the HTTP method, which the implementation fixes at
     * construction.
     */
    default HttpRequest send() throws RequestException {
        return get();
    }

    default HttpRequest executeWithQuery() throws RequestException {
        return get();
    }

    default HttpRequest sendJson() throws RequestException {
        return post();
    }

    default HttpRequest execute() throws RequestException {
        return post();
    }

    default String getBody() {
        return getResponse();
    }

    default String asString() {
        return getResponse();
    }

    default String body() {
        return getResponse();
    }

    default <T> T asObject(Class<T> valueType) {
        return parseResult(valueType);
    }

}
