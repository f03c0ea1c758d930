/*
 * Moves the files named in bundles' URL maps into a single resource directory under unique names
 * prefixed with the job id, and rewrites each map entry to the new file URL. Each move tries a
 * rename first and falls back to copy plus delete. If any move fails, the files already moved in
 * that call are deleted before the exception is rethrown.
 */
package com.pb.spectrum.platform.server.transaction.core.bundle.impl;

import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundle;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ResourceBundleUtil {

    /**
     * 4096-byte copy buffer.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024*4;

    private File resourceDir;

    ResourceBundleUtil(File resourceDir) {
        this.resourceDir = resourceDir;
    }

    /**
     * Moves all files associated with the Resource Bundles into the local resource directory and
     * updates the bundles' URLs to the new locations.
     * 
     * @param bundles
     * @throws IOException
     */
    void moveFiles(String jobId, Collection<ResourceBundle> bundles) throws IOException {
        List<File> movedFiles = new ArrayList<>();
        try {
            for (ResourceBundle bundle : bundles) {
                Map<String, String> files = bundle.getUrlMap();
                for (String key : files.keySet()) {
                    URL url = new URL(files.get(key));
                    File file = new File(url.getFile());
                    File newFile = moveFile(file, jobId);
                    // Replaces the value in place, so the bundle itself carries the new file: URL
                    // afterwards.
                    files.put(key, newFile.toURL().toString());
                    movedFiles.add(newFile);
                }
            }
        } catch (IOException e) {
            deleteFiles(movedFiles);
            throw e;
        } catch (RuntimeException e) {
            deleteFiles(movedFiles);
            throw e;
        }
    }

    private File moveFile(File existingFile, String jobId) throws IOException {
        File newFile = createTempFile(jobId);
        // Rename can fail, for example across file systems; the copy fallback then deletes the
        // source so the result is still a move.
        if (!existingFile.renameTo(newFile)) {
            // couldn't do a simple rename, so do actual file copy
            copyFile(existingFile, newFile);
            existingFile.delete();
        }
        
        return newFile;
    }

    private File createTempFile(String jobId) throws IOException {
        // For jobId "42" this gives a name like job_42_ plus a random part plus .res in
        // resourceDir. The "job_" prefix keeps the prefix at the three or more characters that
        // createTempFile requires.
        File file = File.createTempFile("job_" + jobId + "_", ".res", resourceDir);

        // delete file to get rid of the 0-length placeholder
        file.delete();
        return file;
    }

    private void deleteFiles(List<File> files) {
        for (File file : files) {
            file.delete();
        }
    }
    
    /**
     * Returns the number of bytes copied.
     */
    private long copyFile(File fromFile, File toFile) throws IOException {

        InputStream input = null;
        OutputStream output = null;
        try {
            input = new BufferedInputStream(new FileInputStream(fromFile));
            
            output = new BufferedOutputStream(new FileOutputStream(toFile));
                
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            long count = 0;
            int bytesRead = 0;
            // Reads until end of stream; each read can fill only part of the buffer, so only
            // bytesRead bytes are written.
            while (-1 != (bytesRead = input.read(buffer))) {
                output.write(buffer, 0, bytesRead);
                count += bytesRead;
            }
            return count;
        } finally {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                // Closing the buffered output flushes its remaining bytes to the file.
                output.close();
            }
        }
    }
}
