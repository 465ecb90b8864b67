// Stand-in for the help desk platform's SDCacheUtil: only the members this code calls.
package com.adventnet.servicedesk.util;

import com.adventnet.persistence.cache.CacheManager;

import java.util.List;

/** Values cached by key in the CacheManager's repository; a value goes when one of its tables is written. */
public class SDCacheUtil {

    public static Object getFromCache(String key) {
        return CacheManager.getCacheRepository().getFromCache(key, null, false);
    }

    /** The value of the key (a copy of it when isClone is true, so that the caller may change it). */
    public static Object getFromCache(String key, List<String> tableNames, Boolean isClone) {
        return CacheManager.getCacheRepository().getFromCache(key, tableNames, Boolean.TRUE.equals(isClone));
    }

    public static void addToCache(String key, Object value, List<String> tableNames) {
        CacheManager.getCacheRepository().addToCache(key, value, tableNames);
    }
}
