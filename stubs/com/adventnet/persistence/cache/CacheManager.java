// Stand-in for the persistence framework's CacheManager: only the members this code calls.
package com.adventnet.persistence.cache;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the cache repository: by default a map from key to value, where a value cached with
 * the tables it was read from is dropped when one of them is written (tablesChanged).
 */
public class CacheManager {
    private static CacheRepository repository = new MapRepository();

    public static CacheRepository getCacheRepository() {
        return repository;
    }

    /** The persistence layer wrote these tables. */
    public static void tablesChanged(Collection<String> tableNames) {
        if (repository instanceof MapRepository) {
            ((MapRepository) repository).drop(tableNames);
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

        void drop(Collection<String> changed) {
            for (Map.Entry<Object, List> entry : tablesOf.entrySet()) {
                for (Object table : entry.getValue()) {
                    if (changed.stream().anyMatch(c -> c.equalsIgnoreCase(String.valueOf(table)))) {
                        cache.remove(entry.getKey());
                        tablesOf.remove(entry.getKey());
                        break;
                    }
                }
            }
        }
    }
}
