/*
 * Unchecked exception HttpClient throws when a repeated request is throttled.
 */
package com.calbelio.decorationmate.app.commons.http;

public class HttpException extends RuntimeException {
	
	public HttpException() {
		super();
	}
	
	public HttpException(String detailMessage) {
		super(detailMessage);
	}
	
}
