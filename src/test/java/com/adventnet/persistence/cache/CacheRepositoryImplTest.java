package com.adventnet.persistence.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CacheRepositoryImplTest {

    private static CacheRepositoryImpl repository(int maxSize) {
        CacheRepositoryImpl cache = new CacheRepositoryImpl();
        cache.initialize(maxSize, false);
        cache.setCachingStatus(true);
        return cache;
    }

    @Test
    void nothingIsCachedWhileCachingIsOffAndSwitchingItOffDropsAll() {
        CacheRepositoryImpl cache = new CacheRepositoryImpl();
        cache.initialize(-1, false);
        cache.addToCache("a", "A", List.of("T"));
        assertNull(cache.getFromCache("a"));
        cache.setCachingStatus(true);
        cache.addToCache("a", "A", List.of("T"));
        cache.setCachingStatus(false);
        assertNull(cache.getFromCache("a"));
    }

    @Test
    void pastMaxSizeTheLeastRecentlyUsedGoes() {
        CacheRepositoryImpl cache = repository(2);
        cache.addToCache("a", "A", List.of("T"));
        cache.addToCache("b", "B", List.of("T"));
        cache.getFromCache("a");
        cache.addToCache("c", "C", List.of("T"));
        assertEquals("A", cache.getFromCache("a"));
        assertNull(cache.getFromCache("b"));
    }

    @Test
    void cloningGivesACopyWithoutItTheCachedValue() {
        CacheRepositoryImpl cache = repository(-1);
        ArrayList<String> value = new ArrayList<>(List.of("row"));
        cache.addToCache("a", value, List.of("T"));
        assertNotSame(value, cache.getFromCache("a"));
        assertEquals(value, cache.getFromCache("a"));
        cache.setCloningStatus(false);
        assertSame(value, cache.getFromCache("a"));
    }
}
