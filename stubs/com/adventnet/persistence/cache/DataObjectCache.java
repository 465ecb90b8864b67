// Stand-in for the persistence framework's DataObjectCache: only the members this code calls.
package com.adventnet.persistence.cache;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Cached values by key, with the tables each was read from; the least recently used go past the
 * size, and a value goes when one of its tables changes.
 */
public class DataObjectCache {
    private static final Set<DataObjectCache> ALL = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private final Map<Object, Object[]> entries;

    public DataObjectCache(final int maxSize) {
        ALL.add(this);
        entries = Collections.synchronizedMap(new LinkedHashMap<Object, Object[]>(16, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry<Object, Object[]> eldest) {
                return size() > maxSize;
            }
        });
    }

    public Object get(Object key) {
        Object[] entry = entries.get(key);
        return (entry == null) ? null : entry[0];
    }

    /** Keeps the value; returns the one it replaces. */
    public Object put(Object key, Object value, List tableNames) {
        Object[] old = entries.put(key, new Object[]{value, tableNames});
        return (old == null) ? null : old[0];
    }

    /** Drops the values cached with the table. */
    public void tableChanged(String tableName) {
        synchronized (entries) {
            entries.values().removeIf(entry -> entry[1] != null && ((List<?>) entry[1]).stream().anyMatch(t -> tableName.equalsIgnoreCase(String.valueOf(t))));
        }
    }

    /** Drops the values cached with the table, in every cache. */
    static void tableChangedInAll(String tableName) {
        synchronized (ALL) {
            for (DataObjectCache cache : ALL) {
                cache.tableChanged(tableName);
            }
        }
    }
}
