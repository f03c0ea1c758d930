/*
 * Builds an Excel report of transaction history items in the archive directory, with each item's
 * child rows grouped and collapsed beneath it, and offers static helpers that zip a directory tree
 * or a single file. createReportXLS writes the header row, then calls printItemXLSRow for each
 * item and printChildItemXLSRow for each of its children, and all of these rows share one date
 * style and one duration formatter. The workbook streams rows to compressed temporary files, so
 * only a window of rows stays in memory. The only instance state is the archive directory and a
 * date formatter that stamps file names.
 */
package com.pb.spectrum.platform.server.transaction.core.archive.impl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class TransactionHistoryExporter {
    private static final Log log = LogFactory.getLog(TransactionHistoryExporter.class);
    private static final String REPORT_NAME = "TransactionHistory";
    private static final String REPORT_EXT_XLS = ".xlsx";
    private static final String SHEET_NAME = "Sheet1";

    /**
     * Used as the streamed workbook's in-memory row window and as the byte buffer size when
     * zipping.
     */
    private static final int BUFFER = 1024;
    /**
     * The order must match the column order written by both row printers: 14 headers for columns 0
     * to 13.
     */
    private static final String[] REPORT_HEADERS =
            {"ID", "Name", "User", "Flow Type", "Start Time", "End Time", "Duration", "Status", "Processed",
                    "Succeeded", "Failed", "Malformed", "Comment", "Report"};

    /**
     * An Excel number format, not a Java pattern, so Excel shows and sorts these cells as real
     * dates.
     */
    private static final String CELL_DATE_FORMATTER = "m/d/yyyy h:mm AM/PM";

    /**
     * Yields a 14-digit day-month-year-hour-minute-second stamp. Two reports for the same type
     * within one second get the same name, and the later one replaces the earlier because an
     * existing file is deleted first.
     */
    private final SimpleDateFormat statusDateFormatter = new SimpleDateFormat("ddMMyyyyHHmmss");
    private String archiveDirectory;

    public TransactionHistoryExporter(String archiveDirectory) {
        this.archiveDirectory = archiveDirectory;
    }

    @SuppressWarnings("resource")
    public void createReportXLS(List<TransactionHistoryItem> items, String typeName) throws Exception {
        // For typeName "Daily" this gives TransactionHistory_Daily_ followed by the 14-digit
        // stamp, and .xlsx is appended below.
        String fileName = REPORT_NAME + "_" + typeName + "_" + statusDateFormatter.format(new Date());
        File xlsFile = new File(archiveDirectory + File.separator + fileName + REPORT_EXT_XLS);
        // Creates the archive directory if needed so the output stream can open the file.
        File dir = xlsFile.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        if (xlsFile.exists()) {
            xlsFile.delete();
        }

        // Keeps at most BUFFER rows in memory and flushes older rows to temporary files, which are
        // gzip-compressed by the next line.
        try (SXSSFWorkbook wb = new SXSSFWorkbook(BUFFER)) {
            wb.setCompressTempFiles(true);
            SXSSFSheet sheet = wb.createSheet(SHEET_NAME);
            // The getRow calls in the hiding loop below can only see rows that are still inside
            // this window.
            sheet.setRandomAccessWindowSize(BUFFER);
            // Puts the summary row above its detail rows, so the parent item row sits over its
            // collapsible children.
            sheet.setRowSumsBelow(false);

            int rowIndex = 0;
            CellStyle headerStyle = wb.createCellStyle();
            headerStyle.setAlignment(CellStyle.ALIGN_CENTER);
            headerStyle.setBorderBottom(CellStyle.BORDER_THIN);
            headerStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());
            headerStyle.setFillForegroundColor(IndexedColors.PALE_BLUE.getIndex());
            headerStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
            CreationHelper createHelper = wb.getCreationHelper();
            CellStyle dateStyle = wb.createCellStyle();
            dateStyle.setDataFormat(createHelper.createDataFormat().getFormat(CELL_DATE_FORMATTER));

            // Prints durations as zero-padded hours:minutes:seconds; for example 3,725,000 ms
            // becomes 1h 2m 5s and prints "01:02:05". A Period built from two instants also has
            // day and larger fields, and this formatter does not print them.
            PeriodFormatter durationFormatter =
                    new PeriodFormatterBuilder().printZeroAlways().minimumPrintedDigits(2).appendHours()
                            .appendSeparator(":").appendMinutes().appendSeparator(":").appendSeconds().toFormatter();

            CellStyle hidden = wb.createCellStyle();
            hidden.setHidden(true);

            // The header row takes index 0, so data rows start at 1.
            Row row = sheet.createRow(rowIndex++);
            int column = 0;
            for (String header : REPORT_HEADERS) {
                Cell cell = row.createCell(column++);
                cell.setCellValue(header);
                cell.setCellStyle(headerStyle);
            }

            for (TransactionHistoryItem item : items) {
                row = sheet.createRow(rowIndex++);
                printItemXLSRow(item, row, dateStyle, durationFormatter);
                // Only items that have at least one child get an outline group.
                if (item.getChildren() != null && item.getChildren().size() > 0) {
                    // rowIndex has already moved past the parent row, so this is the index of the
                    // first child row.
                    int startGroup = rowIndex;
                    for (TransactionHistoryItemChild childItem : item.getChildren()) {
                        row = sheet.createRow(rowIndex++);
                        printChildItemXLSRow(childItem, row, dateStyle, durationFormatter);
                    }

                    sheet.groupRow(startGroup, rowIndex);
                    // Gives each child row zero height so the group opens collapsed under its
                    // parent.
                    for (int rowNum = startGroup; rowNum < rowIndex; rowNum++) {
                        sheet.getRow(rowNum).setZeroHeight(true);
                    }
                }
            }

            // Opened only after every row has been created, because the streamed workbook writes
            // its whole content in one pass.
            FileOutputStream fileOut = new FileOutputStream(xlsFile);
            try {
                wb.write(fileOut);
                fileOut.flush();
            } finally {
                fileOut.close();
                // dispose deletes the temporary files that back the flushed rows.
                wb.dispose();
            }
        }
    }

    /**
     * Writes the 14 columns in header order. A null field leaves its cell created but blank, and a
     * negative count is treated as unknown and also left blank.
     */
    private void printItemXLSRow(TransactionHistoryItem item, Row row, CellStyle dateStyle,
                                 PeriodFormatter durationFormatter) {
        // A null item leaves the row that was already created empty.
        if (item == null) {
            return;
        }
        int c = 0;
        Cell cell = row.createCell(c++);
        cell.setCellValue(item.getFlowNum()); // ID

        cell = row.createCell(c++);
        if (item.getName() != null) {
            cell.setCellValue(item.getName());
        } // Name

        cell = row.createCell(c++);
        if (item.getUser() != null) {
            cell.setCellValue(item.getUser());
        } // User

        cell = row.createCell(c++);
        if (item.getFlowType() != null) {
            cell.setCellValue(item.getFlowType().toString());
        } // Flow Type

        cell = row.createCell(c++);
        cell.setCellStyle(dateStyle);
        if (item.getStartTime() != null) {
            cell.setCellValue(item.getStartTime());
        } // Start Time

        cell = row.createCell(c++);
        cell.setCellStyle(dateStyle);
        if (item.getEndTime() != null) {
            cell.setCellValue(item.getEndTime());
        } // End Time

        cell = row.createCell(c++);
        // Duration is filled only when both times are present.
        if (item.getStartTime() != null && item.getEndTime() != null) {
            Period period = new Period(item.getStartTime().getTime(), item.getEndTime().getTime());
            cell.setCellValue(durationFormatter.print(period));
        } // Duration

        cell = row.createCell(c++);
        if (item.getStatus() != null) {
            String cellValue = item.getStatus().toString();
            // For example, status "succeeded" with one or more comments shows as "succeeded**",
            // which points the reader to the Comment column.
            if (item.getStatus().equals("succeeded") && item.getComments() != null && item.getComments().size() > 0) {
                cellValue += "**";
            }
            cell.setCellValue(cellValue);
        } // Status

        cell = row.createCell(c++);
        if (item.getRecordsProcessed() >= 0) {
            cell.setCellValue(item.getRecordsProcessed());
        } // Processed

        cell = row.createCell(c++);
        if (item.getRecordsSucceeded() >= 0) {
            cell.setCellValue(item.getRecordsSucceeded());
        } // Succeeded

        cell = row.createCell(c++);
        if (item.getRecordsFailed() >= 0) {
            cell.setCellValue(item.getRecordsFailed());
        } // Failed

        cell = row.createCell(c++);
        if (item.getRecordsMalformed() >= 0) {
            cell.setCellValue(item.getRecordsMalformed());
        } // Malformed

        cell = row.createCell(c++);
        // Each comment is followed by a newline, so ["a","b"] becomes "a\nb\n", and a null or
        // empty list gives "".
        String comment = "";
        if (item.getComments() != null) {
            for (String cmt : item.getComments()) {
                comment += cmt + "\n";
            }
        }
        cell.setCellValue(comment); // Comment

        // The last column uses c without incrementing it.
        cell = row.createCell(c);
        if (item.getReportCount() >= 0) {
            cell.setCellValue(item.getReportCount());
        } // Report
    }

    /**
     * Child rows fill only name, times, duration, status and comment. Every other column gets an
     * empty string, so the row still has all 14 cells.
     */
    private void printChildItemXLSRow(TransactionHistoryItemChild item, Row row, CellStyle dateStyle,
                                      PeriodFormatter durationFormatter) {
        if (item == null) {
            return;
        }
        int c = 0;
        Cell cell = row.createCell(c++);
        cell.setCellValue(""); // ID

        cell = row.createCell(c++);
        if (item.getName() != null) {
            cell.setCellValue(item.getName());
        } // Name

        cell = row.createCell(c++);
        cell.setCellValue(""); // User

        cell = row.createCell(c++);
        cell.setCellValue(""); // Flow Type

        cell = row.createCell(c++);
        cell.setCellStyle(dateStyle);
        if (item.getStartTime() != null) {
            cell.setCellValue(item.getStartTime());
        } // Start Time

        cell = row.createCell(c++);
        cell.setCellStyle(dateStyle);
        if (item.getEndTime() != null) {
            cell.setCellValue(item.getEndTime());
        } // End Time

        cell = row.createCell(c++);
        if (item.getStartTime() != null && item.getEndTime() != null) {
            Period period = new Period(item.getStartTime().getTime(), item.getEndTime().getTime());
            cell.setCellValue(durationFormatter.print(period));
        } // Duration

        cell = row.createCell(c++);
        if (item.getStatus() != null) {
            cell.setCellValue(item.getStatus());
        } // Status

        cell = row.createCell(c++);
        cell.setCellValue(""); // Processed

        cell = row.createCell(c++);
        cell.setCellValue(""); // Succeeded

        cell = row.createCell(c++);
        cell.setCellValue(""); // Failed

        cell = row.createCell(c++);
        cell.setCellValue(""); // Malformed

        cell = row.createCell(c++);
        if (item.getComment() != null) {
            cell.setCellValue(item.getComment());
        } // Comment

        cell = row.createCell(c);
        cell.setCellValue(""); // Report
    }

    /**
     * Zips every regular file under dir, recursively, into zipFileName. Entries carry only file
     * names, so the folder structure is flattened and file names must be unique across the tree,
     * because ZipOutputStream rejects a repeated entry name.
     */
    public static void zipDir(String zipFileName, String dir) throws Exception {
        File dirFile = new File(dir);
        // nothing to zip if the directory is missing or cannot be listed
        if (!dirFile.exists()) {
            return;
        }
        if (dirFile.listFiles() == null) {
            return;
        }
        // The zip file is created only after both checks pass; closing the stream writes the
        // archive's central directory.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFileName))) {
            // add the directory's files to the archive
            addDir(dirFile, out);
        }
    }

    /**
     * Recurses into subdirectories and writes each regular file as one entry through the shared
     * stream.
     */
    public static void addDir(File dirFile, ZipOutputStream out) throws IOException {

        File[] files = dirFile.listFiles();

        byte[] tmpBuf = new byte[BUFFER];

        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                addDir(files[i], out);
                continue;
            }
            try (FileInputStream in = new FileInputStream(files[i].getAbsolutePath())) {
                // The entry name is the bare file name with no directory prefix.
                out.putNextEntry(new ZipEntry(files[i].getName()));
                int len;
                // Copies in BUFFER-sized chunks until read returns no more bytes.
                while ((len = in.read(tmpBuf)) > 0) {
                    out.write(tmpBuf, 0, len);
                    out.flush();
                }
                out.closeEntry();
            }
        }
    }

    /**
     * Compresses one file into a single entry named after it. Returns true on success; any
     * exception while copying is logged and gives false, while failing to open zipFile or to close
     * the streams throws IOException.
     */
    public static boolean zip(File srcFile, File zipFile) throws IOException {

        ZipOutputStream out = null;
        BufferedInputStream origin = null;

        // Opened outside the try, so failing to create the zip file throws to the caller instead
        // of returning false.
        FileOutputStream fileOutputStream = new FileOutputStream(zipFile);

        try {
            out = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));

            byte data[] = new byte[BUFFER];

            FileInputStream fi = new FileInputStream(srcFile);
            origin = new BufferedInputStream(fi, BUFFER);

            ZipEntry entry = new ZipEntry(srcFile.getName());
            out.putNextEntry(entry);

            int count;
            while ((count = origin.read(data, 0, BUFFER)) != -1) {
                out.write(data, 0, count);
                out.flush();
            }

            out.flush();
            // Closing writes the zip trailer and must happen before reporting success.
            out.close();
            return true;
        } catch (Exception e) {
            log.error("Error zipping " + srcFile, e);
        } finally {
            if (origin != null) {
                origin.close();
            }
            // Always closed here as well, so the file handle is released on the error path where
            // out was not closed.
            fileOutputStream.close();
        }
        return false;
    }
}
