/*
 * Stores ResourceBundle entities through the persistence EntityManager and keeps their files under
 * a server resource directory. setEntityManager and then start must run before any other call:
 * start registers the entity type and builds a ResourceBundleUtil over the directory named by a
 * system property. Registering moves each bundle's files into that directory before persisting, so
 * stored URLs point at the new copies. Removing deletes the local files behind each bundle's URLs,
 * then the entity.
 */
package com.pb.spectrum.platform.server.transaction.core.bundle.impl;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.common.persistence.core.query.SelectStatement;
import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundle;
import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundleTransactionException;
import com.pb.spectrum.platform.server.transaction.core.bundle.ResourceBundleTransactionManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.integration.annotation.Header;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registers, looks up and removes resource bundles
 */
public class ResourceBundleTransactionManagerImpl implements ResourceBundleTransactionManager {
    private static final Log log = LogFactory.getLog(ResourceBundleTransactionManagerImpl.class);

    private static final String RESOURCE_DIR = "g1.server.resource.dir";

    /**
     * Injected through the setter and needed by every method, including start.
     */
    private EntityManager entityManager;

    private ResourceBundleUtil rbUtil;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }


    public void start() {
        entityManager.registerEntity(ResourceBundle.class);

        // The system property must be set; new File(null) throws a NullPointerException.
        File resourceBundleDir = new File(System.getProperty(RESOURCE_DIR));
        // Startup fails when the directory neither exists nor can be created.
        if (!resourceBundleDir.exists() && !resourceBundleDir.mkdirs()) {
            throw new IllegalStateException("Unable to create directory: " + resourceBundleDir);
        }
        rbUtil = new ResourceBundleUtil(resourceBundleDir);

        log.info("Started");
    }

    /**
     * Obtain a single resource bundle
     */
    @Override
    public ResourceBundle getResourceBundle(String resourceBundleId) throws ResourceBundleTransactionException {
        return entityManager.find(ResourceBundle.class, resourceBundleId);
    }

    /**
     * List all Resource Bundles matching a type
     */
    @Override
    public Collection<ResourceBundle> listResourceBundlesWithType(String... bundleTypes)
        throws ResourceBundleTransactionException {
        // Matches bundles whose type is any of the arguments. The cast passes the array as the
        // varargs list rather than as one element.
        Select select = entityManager.createStatementBuilder().select(ResourceBundle.class)
            .where(StatementBuilder.in("type", (Object[]) bundleTypes));

        Query<ResourceBundle> query = entityManager.createQuery(select);
        return query.execute().asList();
    }

    /**
     * Register a set of Resource Bundles
     */
    @Override
    @Transactional
    public synchronized void registerResourceBundles(@Header("jobId") String jobId, Set<ResourceBundle> bundles)
        throws ResourceBundleTransactionException {

        try {
            // Runs first because it rewrites each bundle's URL map to the moved locations, which
            // are then persisted.
            rbUtil.moveFiles(jobId, bundles);

            for (ResourceBundle bundle : bundles) {
                entityManager.persist(bundle);
            }
        } catch (Throwable e) {
            // Any failure, errors included, reaches callers as the declared checked exception.
            throw new ResourceBundleTransactionException(e);
        }
    }

    /**
     * List all Resource Bundles associated with a job
     */
    public Collection<ResourceBundle> listResourceBundles(String jobId) throws ResourceBundleTransactionException {

        // jobId is passed as a bound parameter for the placeholder.
        Select select = entityManager.createStatementBuilder().select(ResourceBundle.class)
            .where(StatementBuilder.eq("jobId", SelectStatement.BIND_MARKER)).addParameter(jobId);

        Query<ResourceBundle> query = entityManager.createQuery(select);
        return query.execute().asList();
    }

    @Override
    public void removeResourceBundles(String jobId) throws ResourceBundleTransactionException {

        Select select = entityManager.createStatementBuilder().select(ResourceBundle.class)
            .where(StatementBuilder.eq("jobId", jobId));

        Query<ResourceBundle> query = entityManager.createQuery(select);
        Collection<ResourceBundle> resourceBundles = query.execute().asList();

        for (ResourceBundle bundle : resourceBundles) {
            for (String urlString : bundle.getUrlMap().values()) {
                // delete any local files
                try {
                    // Uses the URL's path part as a local file path, which matches the file: URLs
                    // that ResourceBundleUtil writes.
                    File file = new File(new URL(urlString).getFile());
                    if (!file.delete()) {
                        log.warn("Unable to remove directory: " + file);
                    }
                } catch (MalformedURLException e) {
                    log.warn("Unable to delete resource bundle location: " + urlString);
                }
            }
            // The entity is removed even when its files could not be deleted.
            entityManager.remove(ResourceBundle.class, bundle.getId());
        }
    }
}
