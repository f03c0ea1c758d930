/* Stands in for the platform's JMX bean locator, which is not in this repo. */
package com.pb.spectrum.platform.server.common.jmx;

public class DCGBeanLocator {
}
