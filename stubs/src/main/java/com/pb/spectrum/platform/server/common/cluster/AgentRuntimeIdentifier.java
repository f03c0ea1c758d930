/* Stands in for the platform's agent runtime identifier, which is not in this repo. */
package com.pb.spectrum.platform.server.common.cluster;

/** Names the runtime an agent runs in; toString() is the id agents report with their jobs and process flows. */
public class AgentRuntimeIdentifier {

    private final String hostname;
    private final int port;
    private final String version;

    public AgentRuntimeIdentifier(String hostname, int port, String version) {
        this.hostname = hostname;
        this.port = port;
        this.version = version;
    }

    @Override
    public String toString() {
        return hostname + ":" + port + ":" + version;
    }
}
