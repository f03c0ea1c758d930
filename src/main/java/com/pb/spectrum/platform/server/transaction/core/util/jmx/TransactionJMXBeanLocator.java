/*
 * Publishes the inherited DCGBeanLocator behaviour as a JMX managed resource under the transaction
 * BeanLocator object name, adding no members.
 */
package com.pb.spectrum.platform.server.transaction.core.util.jmx;

import com.pb.spectrum.platform.server.common.jmx.DCGBeanLocator;

import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName="com.pb.spectrum.platform.transaction:manager=BeanLocator", description="Configuration Bean Locator")
public class TransactionJMXBeanLocator extends DCGBeanLocator {
}
