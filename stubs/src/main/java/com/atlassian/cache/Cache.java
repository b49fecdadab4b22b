// Stand-in for the wiki server's API.
package com.atlassian.cache;

import java.util.concurrent.ConcurrentHashMap;

/** An in-memory cache. */
public class Cache {
    private final ConcurrentHashMap<Object, Object> entries = new ConcurrentHashMap<>();

    public Object get(Object key) {
        return entries.get(key);
    }

    /** A null value removes the entry. */
    public void put(Object key, Object value) {
        if (value == null) {
            entries.remove(key);
        } else {
            entries.put(key, value);
        }
    }

    public void remove(Object key) {
        entries.remove(key);
    }

    public void removeAll() {
        entries.clear();
    }
}
