/*
 * Wraps LinkedHashMap so the map trims itself on insert: LinkedHashMap asks removeEldestEntry
 * after each put, and the first-inserted entry is dropped once size passes limit. The synchronized
 * overrides lock single operations on the instance, and removeEldestEntry runs inside put's lock.
 */
package net.dx.data.collection.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps its entries in insertion order and, when made with a limit, holds at most that
 * many: putting one more drops the oldest entry. Made without a limit it grows freely. Single
 * reads and writes lock on the map itself, so callers that iterate it lock on it too.
 */
public class LimitedCache<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    /** Most entries kept; 0 keeps all. */
    private final int limit;

    public LimitedCache() {
        // Limit 0 makes removeEldestEntry always false, so nothing is ever dropped.
        this(0);
    }

    public LimitedCache(int limit) {
        // The plain super() keeps insertion order, so reading an entry never makes it count as
        // newer.
        super();
        this.limit = limit;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // E.g. with limit 2 and keys a and b, putting c makes size 3, which is over 2, so a goes.
        return limit > 0 && size() > limit;
    }

    @Override
    public synchronized V get(Object key) {
        return super.get(key);
    }

    @Override
    public synchronized V put(K key, V value) {
        return super.put(key, value);
    }

    @Override
    public synchronized void putAll(Map<? extends K, ? extends V> m) {
        super.putAll(m);
    }

    @Override
    public synchronized V remove(Object key) {
        return super.remove(key);
    }

    @Override
    public synchronized boolean containsKey(Object key) {
        return super.containsKey(key);
    }

    @Override
    public synchronized int size() {
        return super.size();
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }
}
