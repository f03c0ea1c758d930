/*
 * Checks that registering a resource bundle for a job moves its file into the server resource
 * directory and records the bundle type against the job. It also checks that removing the job's
 * bundles deletes the moved file and that link. The type includes the job id, so
 * listJobsWithBundleType can only return this test's job.
 */
package com.pb.spectrum.platform.server.transaction.core.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundle;
import com.pb.spectrum.platform.server.transaction.core.TransactionCoreTestSupport;
import com.pb.spectrum.platform.server.transaction.core.bundle.ResourceBundleTransactionManager;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

public class JobResourceBundleTest extends TransactionCoreTestSupport {

    @Test
    public void movesRegisteredBundlesIntoTheResourceDirectory() throws Exception {
        String jobId = newId();
        String bundleId = newId();
        String type = "lookup-" + jobId;
        jobs().createJob(jobId, "bundled-" + jobId, AGENT, "<dataflow/>");
        File original = new File(newDir(), "table.dat");
        Files.write(original.toPath(), "rows".getBytes());
        ResourceBundle bundle = new ResourceBundle(bundleId, jobId, type);
        bundle.getUrlMap().put("table", original.toURI().toURL().toString());

        jobs().registerResourceBundles(jobId, Collections.singleton(bundle));

        URL location = jobs().getResourceBundleLocation(bundleId, "table");
        File moved = new File(location.getFile());
        // The original file no longer exists, so registration moves the file instead of copying
        // it.
        assertFalse(original.exists());
        // The target directory comes from the g1.server.resource.dir system property, which the
        // test setup must set; both sides are made absolute because the property may hold a
        // relative path.
        assertEquals(new File(System.getProperty("g1.server.resource.dir")).getAbsoluteFile(), moved.getParentFile().getAbsoluteFile());
        assertEquals("rows", new String(Files.readAllBytes(moved.toPath())));
        assertEquals(Collections.singleton(jobId), jobs().listJobsWithBundleType(type));

        // The bundles are removed through the resource bundle manager alone; the job itself stays
        // in place.
        bean("resourceBundleTransactionManager", ResourceBundleTransactionManager.class).removeResourceBundles(jobId);

        assertFalse(moved.exists());
        assertTrue(jobs().listJobsWithBundleType(type).isEmpty());
    }
}
