/* Stands in for the platform's query API, which is not in this repo. */
package com.pb.spectrum.api.persistence.query;

/** A Select that yields a single AggregateResult whose "total" is the number of matching entities. */
public interface AggregateSelect extends Select {

    @Override
    AggregateSelect where(Clause clause);

    @Override
    AggregateSelect addParameter(Object parameter);
}
