package com.adventnet.persistence.cache;

/**
 * Where the framework keeps its cache. (Smallest form: only what the standalone start calls.)
 */
public interface CacheRepository
{
}
