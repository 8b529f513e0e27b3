/*
 * A checked failure that keeps the request object, so a catcher can still read its status code and
 * any error response text.
 */
package com.calbelio.decorationmate.commons.http;

public class RequestException extends Exception {

    private HttpRequest response;

    public RequestException(String message, Throwable cause, HttpRequest response) {
        super(message, cause);
        this.response = response;
    }

    public HttpRequest getResponse() {
        return response;
    }
}
