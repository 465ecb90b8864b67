// Stand-in for the help desk platform's CacheUtil: only the members this code calls.
package com.adventnet.servicedesk.util;

import com.adventnet.persistence.cache.CacheManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches over the CacheManager's repository, a common LRU cache of per-id values, and named LRU
 * caches of values by id (lruKey, lruId) kept here.
 */
public class CacheUtil {
    private static final int LRU_SIZE = 1000;
    private static final Map<String, Map<String, Object>> LRU_CACHES = new HashMap<>();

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

    public static synchronized Object getFromLRUCache(String lruKey, String lruId) {
        Map<String, Object> lru = LRU_CACHES.get(lruKey);
        return (lru == null) ? null : lru.get(lruId);
    }

    public static synchronized void addToLRUCache(String lruKey, String lruId, Object value, List tableNames) {
        Map<String, Object> lru = LRU_CACHES.get(lruKey);
        if (lru == null) {
            lru = new LinkedHashMap<String, Object>(16, 0.75f, true) {
                protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
                    return size() > LRU_SIZE;
                }
            };
            LRU_CACHES.put(lruKey, lru);
        }
        lru.put(lruId, value);
    }
}
