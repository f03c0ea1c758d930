/* Stands in for the platform's distributed method annotation, which is not in this repo. */
package com.pb.spectrum.platform.server.config.core.distributed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DistributedMethod {

}
