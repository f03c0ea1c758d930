/*
 * Internal contract for storing resource bundles tied to jobs, adding lookup by id, listing by
 * type, registering a job's bundles and removing them to the provider interface.
 */
package com.pb.spectrum.platform.server.transaction.core.bundle;

import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundle;
import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundleTransactionException;
import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundleTransactionProvider;

import java.util.Collection;
import java.util.Set;

import org.springframework.integration.annotation.Header;

public interface ResourceBundleTransactionManager extends ResourceBundleTransactionProvider {

    public ResourceBundle getResourceBundle(String resourceBundleId) throws ResourceBundleTransactionException;

    public Collection<ResourceBundle> listResourceBundlesWithType(String... bundleTypes)
        throws ResourceBundleTransactionException;

    /**
     * When called through Spring Integration messaging, jobId is taken from the message header
     * named "jobId".
     */
    public void registerResourceBundles(@Header("jobId") String jobId, Set<ResourceBundle> bundles)
        throws ResourceBundleTransactionException;

    public void removeResourceBundles(String jobId) throws ResourceBundleTransactionException;
}
