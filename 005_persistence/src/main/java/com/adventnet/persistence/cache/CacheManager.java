package com.adventnet.persistence.cache;

/**
 * Holds the cache repository in use. (Smallest form: only what the standalone start calls.)
 */
public class CacheManager
{
	private static CacheRepository cacheRepository = null;

	public static void setCacheRepository(CacheRepository repository)
	{
		cacheRepository = repository;
	}
}
