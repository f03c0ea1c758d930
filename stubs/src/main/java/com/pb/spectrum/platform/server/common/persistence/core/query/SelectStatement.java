/* Stands in for the platform's statement implementation, which is not in this repo. */
package com.pb.spectrum.platform.server.common.persistence.core.query;

import com.pb.spectrum.api.persistence.query.AggregateSelect;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Delete;

import java.util.ArrayList;
import java.util.List;

/** A select, count or delete over one entity class, with its clause, bind parameters and paging. */
public class SelectStatement implements AggregateSelect, Delete {

    public static final Object BIND_MARKER = new Object() {
        @Override
        public String toString() {
            return "?";
        }
    };

    private final Class<?> entityClass;
    private final boolean count;
    private final List<Object> parameters = new ArrayList<>();
    private Clause clause;
    private int maxResults = -1;
    private int skipResults;

    public SelectStatement(Class<?> entityClass, boolean count) {
        this.entityClass = entityClass;
        this.count = count;
    }

    @Override
    public SelectStatement where(Clause clause) {
        this.clause = clause;
        return this;
    }

    @Override
    public SelectStatement addParameter(Object parameter) {
        parameters.add(parameter);
        return this;
    }

    @Override
    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    @Override
    public void setSkipResults(int skipResults) {
        this.skipResults = skipResults;
    }

    public Class<?> getEntityClass() {
        return entityClass;
    }

    public boolean isCount() {
        return count;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public int getSkipResults() {
        return skipResults;
    }

    /** The clause with its bind markers filled from the parameters in order; null when there is none. */
    public Clause getBoundClause() {
        return clause == null ? null : clause.bind(parameters.iterator());
    }

    @Override
    public String toString() {
        return (count ? "count " : "select ") + entityClass.getSimpleName() + " where " + clause + " " + parameters;
    }
}
