/* Stands in for the platform's cluster lock factory, which is not in this repo: hands on to Hazelcast. */
package com.pb.spectrum.api.persistence.lock;

import com.hazelcast.core.HazelcastInstance;

import java.util.concurrent.locks.Lock;

public class LockFactory {
    private HazelcastInstance hazelcastInstance;

    public void setHazelcastInstance(HazelcastInstance hazelcastInstance) {
        this.hazelcastInstance = hazelcastInstance;
    }

    public Lock createLock(String name) {
        return hazelcastInstance.getLock(name);
    }
}
