/*
 * Stores generated reports through the EntityManager and can also copy their bytes to an archive
 * file. start must run first so the Report and ReportContents entities are registered.
 * registerReport validates its inputs, persists a ReportContents and a Report that share one
 * random UUID, then writes the archive file, named from the configuration bitmask. Lookups and
 * removals go by report id or by job id, and removal deletes both entities under that shared id.
 */
package com.pb.spectrum.platform.server.transaction.core.report.impl;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.common.persistence.core.query.SelectStatement;
import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.transaction.api.report.Report;
import com.pb.spectrum.platform.server.transaction.api.report.ReportContents;
import com.pb.spectrum.platform.server.transaction.api.report.ReportDescriptor;
import com.pb.spectrum.platform.server.transaction.api.report.ReportRegistration;
import com.pb.spectrum.platform.server.transaction.api.report.ReportTransactionException;
import com.pb.spectrum.platform.server.transaction.core.report.ReportTransactionManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.transaction.annotation.Transactional;

public class ReportTransactionManagerImpl implements ReportTransactionManager {


  private static Log log = LogFactory.getLog(ReportTransactionManagerImpl.class);

  /**
   * Joins the name parts built in generateArchiveReportFilename.
   */
  public static final String OUTPUT_REPORT_ARCHIVE_FILE_SEPARATOR = "_";

  /**
   * Flag bits tested against getArchiveOutputFilenameTemplateBitmask; each set bit adds one part
   * to the archive file name. The bit values do not set the order of the parts, which is always
   * date, then stage, then source.
   */
  public static final int DATE_BITMASK = (1 << 0);
  public static final int SOURCE_BITMASK = (1 << 1);
  public static final int STAGE_BITMASK = (1 << 2);

  private EntityManager entityManager;

  public void setEntityManager(EntityManager entityManager) {
    this.entityManager = entityManager;
  }

  /**
   * Registers ReportContents and Report entities for use by the EntityManager.
   */
  public void start() {
    // Both entity classes must be registered before any persist, find or query in this class runs.
    entityManager.registerEntity(ReportContents.class);
    entityManager.registerEntity(Report.class);
  }

  /**
   * {@inheritDoc}
   *
   * @throws IllegalArgumentException If the passed in {@link ReportRegistration} or {@link ReportConfiguration}
   *                                  is null.
   * @throws ReportTransactionException
   *                                  If an error occurs while processing the Report
   */
  @Override
  public Report registerReport(String jobId, ReportRegistration registration, ReportConfiguration reportConfig)
      throws ReportTransactionException {
    // Do initial validation.
    if (log.isDebugEnabled()) {
      log.debug("Registering report " + registration + " with Configuration: " + reportConfig);
    }
    if (registration == null) {
      throw new IllegalArgumentException("Cannot register with null registration");
    }
    // These checks run only when the JVM has assertions enabled; otherwise a null name or output
    // format goes unchecked into the persisted Report and the archive file name.
    assert (registration.getOwner() != null);
    assert (registration.getName() != null);
    assert (registration.getOutputFormat() != null);
    assert (registration.getCompleted() != null);
    assert (registration.getReportBytes() != null);

    if (reportConfig == null) {
      throw new IllegalArgumentException("Cannot register with null ReportConfiguration");
    }

    // Build the report, persist it, and return it.
    Report report = handlePersist(jobId, registration, reportConfig);

    // Handle archiving of report to file.
    handleArchive(registration, reportConfig);

    // The report is persisted before archiving, so a persistence failure throws before any file is
    // written. An archive write failure is only logged, and the persisted report is still
    // returned.
    return report;
  }

  /**
   * Retrieves the Report with the Report ID passed in here.
   *
   * @param id The Report ID of the Report
   * @return The Report
   * @throws ReportTransactionException
   *          If an error occurs while processing the Report
   */
  @ManagedOperation(description = "Retrieve the Report with the given Report ID")
  @ManagedOperationParameter(name = "id", description = "Report ID")
  public Report getReport(String id) throws ReportTransactionException {
    // Returns whatever the EntityManager finds for the id; errors are not wrapped here.
    return entityManager.find(Report.class, id);
  }

  @Override
  public Set<Report> getReports(String jobId) throws ReportTransactionException {
    // Binds the job id to the single bind marker in the jobId equality clause.
    Select select = entityManager.createStatementBuilder()
                                 .select(Report.class)
                                 .where(StatementBuilder.eq("jobId", SelectStatement.BIND_MARKER))
                                 .addParameter(jobId);
    Query<Report> query = entityManager.createQuery(select);
    List<Report> reports = query.execute().asList();

    // The list is copied into a HashSet, so reports equal under Report.equals collapse into one
    // and query order is lost.
    return new HashSet<Report>(reports);
  }

  @Override
  public void removeReports(String jobId) throws ReportTransactionException {
    // Each report is removed through its own removeReport call; if one throws, the loop stops and
    // reports already removed stay removed.
    Set<Report> reports = getReports(jobId);
    for (Report report : reports) {
      removeReport(report.getId());
    }
  }

  @Override
  public List<Report> listReports(Select select) throws ReportTransactionException {
    // Runs the caller's Select as given, so any filter, order or limit comes from that Select.
    Query<Report> query = entityManager.createQuery(select);

    return query.execute().asList();
  }

  public Collection<ReportDescriptor> listReports(String jobId) throws ReportTransactionException {
    // Uses the same jobId filter as getReports, but selects ReportDescriptor rows and returns them
    // as a list in query order.
    Select select = entityManager.createStatementBuilder()
                                 .select(ReportDescriptor.class)
                                 .where(StatementBuilder.eq("jobId", SelectStatement.BIND_MARKER))
                                 .addParameter(jobId);
    Query<ReportDescriptor> query = entityManager.createQuery(select);

    return query.execute().asList();
  }

