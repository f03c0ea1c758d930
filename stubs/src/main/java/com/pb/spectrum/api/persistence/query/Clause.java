/* Stands in for the platform's query API, which is not in this repo. */
package com.pb.spectrum.api.persistence.query;

import java.util.Iterator;

/** A condition on an entity; bind markers in it take their values from the statement's parameters, in order. */
public interface Clause {

    Clause bind(Iterator<Object> parameters);

    boolean matches(Object entity);
}
