/* Stands in for the platform's audit annotation, which is not in this repo. */
package com.pb.spectrum.api.audit.log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Audit {
    String module();

    AuditLogger.Level level();

    String event();

    boolean exceptionConvertsToError();

    String objectId();

    String objectType();
}
