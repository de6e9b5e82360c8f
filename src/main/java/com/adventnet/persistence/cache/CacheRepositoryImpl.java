/*
 * All state lives behind this object's monitor: each public method is synchronized, either itself
 * or by calling the synchronized removeFor. addToCache stores only while caching is on.
 * getFromCache drops entries whose soft value has been collected, and while cloning is on it
 * returns a serialization copy. The table and deployment change methods drop entries and, for
 * table changes, keep a per-table tally for getRemovedTableSummary. Both initialize and switching
 * caching off empty the cache.
 */
package com.adventnet.persistence.cache;

import com.adventnet.db.persistence.metadata.MetaDataChangeEvent;
import com.adventnet.persistence.OperationInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The cache in memory: entries by key, the least recently used dropped past the maximum size, values held softly
 * (the garbage collector may take them) when soft references are on. Caching is off until switched on.
 */
public class CacheRepositoryImpl implements CacheRepository {

    private static final Logger OUT = Logger.getLogger(CacheRepositoryImpl.class.getName());

    /**
     * A soft entry's value() returns null once the collector clears it; tableNames is a new list,
     * so later edits to the caller's list never change which tables drop the entry, and a null
     * list throws NullPointerException; time feeds getCacheSummary.
     */
    private static final class Entry {
        final Object value;
        final List<String> tableNames;
        final long time = System.currentTimeMillis();

        Entry(Object value, boolean soft, List<String> tableNames) {
            this.value = soft ? new SoftReference<Object>(value) : value;
            this.tableNames = new ArrayList<>(tableNames);
        }

        Object value() {
            return value instanceof SoftReference ? ((SoftReference<?>) value).get() : value;
        }
    }

    /**
     * Any negative value leaves the cache unbounded; 0 drops every entry as soon as it is put,
     * since size 1 > 0.
     */
    private int maxSize = -1;
    private boolean useSoftReference = true;
    private boolean cachingStatus;
    private boolean cloningStatus = true;
    /**
     * With access order on, get moves an entry to the end, so get itself changes the map. Example
     * with maxSize 2: after put A, put B, get A, then put C, size 3 > 2 drops B, the least
     * recently used.
     */
    private final Map<Object, Entry> entries = new LinkedHashMap<Object, Entry>(16, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry<Object, Entry> eldest) {
            return maxSize >= 0 && size() > maxSize;
        }
    };
    /** For each table: how many entries were dropped for a change in it, and when last. */
    private final Map<String, long[]> removedTables = new LinkedHashMap<>();

    /**
     * Empties entries but keeps the caching and cloning switches and the removedTables tally.
     */
    public synchronized void initialize(int size, boolean soft) {
        maxSize = size;
        useSoftReference = soft;
        entries.clear();
    }

    public synchronized void addToCache(Object key, Object value, List<String> tableNames) {
        if (cachingStatus) {
            // Put replaces any entry under the key and counts as an access, so the key becomes the
            // most recently used.
            entries.put(key, new Entry(value, useSoftReference, tableNames));
        }
    }

    public synchronized Object getFromCache(Object key) {
        Entry entry = entries.get(key);
        Object value = entry == null ? null : entry.value();
        // A null value means a cleared soft reference or a stored null, and in both cases the
        // entry is removed, so the next call finds nothing.
        if (entry != null && value == null) {
            entries.remove(key);
        }
        // Values that are not Serializable come back as the cached object itself, even while
        // cloning is on.
        return cloningStatus && value instanceof Serializable ? copy((Serializable) value) : value;
    }

    /**
     * Copies by serializing to bytes and reading back. If a nested object cannot be serialized,
     * the resulting IOException surfaces as IllegalStateException.
     */
    private static Object copy(Serializable value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot copy the cached " + value.getClass().getName(), e);
        }
    }

    public synchronized void clearCachedData() {
        entries.clear();
    }

    public void changeCacheForChangeInTables(OperationInfo operationInfo) {
        removeFor(operationInfo.getTableNames());
    }

    public void changeCacheForChangeInTables(MetaDataChangeEvent event) {
        // A null source becomes the table name "null".
        removeFor(Collections.singletonList(String.valueOf(event.getSource())));
    }

    private synchronized void removeFor(Collection<String> tableNames) {
        for (Iterator<Entry> it = entries.values().iterator(); it.hasNext();) {
            Entry entry = it.next();
            // Only the first of the entry's tables found in tableNames is tallied. Example: an
            // entry read from [A, B] and a change in [B, A] counts once, for A.
            for (String table : entry.tableNames) {
                if (tableNames.contains(table)) {
                    it.remove();
                    long[] removed = removedTables.computeIfAbsent(table, t -> new long[2]);
                    removed[0]++;
                    removed[1] = System.currentTimeMillis();
                    break;
                }
            }
        }
        // Logs the requested tables even when no entry matched.
        OUT.log(Level.FINE, "Cache entries of {0} dropped", tableNames);
    }

    /**
     * Leaves the removedTables tally as it is.
     */
    public synchronized void changeCacheForChangeInDeployment() {
        entries.clear();
    }

    public synchronized String getCacheSummary(boolean includeTime, boolean includeCachedData) {
        StringBuilder sb = new StringBuilder("Cached entries: ").append(entries.size()).append('\n');
        for (Map.Entry<Object, Entry> e : entries.entrySet()) {
            sb.append(e.getKey()).append(" tables=").append(e.getValue().tableNames);
            if (includeTime) {
                sb.append(" cached=").append(new Date(e.getValue().time));
            }
            if (includeCachedData) {
                // A collected soft value prints as null. Iterating entrySet does not change the
                // access order.
                sb.append(" data=").append(e.getValue().value());
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    public synchronized String getRemovedTableSummary() {
        StringBuilder sb = new StringBuilder();
        // Tables appear in the order of their first drop; removed[0] is the count and removed[1]
        // the time of the last drop in milliseconds.
        removedTables.forEach((table, removed) -> sb.append(table).append(" removed=").append(removed[0]).append(" last=").append(new Date(removed[1])).append('\n'));
        return sb.toString();
    }

    public synchronized void setCachingStatus(boolean status) {
        cachingStatus = status;
        // Switching caching back on does not bring back the entries dropped here.
        if (!status) {
            entries.clear();
        }
    }

    public synchronized boolean getCachingStatus() {
        return cachingStatus;
    }

    public synchronized void setCloningStatus(boolean status) {
        // Affects only later getFromCache calls; the stored objects are untouched.
        cloningStatus = status;
    }

    public synchronized boolean getCloningStatus() {
        return cloningStatus;
    }

    public synchronized void setUseSoftReference(boolean soft) {
        // Applies only to entries added afterwards; existing entries keep how they were stored.
        useSoftReference = soft;
    }

    public synchronized boolean isUseSoftReference() {
        return useSoftReference;
    }
}
