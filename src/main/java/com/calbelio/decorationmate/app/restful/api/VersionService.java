package com.calbelio.decorationmate.app.restful.api;

import com.calbelio.decorationmate.commons.http.RequestException;

/**
 * 版本更新
 *
 */
public interface VersionService {

	/**
	 * 检查版本升级
	 * @throws RequestException
	 */
	String checkVersion(String system, String package_name, String version) throws RequestException;
}
