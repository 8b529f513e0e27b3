package com.calbelio.decorationmate.app.restful.api;

/**
 * 基础服务
 */
public class BaseRestService {

    /**
     * path is appended as is, so a leading slash produces a double slash.
     */
    protected String buildUrl(String path) {
        return "https://www.api-host.example/oa/" + path;
    }
}
