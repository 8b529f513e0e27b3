package com.calbelio.decorationmate.app.commons.http;

/**
 * Unchecked. HttpAsyncTask unwraps it to hand the response to onError.
 */
public class HttpResponseException extends RuntimeException {
	
	private HttpResponse response;
	
	public HttpResponseException(HttpResponse response) {
		this.response = response;
	}

	public HttpResponse getResponse() {
		return response;
	}

}
