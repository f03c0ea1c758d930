/* Stands in for the platform's cluster membership listener, which is not in this repo. */
package com.pb.spectrum.platform.server.common.cluster;

public interface ClusterMembershipListener {

    void memberAdded(ClusterMember clusterMember);

    void memberRemoved(ClusterMember clusterMember);
}
