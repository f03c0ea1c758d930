/* Stands in for the platform's archivable type, which is not in this repo. */
package com.pb.spectrum.platform.server.common.archive;

public interface Archivable {

    void archive() throws Exception;
}
