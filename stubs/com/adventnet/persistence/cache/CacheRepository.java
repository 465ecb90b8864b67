// Stand-in for the persistence framework's CacheRepository: only the members this code calls.
package com.adventnet.persistence.cache;

import java.util.List;

public interface CacheRepository {
    void initialize(int maxSize, boolean useSoftReference);

    Object getFromCache(Object key, List tableNames, boolean cloneData);

    Object addToCache(Object key, Object value, List tableNames);

    /** The persistence layer wrote these tables: values read from them go (none are kept here by default). */
    default void tablesChanged(java.util.Collection<String> tableNames) {
    }
}
