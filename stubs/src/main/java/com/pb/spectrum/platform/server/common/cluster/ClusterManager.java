/* Stands in for the platform's cluster manager, which is not in this repo. */
package com.pb.spectrum.platform.server.common.cluster;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tells the registered listeners about cluster members; the host reports a member gone through memberRemoved. */
public class ClusterManager {

    private final List<ClusterMembershipListener> listeners = new CopyOnWriteArrayList<>();

    public void register(ClusterMembershipListener listener) {
        listeners.add(listener);
    }

    public void unregister(ClusterMembershipListener listener) {
        listeners.remove(listener);
    }

    public void memberRemoved(ClusterMember clusterMember) {
        for (ClusterMembershipListener listener : listeners) {
            listener.memberRemoved(clusterMember);
        }
    }
}
