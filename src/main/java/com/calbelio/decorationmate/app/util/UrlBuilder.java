/*
 * Adds the fixed s=b marker, then the cached user id and company id, as query parameters to a URL.
 * Each parameter starts with ? or & depending on whether the URL already contains a ?.
 */
package com.calbelio.decorationmate.app.util;

import com.calbelio.decorationmate.app.commons.SessionCache;

public class UrlBuilder {
	public static String appendParams(String url) {
		StringBuilder source = new StringBuilder(url);
		if (!url.contains("&s=b")) {
			int end = url.indexOf("?");
			if (end != -1) {
				source.append("&s=b");
			} else {
				source.append("?s=b");
			}
			url = source.toString();
		}

		String user_id = SessionCache.getInstance().getLoginResult()
				.getUser_id();
		if (user_id != null) {
			if (!url.contains("&user_id=")) {
				int end = url.indexOf("?");
				if (end != -1) {
					source.append("&user_id=" + user_id);
				} else {
					source.append("?user_id=" + user_id);
				}
				url = source.toString();
			}
		}

		String company_id = SessionCache.getInstance().getLoginResult()
				.getCompany_id();
		if (company_id != null) {
			if (!url.contains("&c=")) {
				int end = url.indexOf("?");
				if (end != -1) {
					source.append("&c=" + company_id);
				} else {
					source.append("?c=" + company_id);
				}
			}
		}

		url = source.toString();
		return url;
	}
}
