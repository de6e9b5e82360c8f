package com.adventnet.persistence.cache;

/** Holds the cache repository of the running framework (set by the cache controller service or the standalone start). */
public class CacheManager {

    private static CacheRepository cacheRepository;

    public static void setCacheRepository(CacheRepository repository) {
        cacheRepository = repository;
    }

    public static CacheRepository getCacheRepository() {
        return cacheRepository;
    }
}
