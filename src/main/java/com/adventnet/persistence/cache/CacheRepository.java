package com.adventnet.persistence.cache;

import com.adventnet.db.persistence.metadata.MetaDataChangeEvent;
import com.adventnet.persistence.OperationInfo;

import java.util.List;

/** Data read from the database, kept by key with the tables it was read from, and dropped when those tables change. */
public interface CacheRepository {

    /** maxSize: the most entries kept, the least recently used going first (-1: no limit). */
    void initialize(int maxSize, boolean useSoftReference);

    /** Keeps the value under the key, as read from the tables; not while caching is off. */
    void addToCache(Object key, Object value, List<String> tableNames);

    /** The value kept under the key (a copy of it while cloning is on); null when none is. */
    Object getFromCache(Object key);

    void clearCachedData();

    /** Drops the entries read from any of the tables of the operation. */
    void changeCacheForChangeInTables(OperationInfo operationInfo);

    /** Drops the entries read from the table whose definition changed (the event's source, a table name). */
    void changeCacheForChangeInTables(MetaDataChangeEvent event);

    /** Drops every entry: a module came or went. */
    void changeCacheForChangeInDeployment();

    String getCacheSummary(boolean includeTime, boolean includeCachedData);

    String getRemovedTableSummary();

    void setCachingStatus(boolean status);

    boolean getCachingStatus();

    void setCloningStatus(boolean status);

    boolean getCloningStatus();

    void setUseSoftReference(boolean useSoftReference);

    boolean isUseSoftReference();
}
