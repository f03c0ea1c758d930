/* Stands in for the platform's persistence API, which is not in this repo. */
package com.pb.spectrum.api.persistence;

import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

public interface EntityManager {

    void registerEntity(Class<?> entityClass);

    <T> T persist(T entity);

    <T> T find(Class<T> entityClass, Object id);

    void remove(Class<?> entityClass, Object id);

    void remove(Delete delete);

    StatementBuilder createStatementBuilder();

    <T> Query<T> createQuery(Select select);
}
