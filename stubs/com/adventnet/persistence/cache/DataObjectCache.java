// Stand-in for the persistence framework's DataObjectCache: only the members this code calls.
package com.adventnet.persistence.cache;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cached values by key, with the tables each was read from; the least recently used go past the
 * size, and those read from a table that is written (tablesChanged).
 */
public class DataObjectCache {
    private final Map<Object, Object[]> entries;

    public DataObjectCache(final int maxSize) {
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

    /** Drops the values read from any of the tables. */
    public void tablesChanged(Collection<String> changed) {
        synchronized (entries) {
            entries.values().removeIf(entry -> readsAny((List) entry[1], changed));
        }
    }

    /** Whether the tables a value was read from include one of those changed. */
    public static boolean readsAny(List tableNames, Collection<String> changed) {
        if (tableNames != null) {
            for (Object table : tableNames) {
                for (String name : changed) {
                    if (name.equalsIgnoreCase(String.valueOf(table))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Drops the values read from any of the tables; answers their keys. */
    public List clearCachedData(List tableNames) {
        List<Object> removed = new java.util.ArrayList<>();
        synchronized (entries) {
            java.util.Iterator<Map.Entry<Object, Object[]>> it = entries.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Object, Object[]> entry = it.next();
                if (readsAny((List) entry.getValue()[1], tableNames)) {
                    removed.add(entry.getKey());
                    it.remove();
                }
            }
        }
        return removed;
    }
}
