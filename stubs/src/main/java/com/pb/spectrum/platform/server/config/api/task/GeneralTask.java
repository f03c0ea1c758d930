/* Stands in for the platform's general task, which is not in this repo. */
package com.pb.spectrum.platform.server.config.api.task;

import com.pb.spectrum.platform.server.common.archive.Archivable;

/** A task the scheduler can run: it archives through its Archivable. */
public class GeneralTask {

    private Archivable archivable;

    public Archivable getArchivable() {
        return archivable;
    }

    public void setArchivable(Archivable archivable) {
        this.archivable = archivable;
    }
}
