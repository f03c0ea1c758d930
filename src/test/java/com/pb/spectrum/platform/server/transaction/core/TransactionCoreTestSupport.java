/*
 * Gives every test class one shared application context. The static fields outlive each class, and
 * startHost starts the host only when none is running yet, so all subclasses in one JVM see the
 * same stored jobs, flows and settings. Helpers look up beans by name and create unique ids and
 * directories under the shared work directory.
 */
package com.pb.spectrum.platform.server.transaction.core;

import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.host.TransactionHost;
import com.pb.spectrum.platform.server.transaction.core.job.impl.JobTransactionManagerImpl;
import com.pb.spectrum.platform.server.transaction.core.processflow.impl.ProcessFlowTransactionManagerImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.BeforeClass;
import org.springframework.context.ConfigurableApplicationContext;

/** Starts the module once per test run as TransactionHost does, with a temporary resource directory. */
public abstract class TransactionCoreTestSupport {
    protected static final String AGENT = "localhost:10119:1.0";

    protected static ConfigurableApplicationContext context;
    protected static File workDir;

    protected final StatementBuilder statements = new StatementBuilder();

    @BeforeClass
    public static void startHost() throws IOException {
        // JUnit runs this before each subclass; the null check keeps later classes on the context
        // already built.
        if (context == null) {
            workDir = Files.createTempDirectory("transaction-core").toFile();
            // Set before start so the value is in place during startup.
            System.setProperty("g1.server.resource.dir", new File(workDir, "resources").getPath());
            context = TransactionHost.start("tester");
        }
    }

    protected static <T> T bean(String name, Class<T> type) {
        return context.getBean(name, type);
    }

    protected static JobTransactionManagerImpl jobs() {
        return bean("jobTransactionManager", JobTransactionManagerImpl.class);
    }

    protected static ProcessFlowTransactionManagerImpl processFlows() {
        return bean("processFlowTransactionManager", ProcessFlowTransactionManagerImpl.class);
    }

    protected static String newId() {
        return UUID.randomUUID().toString();
    }

    protected static File newDir() throws IOException {
        return Files.createTempDirectory(workDir.toPath(), "dir").toFile();
    }
}
