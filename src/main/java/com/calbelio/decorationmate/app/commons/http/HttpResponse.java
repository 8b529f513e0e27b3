/*
 * Holds the outcome of an HTTP call in fields set once by the constructor, of which only the
 * status code can be read back.
 */
package com.calbelio.decorationmate.app.commons.http;

/**
 * What an HTTP task hands to onError: a status code (a real HTTP status, or 40101/40103 when no
 * response came back), an optional message, headers and body text, and the task's result.
 */
public class HttpResponse<T> {

	private int code;
	private String message;
	private java.util.Map<String, String> headers;
	private String body;
	private T result;

	public HttpResponse(int code, String message, java.util.Map<String, String> headers, String body, T result) {
		this.code = code;
		this.message = message;
		this.headers = headers;
		this.body = body;
		this.result = result;
	}

	/**
	 * The value may be a real HTTP status or one of the two no-response codes, so callers can't
	 * read it as HTTP alone.
	 */
	public int getCode() {
		return code;
	}

}
