// Stand-in for the help desk platform's CacheUtil: only the members this code calls.
package com.adventnet.servicedesk.util;

import com.adventnet.persistence.cache.CacheManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Caches over the CacheManager's repository, and a common LRU cache of per-id values. */
public class CacheUtil {
    private static final int LRU_SIZE = 1000;

    public static Object getFromCache(String key) {
        return CacheManager.getCacheRepository().getFromCache(key, null, false);
    }

    public static void addToCache(String key, Object value, List tableNames) {
        CacheManager.getCacheRepository().addToCache(key, value, tableNames);
    }

    public static synchronized Object getFromLRUCommonCache(String key, Long id) {
        Map<Long, Object> lru = (Map<Long, Object>) getFromCache(key);
        return (lru == null) ? null : lru.get(id);
    }

    public static synchronized void addToLRUCommonCache(String key, Long id, Object value, List tableNames) {
        Map<Long, Object> lru = (Map<Long, Object>) getFromCache(key);
        if (lru == null) {
            lru = new LinkedHashMap<Long, Object>(16, 0.75f, true) {
                protected boolean removeEldestEntry(Map.Entry<Long, Object> eldest) {
                    return size() > LRU_SIZE;
                }
            };
            addToCache(key, lru, tableNames);
        }
        lru.put(id, value);
    }
}
