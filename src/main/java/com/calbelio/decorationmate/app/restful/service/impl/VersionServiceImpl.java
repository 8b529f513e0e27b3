/*
 * Asks the backend whether an app update exists. It sends the platform, package name and current
 * version as query parameters of a GET on the configured upgrading path and returns the raw reply
 * text.
 */
package com.calbelio.decorationmate.app.restful.service.impl;

import com.calbelio.decorationmate.app.commons.http.HttpClient;
import com.calbelio.decorationmate.app.config.ApiConfig;
import com.calbelio.decorationmate.app.restful.api.BaseRestService;
import com.calbelio.decorationmate.app.restful.api.VersionService;
import com.calbelio.decorationmate.commons.http.RequestException;

public class VersionServiceImpl extends BaseRestService implements VersionService {

	@Override
	public String checkVersion(String system, String package_name, String version) throws RequestException {
		String url = resolveUrl(ApiConfig.upgradingPath);
		return HttpClient.get(url)
				.queryParam("s", system)
				.queryParam("package_name", package_name)
				.queryParam("version", version)
				.executeWithQuery()
				.asString();
	}
}
