/*
 * Checks on the platform MBean server that the test context registered the transaction managers'
 * MBeans under their object names, and reads one attribute of the archive manager.
 */
package com.pb.spectrum.platform.server.transaction.core.util.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pb.spectrum.platform.server.transaction.core.TransactionCoreTestSupport;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

public class TransactionMBeansTest extends TransactionCoreTestSupport {

    @Test
    public void registersTheManagedBeansUnderTheirNames() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();

        assertTrue(server.isRegistered(new ObjectName("com.pb.spectrum.platform.transaction:manager=ServiceLoggingTransactionManager")));
        assertTrue(server.isRegistered(new ObjectName("com.pb.spectrum.platform.transaction:manager=BeanLocator")));
        // The value is boxed to Integer before the comparison, so ArchiveRetain must come back as
        // an Integer equal to 45; a Long would not match.
        assertEquals(45, server.getAttribute(new ObjectName("com.pb.spectrum.platform.config:manager=ArchiveTransactionManager"), "ArchiveRetain"));
    }
}
