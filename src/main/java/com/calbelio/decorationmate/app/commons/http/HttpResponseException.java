package com.calbelio.decorationmate.app.commons.http;

/**
 * Unchecked. HttpAsyncTask unwraps it to hand the response to onHttpError.
 */
public class HttpResponseException extends RuntimeException {
	
	private HttpResponse response;
	
	public HttpResponse getResponse() {
		return response;
	}

}
