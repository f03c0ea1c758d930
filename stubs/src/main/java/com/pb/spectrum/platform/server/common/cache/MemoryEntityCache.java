/* Stands in for the platform's distributed entity cache, which is not in this repo: a map with a lock per key. */
package com.pb.spectrum.platform.server.common.cache;

import com.pb.spectrum.api.cache.PersistentEntityCache;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.platform.server.common.persistence.core.MemoryEntityManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class MemoryEntityCache<K, V> implements PersistentEntityCache<K, V> {
    private final Map<K, V> entries = new ConcurrentHashMap<>();
    private final Map<K, ReentrantLock> locks = new ConcurrentHashMap<>();
    private final EntityManager entityManager;
    private final Class<V> entityClass;
    private final boolean writeThrough;

    public MemoryEntityCache(EntityManager entityManager, Class<V> entityClass, boolean writeThrough) {
        this.entityManager = entityManager;
        this.entityClass = entityClass;
        this.writeThrough = writeThrough;
    }

    @Override
    public V get(K key) {
        V entity = entries.get(key);
        if (entity == null) {
            entity = entityManager.find(entityClass, key);
            if (entity != null) {
                entries.put(key, entity);
            }
        }
        return entity;
    }

    @Override
    public V lockAndGet(K key) {
        locks.computeIfAbsent(key, k -> new ReentrantLock()).lock();
        return get(key);
    }

    @Override
    public void unlock(K key) {
        locks.get(key).unlock();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void put(V entity) {
        entries.put((K) MemoryEntityManager.idOf(entity), entity);
        if (writeThrough) {
            entityManager.persist(entity);
        }
    }

    @Override
    public void remove(K key) {
        entries.remove(key);
        if (writeThrough) {
            entityManager.remove(entityClass, key);
        }
    }

    @Override
    public void clear() {
        entries.clear();
    }
}
