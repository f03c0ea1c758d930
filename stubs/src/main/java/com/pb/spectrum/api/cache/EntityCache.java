/* Stands in for the platform's entity cache API, which is not in this repo. */
package com.pb.spectrum.api.cache;

public interface EntityCache<K, V> {

    V get(K key);

    /** Locks the key for this thread and returns its entity, null when there is none. */
    V lockAndGet(K key);

    void unlock(K key);

    void put(V entity);

    void remove(K key);

    /** Drops the cached entries only. */
    void clear();
}
