/*
 * Holds a cache directory and size in static fields that configure sets together.
 */
package com.calbelio.decorationmate.commons.cache;

import java.io.File;

public class CacheConfig {

    private static File cacheDir;

    private static int cacheSize;

    public static void configure(File dir, int size) {
        cacheDir = dir;
        cacheSize = size;
    }
}
