/* Stands in for the platform's sequencer service, which is not in this repo: one counter per entity field. */
package com.pb.spectrum.platform.server.common.persistence.sequencer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SequencerManager {
    private final Map<String, AtomicInteger> sequencers = new ConcurrentHashMap<>();

    public void registerSequencer(Class<?> entityClass, String field) {
        sequencers.putIfAbsent(key(entityClass, field), new AtomicInteger());
    }

    public int incrementAndGet(Class<?> entityClass, String field) {
        AtomicInteger sequencer = sequencers.get(key(entityClass, field));
        if (sequencer == null) {
            throw new IllegalStateException("No sequencer registered for " + key(entityClass, field));
        }
        return sequencer.incrementAndGet();
    }

    private static String key(Class<?> entityClass, String field) {
        return entityClass.getName() + "." + field;
    }
}