  /**
   * Removes the Report and its contents with the Report ID passed in here.
   *
   * @param id The Report ID of the Report
   * @return The removed Report
   * @throws ReportTransactionException
   *          If an error occurs while processing the Report
   */
  @Override
  @ManagedOperation(description = "Remove the Report with the given Report ID")
  @ManagedOperationParameter(name = "id", description = "Report ID")
  @Transactional
  public Report removeReport(String id) throws ReportTransactionException {
    Report removedReport;
    if (log.isDebugEnabled()) {
      log.debug("Removing report " + id);
    }
    try {
      // Remove it.
      removedReport = entityManager.find(Report.class, id);

      // Report and ReportContents share the same id (see handlePersist), so one id removes both.
      entityManager.remove(Report.class, id);
      entityManager.remove(ReportContents.class, id);

      // The value found before removal is returned, so callers receive the report as it was
      // stored.
      return removedReport;
    } catch (Throwable e) {
      // Any failure, runtime errors included, is wrapped in ReportTransactionException.
      throw new ReportTransactionException(e);
    }
  }

  @Transactional
  private Report handlePersist(String jobId, ReportRegistration registration, ReportConfiguration reportConfig)
      throws ReportTransactionException {
    // A fresh random UUID becomes the id of both the contents and the report, tying them together
    // for lookup and removal.
    String reportId = UUID.randomUUID().toString();

    // When storeSnapshot is off, the contents entity is still persisted, but with null bytes.
    ReportContents reportContents = new ReportContents(reportId, (reportConfig.getStoreSnapshot() ? registration.getReportBytes() : null));

    Report report = new Report(reportId, jobId, registration.getName(), registration.getOutputFormat(), registration.getOwner(), registration.getCompleted(), reportContents);


    try {
      // Contents are persisted before the report that refers to them.
      entityManager.persist(reportContents);
      entityManager.persist(report);
      return report;
    } catch (Throwable e) {
      throw new ReportTransactionException(e);
    }
  }

  private void handleArchive(ReportRegistration registration, ReportConfiguration reportConfig)
      throws ReportTransactionException {
    // Archiving is skipped entirely unless the configuration enables it.
    if (reportConfig.getArchiveReport()) {
      File reportFile = generateArchiveReportFilename(registration, reportConfig);
      // An existing file is kept unless overwrite is allowed; the skip is only logged.
      if (reportFile.exists() && !reportConfig.getArchiveOverwriteExisting()) {
        log.warn("Report file target exists '" + reportFile + "', not overwriting.");
      } else {
        try {
          // Delete existing File.
          if (reportFile.exists()) {
            // The existing file is deleted before the new bytes are written.
            reportFile.delete();
          }

          FileUtils.writeByteArrayToFile(reportFile, registration.getReportBytes());
        } catch (IOException e) {
          // The IOException is logged with its cause and is not rethrown, so registerReport
          // still succeeds.
          log.warn("Error archiving report", e);
        }
      }
    }
  }

  /**
   * Builds the archive path as archivePath/name[_date][_stage][_source].format. Example: name
   * Summary, bitmask 7, source stage Geocode, job number 42 and output format pdf give
   * Summary_<MM-dd-yyyy>_Geocode_Job42.pdf.
   */
  private File generateArchiveReportFilename(ReportRegistration registration, ReportConfiguration reportConfig) {
    StringBuilder reportFileName = new StringBuilder(registration.getName());

    String sourceStage = registration.getSourceStage();
    // An empty stage string is treated like null, so no empty part or extra separator is added.
    sourceStage = (sourceStage != null && sourceStage.length() > 0) ? sourceStage : null;

    // Add date if flag is set.
    if ((reportConfig.getArchiveOutputFilenameTemplateBitmask() & DATE_BITMASK) > 0) {
      reportFileName.append(OUTPUT_REPORT_ARCHIVE_FILE_SEPARATOR);
      // Uses the current date in the default time zone, formatted month-day-year.
      reportFileName.append((new SimpleDateFormat("MM-dd-yyyy")).format(new Date()));
    }

    // Add stage if flag is set.
    if (sourceStage != null && (reportConfig.getArchiveOutputFilenameTemplateBitmask() & STAGE_BITMASK) > 0) {
      reportFileName.append(OUTPUT_REPORT_ARCHIVE_FILE_SEPARATOR);
      reportFileName.append(sourceStage);
    }

    // Add source if flag is set.
    if ((reportConfig.getArchiveOutputFilenameTemplateBitmask() & SOURCE_BITMASK) > 0) {
      String source = registration.getSource();
      if (!StringUtils.isEmpty(registration.getJobNumber())) {
        // A non-empty job number replaces the source name, giving for example Job42.
        source = "Job" + registration.getJobNumber();
      }

      reportFileName.append(OUTPUT_REPORT_ARCHIVE_FILE_SEPARATOR);
      // A null or blank source still produces a part, the literal NoSource, so the source position
      // is always filled when its bit is set.
      reportFileName.append((source != null && !source.trim().equals("")) ? source : "NoSource");
    }

    // Finally add the file extension.
    reportFileName.append(".").append(registration.getOutputFormat());

    // The parent directory is the configured archive path, and the extension is the output format
    // exactly as given.
    return new File(reportConfig.getArchivePath(), reportFileName.toString());
  }
}
