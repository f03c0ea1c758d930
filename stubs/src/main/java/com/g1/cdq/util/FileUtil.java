/* Stands in for the platform's file utilities, which are not in this repo. */
package com.g1.cdq.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public final class FileUtil {

    private FileUtil() {
    }

    /** Deletes the directory and everything in it. */
    public static void deleteDirectory(File directory) throws IOException {
        FileUtils.deleteDirectory(directory);
    }
}
