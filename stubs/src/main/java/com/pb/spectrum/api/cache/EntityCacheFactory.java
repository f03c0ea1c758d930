/* Stands in for the platform's entity cache factory, which is not in this repo. */
package com.pb.spectrum.api.cache;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.platform.server.common.cache.MemoryEntityCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One cache per name. */
public class EntityCacheFactory {
    private final Map<String, PersistentEntityCache<?, ?>> caches = new ConcurrentHashMap<>();
    private EntityManager entityManager;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @SuppressWarnings("unchecked")
    public <K, V> PersistentEntityCache<K, V> getCache(String name, Class<V> entityClass, EntityCacheConfiguration configuration) {
        return (PersistentEntityCache<K, V>) caches.computeIfAbsent(name,
                key -> new MemoryEntityCache<K, V>(entityManager, entityClass, configuration.isWriteThrough()));
    }
}
