/* Stands in for the platform's cluster member, which is not in this repo. */
package com.pb.spectrum.platform.server.common.cluster;

public class ClusterMember {

    private final String hostname;
    private final int port;
    private final String version;

    public ClusterMember(String hostname, int port, String version) {
        this.hostname = hostname;
        this.port = port;
        this.version = version;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return hostname + ":" + port + ":" + version;
    }
}
