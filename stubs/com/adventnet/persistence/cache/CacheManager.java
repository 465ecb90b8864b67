// Stand-in for the persistence framework's CacheManager: only the members this code calls.
package com.adventnet.persistence.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the cache repository: by default a map from key to value, where a value is dropped once
 * one of the tables it was cached with changes (DataAccess tells of each write).
 */
public class CacheManager {
    private static CacheRepository repository = new MapRepository();

    public static CacheRepository getCacheRepository() {
        return repository;
    }

    /** Drops the cached values that were cached with the table. */
    public static void tableChanged(String tableName) {
        if (repository instanceof MapRepository) {
            ((MapRepository) repository).drop(tableName);
        }
    }

    private static class MapRepository implements CacheRepository {
        private final Map<Object, Object> cache = new ConcurrentHashMap<>();
        private final Map<Object, List> tablesOf = new ConcurrentHashMap<>();

        public Object getFromCache(Object key, List tableNames, boolean cloneData) {
            return cache.get(key);
        }

        public Object addToCache(Object key, Object value, List tableNames) {
            if (tableNames != null) {
                tablesOf.put(key, tableNames);
            }
            return cache.put(key, value);
        }

        void drop(String tableName) {
            for (Map.Entry<Object, List> entry : tablesOf.entrySet()) {
                for (Object table : entry.getValue()) {
                    if (tableName.equalsIgnoreCase(String.valueOf(table))) {
                        cache.remove(entry.getKey());
                        tablesOf.remove(entry.getKey());
                        break;
                    }
                }
            }
        }
    }
}
