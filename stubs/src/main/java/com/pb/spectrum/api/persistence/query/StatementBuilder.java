/* Stands in for the platform's query builder, which is not in this repo. */
package com.pb.spectrum.api.persistence.query;

import com.pb.spectrum.platform.server.common.persistence.core.query.SelectStatement;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Builds statements and their clauses. Paths are dotted field names; values compare as a database
 * would: an enum by its toString(), a Date by its milliseconds, numbers by value.
 */
public class StatementBuilder {

    public Select select(Class<?> entityClass) {
        return new SelectStatement(entityClass, false);
    }

    public AggregateSelect selectCount(Class<?> entityClass) {
        return new SelectStatement(entityClass, true);
    }

    public Delete delete(Class<?> entityClass) {
        return new SelectStatement(entityClass, false);
    }

    public static Object bindMarker() {
        return SelectStatement.BIND_MARKER;
    }

    public static Clause and(Clause... clauses) {
        return new And(Arrays.asList(clauses));
    }

    public static Clause eq(String path, Object value) {
        return new Compare(path, "=", value);
    }

    public static Clause lte(String path, Object value) {
        return new Compare(path, "<=", value);
    }

    public static Clause gte(String path, Object value) {
        return new Compare(path, ">=", value);
    }

    public static Clause in(String path, Object[] values) {
        return new Compare(path, "in", values);
    }

    private static final class And implements Clause {
        private final List<Clause> clauses;

        And(List<Clause> clauses) {
            this.clauses = clauses;
        }

        @Override
        public Clause bind(Iterator<Object> parameters) {
            List<Clause> bound = new ArrayList<>();
            for (Clause clause : clauses) {
                bound.add(clause.bind(parameters));
            }
            return new And(bound);
        }

        @Override
        public boolean matches(Object entity) {
            for (Clause clause : clauses) {
                if (!clause.matches(entity)) {
                    return false;
                }
            }
            return true;
        }
    }

    private static final class Compare implements Clause {
        private final String path;
        private final String operator;
        private final Object value;

        Compare(String path, String operator, Object value) {
            this.path = path;
            this.operator = operator;
            this.value = value;
        }

        @Override
        public Clause bind(Iterator<Object> parameters) {
            if (value != SelectStatement.BIND_MARKER) {
                return this;
            }
            if (!parameters.hasNext()) {
                throw new IllegalArgumentException("No parameter for the bind marker of " + path);
            }
            return new Compare(path, operator, parameters.next());
        }

        @Override
        public boolean matches(Object entity) {
            Object actual = read(entity, path);
            if ("in".equals(operator)) {
                for (Object candidate : (Object[]) value) {
                    if (compare(actual, candidate) == 0) {
                        return true;
                    }
                }
                return false;
            }
            Integer result = compare(actual, value);
            if (result == null) {
                return false;
            }
            return "=".equals(operator) ? result == 0 : "<=".equals(operator) ? result <= 0 : result >= 0;
        }
    }

    /** Compares two values as a database would; null when they are not comparable. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Integer compare(Object left, Object right) {
        left = normalize(left);
        right = normalize(right);
        if (left == null || right == null) {
            return left == right ? 0 : null;
        }
        if (left instanceof BigDecimal && right instanceof BigDecimal) {
            return ((BigDecimal) left).compareTo((BigDecimal) right);
        }
        if (left instanceof Comparable && left.getClass() == right.getClass()) {
            return ((Comparable) left).compareTo(right);
        }
        return left.equals(right) ? 0 : null;
    }

    private static Object normalize(Object value) {
        if (value instanceof Enum) {
            return value.toString();
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return value;
    }

    /** Reads a dotted path of field names from an entity; null when a step is null. */
    public static Object read(Object entity, String path) {
        Object current = entity;
        for (String name : path.split("\\.")) {
            if (current == null) {
                return null;
            }
            current = fieldValue(current, name);
        }
        return current;
    }

    private static Object fieldValue(Object target, String name) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No field " + name + " in " + target.getClass().getName());
    }
}
