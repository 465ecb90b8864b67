// Stand-in for the help desk platform's cache repository (SDPCacheRepositoryImpl): only the members this code calls.
package com.calvodex.mdh;

import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.persistence.cache.DataObjectCache;

import java.util.List;

/** The shared cache: a DataObjectCache made by initialize, of the size the CacheManager gives. */
public class SDPCacheRepositoryImpl implements CacheRepository {
    private DataObjectCache dataObjectCache = null;

    public void initialize(int maxSize, boolean useSoftReference) {
        dataObjectCache = new DataObjectCache(maxSize);
    }

    public Object addToCache(Object key, Object value, List tableNames) {
        return dataObjectCache.put(key, value, tableNames);
    }

    public Object getFromCache(Object key, List tableNames, boolean cloneData) {
        return dataObjectCache.get(key);
    }

    public void tablesChanged(java.util.Collection<String> tableNames) {
        if (dataObjectCache != null) {
            dataObjectCache.tablesChanged(tableNames);
        }
    }

    public Object getFromCache(Object key) {
        return getFromCache(key, null, false);
    }
}
