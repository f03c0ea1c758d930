/* Stands in for the platform's query API, which is not in this repo. */
package com.pb.spectrum.api.persistence.query;

public interface Select {

    Select where(Clause clause);

    Select addParameter(Object parameter);

    void setMaxResults(int maxResults);

    void setSkipResults(int skipResults);
}
