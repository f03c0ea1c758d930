/* Stands in for the platform's entity cache API, which is not in this repo. */
package com.pb.spectrum.api.cache;

/** An entity cache backed by the EntityManager: misses read through, and with write-through puts and removes reach it. */
public interface PersistentEntityCache<K, V> extends EntityCache<K, V> {
}
