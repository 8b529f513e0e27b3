/*
 * Sends verification-code requests to the backend through two POST calls on fixed versioned paths:
 * one asks for a code for a mobile number, the other checks a code against that number.
 */
package com.calbelio.decorationmate.app.restful.service.impl;

import com.calbelio.decorationmate.app.commons.http.HttpClient;
import com.calbelio.decorationmate.app.restful.api.BaseRestService;
import com.calbelio.decorationmate.app.restful.api.CodeService;
import com.calbelio.decorationmate.commons.http.RequestException;

public class CodeServiceImpl extends BaseRestService implements CodeService {

	@Override
	public Object sendCode(String mobile_number) throws RequestException {
		String url = resolveUrl("api/v1/codes");
		return HttpClient.post(url).bodyParam("mobile_number", mobile_number).execute().asString();
	}

	@Override
	public Object verifyCode(String mobile_number, String code) throws RequestException {
		String url = resolveUrl("api/v1/codes/verify");
		// Both values go as body parameters, and the reply body comes back as a String typed as
		// Object, as the interface declares.
		return HttpClient.post(url).bodyParam("mobile_number", mobile_number).bodyParam("code", code).execute().asString();
	}
}
