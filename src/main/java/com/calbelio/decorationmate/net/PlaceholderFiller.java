/*
 * Builds a URL by replacing each ":key" token with its value from the map.
 */
package com.calbelio.decorationmate.net;

import java.util.Map;

/**
 * 占位符填充器
 */
public class PlaceholderFiller {

    /**
     * 填充占位符
     */
    public static String fillPlaceholders(String url, Map<String, String> urlParams) {
        if (urlParams.size() > 0) {
            for (String key : urlParams.keySet()) {
                // String.replace swaps every occurrence; a null value throws NullPointerException.
                url = url.replace(":" + key, urlParams.get(key));
            }
        }
        return url;
    }
}
