/* Stands in for the platform's report configuration, which is not in this repo. */
package com.pb.spectrum.platform.server.config.api.report;

import java.io.Serializable;

/** How a job's report is kept: its contents stored, and a copy archived to a file under the archive path. */
public class ReportConfiguration implements Serializable {

    private boolean storeSnapshot;
    private boolean archiveReport;
    private boolean archiveOverwriteExisting;
    private int archiveOutputFilenameTemplateBitmask;
    private String archivePath;

    public boolean getStoreSnapshot() {
        return storeSnapshot;
    }

    public void setStoreSnapshot(boolean storeSnapshot) {
        this.storeSnapshot = storeSnapshot;
    }

    public boolean getArchiveReport() {
        return archiveReport;
    }

    public void setArchiveReport(boolean archiveReport) {
        this.archiveReport = archiveReport;
    }

    public boolean getArchiveOverwriteExisting() {
        return archiveOverwriteExisting;
    }

    public void setArchiveOverwriteExisting(boolean archiveOverwriteExisting) {
        this.archiveOverwriteExisting = archiveOverwriteExisting;
    }

    public int getArchiveOutputFilenameTemplateBitmask() {
        return archiveOutputFilenameTemplateBitmask;
    }

    public void setArchiveOutputFilenameTemplateBitmask(int archiveOutputFilenameTemplateBitmask) {
        this.archiveOutputFilenameTemplateBitmask = archiveOutputFilenameTemplateBitmask;
    }

    public String getArchivePath() {
        return archivePath;
    }

    public void setArchivePath(String archivePath) {
        this.archivePath = archivePath;
    }
}
