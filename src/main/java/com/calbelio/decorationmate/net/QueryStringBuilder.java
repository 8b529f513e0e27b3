/*
 * URL-encodes each map key and value with the given charset name and joins the pairs as key=value,
 * each followed by '&'. build only delegates to encodeParams.
 */
package com.calbelio.decorationmate.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 查询字符串构建器
 */
public class QueryStringBuilder {

    /**
     * 构建参数
     */
    public static String build(Map<String, String> params, String paramsEncoding) {
        return encodeParams(params, paramsEncoding);
    }

    // 结果形如: key1=value1&key2=value2&
    private static String encodeParams(Map<String, String> params, String paramsEncoding) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            // Pairs follow the map's iteration order; an empty map yields "".
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                // A null value or key makes URLEncoder.encode throw NullPointerException.
                encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                encodedParams.append('&');
            }
            return encodedParams.toString();
        } catch (UnsupportedEncodingException uee) {
            // An unknown charset name becomes an unchecked RuntimeException that carries the
            // original exception as its cause.
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }
}
