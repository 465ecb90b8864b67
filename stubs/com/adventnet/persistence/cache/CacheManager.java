// Stand-in for the persistence framework's CacheManager: only the members this code calls.
package com.adventnet.persistence.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Holds the cache repository: by default a map from key to value. */
public class CacheManager {
    private static CacheRepository repository = new MapRepository();

    public static CacheRepository getCacheRepository() {
        return repository;
    }

    private static class MapRepository implements CacheRepository {
        private final Map<Object, Object> cache = new ConcurrentHashMap<>();

        public Object getFromCache(Object key, List tableNames, boolean cloneData) {
            return cache.get(key);
        }

        public Object addToCache(Object key, Object value, List tableNames) {
            return cache.put(key, value);
        }
    }
}
