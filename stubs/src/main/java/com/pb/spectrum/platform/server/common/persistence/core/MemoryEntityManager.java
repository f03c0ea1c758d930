/* Stands in for the platform's database-backed EntityManager, which is not in this repo: keeps entities in memory. */
package com.pb.spectrum.platform.server.common.persistence.core;

import com.pb.spectrum.api.persistence.AggregateResult;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.common.persistence.core.query.SelectStatement;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One table per registered entity class, keyed by the entity's @Id field, in insertion order. */
public class MemoryEntityManager implements EntityManager {

    private final Map<Class<?>, Map<Object, Object>> tables = new ConcurrentHashMap<>();

    @Override
    public void registerEntity(Class<?> entityClass) {
        tables.putIfAbsent(entityClass, Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    @Override
    public <T> T persist(T entity) {
        table(entity.getClass()).put(idOf(entity), entity);
        return entity;
    }

    @Override
    public <T> T find(Class<T> entityClass, Object id) {
        return entityClass.cast(table(entityClass).get(id));
    }

    @Override
    public void remove(Class<?> entityClass, Object id) {
        table(entityClass).remove(id);
    }

    @Override
    public void remove(Delete delete) {
        SelectStatement statement = (SelectStatement) delete;
        Map<Object, Object> table = table(statement.getEntityClass());
        Clause clause = statement.getBoundClause();
        synchronized (table) {
            table.values().removeIf(entity -> clause == null || clause.matches(entity));
        }
    }

    @Override
    public StatementBuilder createStatementBuilder() {
        return new StatementBuilder();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Query<T> createQuery(Select select) {
        SelectStatement statement = (SelectStatement) select;
        Map<Object, Object> table = table(statement.getEntityClass());
        return new Query<T>() {
            @Override
            public ResultSet<T> execute() {
                List<Object> matches = new ArrayList<>();
                Clause clause = statement.getBoundClause();
                synchronized (table) {
                    for (Object entity : table.values()) {
                        if (clause == null || clause.matches(entity)) {
                            matches.add(entity);
                        }
                    }
                }
                List<Object> rows;
                if (statement.isCount()) {
                    AggregateResult result = new AggregateResult();
                    result.put("total", (long) matches.size());
                    rows = Collections.singletonList(result);
                } else {
                    int from = Math.min(statement.getSkipResults(), matches.size());
                    int to = statement.getMaxResults() < 0 ? matches.size()
                            : Math.min(matches.size(), from + statement.getMaxResults());
                    rows = matches.subList(from, to);
                }
                List<T> list = (List<T>) new ArrayList<>(rows);
                return new ResultSet<T>() {
                    @Override
                    public List<T> asList() {
                        return list;
                    }

                    @Override
                    public Iterator<T> iterator() {
                        return list.iterator();
                    }
                };
            }

            @Override
            public void close() {
            }
        };
    }

    private Map<Object, Object> table(Class<?> entityClass) {
        Map<Object, Object> table = tables.get(entityClass);
        if (table == null) {
            throw new IllegalArgumentException("Entity class not registered: " + entityClass.getName());
        }
        return table;
    }

    /** The value of the entity's @Id field. */
    public static Object idOf(Object entity) {
        for (Class<?> type = entity.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(Id.class)) {
                    return StatementBuilder.read(entity, field.getName());
                }
            }
        }
        throw new IllegalArgumentException("No @Id field in " + entity.getClass().getName());
    }
}
