// Stand-in for the wiki server's API.
package com.atlassian.cache;

import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {
    private final ConcurrentHashMap<String, Cache> caches = new ConcurrentHashMap<>();

    /** The cache of that name, made on first use. */
    public Cache getCache(String name) {
        return caches.computeIfAbsent(name, n -> new Cache());
    }
}
