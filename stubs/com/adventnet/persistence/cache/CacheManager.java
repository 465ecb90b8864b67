// Stand-in for the persistence framework's CacheManager: only the members this code calls.
package com.adventnet.persistence.cache;

import com.adventnet.persistence.PersistenceInitializer;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the cache repository: the class that conf/persistence.conf names (cache.repository),
 * initialized with its cache.size (default 1000), else a map from key to value. A value cached
 * with the tables it was read from is dropped when one of them is written (tablesChanged).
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

    /** The persistence layer wrote these tables. */
    public static void tablesChanged(Collection<String> tableNames) {
        getCacheRepository().tablesChanged(tableNames);
    }

    /** Forgets the repository, so that the next call makes the one the conf names again. */
    public static synchronized void reset() {
        repository = null;
    }

    private static class MapRepository implements CacheRepository {
        private final Map<Object, Object> cache = new ConcurrentHashMap<>();
        private final Map<Object, List> tablesOf = new ConcurrentHashMap<>();

        public void initialize(int maxSize, boolean useSoftReference) {
        }

        public Object getFromCache(Object key, List tableNames, boolean cloneData) {
            return cache.get(key);
        }

        public Object addToCache(Object key, Object value, List tableNames) {
            if (tableNames != null) {
                tablesOf.put(key, tableNames);
            }
            return cache.put(key, value);
        }

        public void tablesChanged(Collection<String> changed) {
            for (Map.Entry<Object, List> entry : tablesOf.entrySet()) {
                if (DataObjectCache.readsAny(entry.getValue(), changed)) {
                    cache.remove(entry.getKey());
                    tablesOf.remove(entry.getKey());
                }
            }
        }
    }
}
