/* Stands in for the platform's query API, which is not in this repo. */
package com.pb.spectrum.api.persistence.query;

public interface Delete {

    Delete where(Clause clause);

    Delete addParameter(Object parameter);
}
