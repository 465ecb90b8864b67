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

    /** The value cached under the key for the id (a site, a user...), or null. */
    public static synchronized Object getFromCache(String key, Object id) {
        Map<Object, Object> values = (Map<Object, Object>) getFromCache(key);
        return (values == null) ? null : values.get(id);
    }

    /** Caches the value under the key for the id, until one of the tables is written. */
    public static synchronized void addToCache(String key, Object id, Object value, List tableNames) {
        Map<Object, Object> values = (Map<Object, Object>) getFromCache(key);
        if (values == null) {
            values = new HashMap<>();
            addToCache(key, values, tableNames);
        }
        values.put(id, value);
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

    /** The value cached in the LRU cache of the key for the id, or null. */
    public static Object getFromLRUCache(String lruKey, Long lruId) {
        return getFromLRUCommonCache(lruKey, lruId);
    }

    /** Caches the value for the id in the LRU cache of the key, until one of the tables is written. */
    public static void addToLRUCache(String lruKey, Long lruId, Object value, List tableNames) {
        addToLRUCommonCache(lruKey, lruId, value, tableNames);
    }
}
