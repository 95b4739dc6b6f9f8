/*
 * Stand-in for the platform: a query condition on a property path, joined with others by and,
 * and evaluated in memory against rows by test.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject dy) {
        return testSelf(dy) && nests.stream().allMatch(nest -> nest.test(dy));
    }

    private boolean testSelf(DynamicObject dy) {
        Object actual = normalize(dy.get(property));
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case ">":
                return actual != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            case "<":
                return actual != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case "in":
                return values().stream().anyMatch(candidate -> same(actual, candidate));
            case "not in":
                return values().stream().noneMatch(candidate -> same(actual, candidate));
            case "is null":
                return actual == null || "".equals(actual);
            default:
                throw new IllegalArgumentException("unsupported operator " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return normalize(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value;
    }

    private static boolean same(Object actual, Object expected) {
        Object other = normalize(expected);
        if (actual instanceof Boolean || other instanceof Boolean) {
            return Objects.equals(asBoolean(actual), asBoolean(other));
        }
        return actual instanceof BigDecimal && other instanceof BigDecimal
            ? ((BigDecimal) actual).compareTo((BigDecimal) other) == 0 : Objects.equals(actual, other);
    }

    private static Boolean asBoolean(Object value) {
        return value == null ? null : value instanceof Boolean ? (Boolean) value : "1".equals(value.toString())
            || "true".equalsIgnoreCase(value.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object actual, Object expected) {
        return ((Comparable) actual).compareTo(normalize(expected));
    }
}
