package com.adventnet.persistence.cache;

/**
 * The default cache repository. (Smallest form: only what the standalone start calls.)
 */
public class CacheRepositoryImpl implements CacheRepository
{
}
