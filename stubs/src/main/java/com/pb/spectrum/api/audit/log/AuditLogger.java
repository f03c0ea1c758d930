/* Stands in for the platform's audit logger, which is not in this repo. */
package com.pb.spectrum.api.audit.log;

public interface AuditLogger {

    enum Level {
        INFO
    }
}
