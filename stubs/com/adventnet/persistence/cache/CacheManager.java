// Stand-in for the persistence framework's CacheManager: only the members this code calls.
package com.adventnet.persistence.cache;

import com.adventnet.persistence.PersistenceInitializer;

import java.util.List;
import java.util.Properties;

/**
 * Holds the cache repository: the class that conf/persistence.conf names (cache.repository),
 * initialized with its cache.size (default 1000), else a map from key to value. A cached value
 * is dropped once one of the tables it was cached with changes (DataAccess tells of each write).
 */
public class CacheManager {
    private static CacheRepository repository;

    public static synchronized CacheRepository getCacheRepository() {
        if (repository == null) {
            Properties conf = PersistenceInitializer.getPersistenceConf();
            String name = conf.getProperty("cache.repository");
            try {
                repository = (name == null) ? new MapRepository() : (CacheRepository) Class.forName(name.trim()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot make the cache repository " + name, e);
            }
            repository.initialize(Integer.parseInt(conf.getProperty("cache.size", "1000").trim()), false);
        }
        return repository;
    }

    /** Forgets the repository, so that the next call makes the one the conf names again. */
    public static synchronized void reset() {
        repository = null;
    }

    /** Drops the cached values that were cached with the table. */
    public static void tableChanged(String tableName) {
        CacheRepository current = repository;
        if (current instanceof MapRepository) {
            ((MapRepository) current).cache.tableChanged(tableName);
        }
        DataObjectCache.tableChangedInAll(tableName);
    }

    private static class MapRepository implements CacheRepository {
        private final DataObjectCache cache = new DataObjectCache(Integer.MAX_VALUE);

        public void initialize(int maxSize, boolean useSoftReference) {
        }

        public Object getFromCache(Object key, List tableNames, boolean cloneData) {
            return cache.get(key);
        }

        public Object addToCache(Object key, Object value, List tableNames) {
            return cache.put(key, value, tableNames);
        }
    }
}
