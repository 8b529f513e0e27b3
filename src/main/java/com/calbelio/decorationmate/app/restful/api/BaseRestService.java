/*
 * Joins the configured base URL and a path by plain concatenation; resolveUrl returns exactly what
 * buildUrl does.
 */
package com.calbelio.decorationmate.app.restful.api;

import com.calbelio.decorationmate.app.config.ApiConfig;

/**
 * 基础服务
 */
public class BaseRestService {

    protected String buildUrl(String path) {
        return ApiConfig.getBaseUrl() + path;
    }

    protected String resolveUrl(String path) {
        return buildUrl(path);
    }
}
