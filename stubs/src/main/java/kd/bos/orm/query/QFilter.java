// Stand-in for the host platform's QFilter: =, !=, in, not in on dotted paths, nested with and/or left to right, values compared loosely.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    /** Gives the value of a path for the record being tested. */
    public interface Resolver {
        Object resolve(String path);
    }

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public void collectPaths(List<String> paths) {
        paths.add(property);
        nests.forEach(n -> ((QFilter) n[1]).collectPaths(paths));
    }

    public boolean match(Resolver resolver) {
        boolean result = test(resolver.resolve(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).match(resolver);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean test(Object actual) {
        switch (cp) {
            case "=":
                return looseEquals(actual, value);
            case "!=":
            case "<>":
                return !looseEquals(actual, value);
            case "in":
                return values().stream().anyMatch(v -> looseEquals(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> looseEquals(actual, v));
            // Operators other than these four throw here, such as > or like, which the platform's
            // QFilter supports.
            default:
                throw new UnsupportedOperationException("QFilter stand-in: " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return Collections.singletonList(value);
    }

    public static boolean looseEquals(Object a, Object b) {
        return a == null || b == null ? a == b : norm(a).equals(norm(b));
    }

    /** The form in which values compare: a record by its id, numbers without trailing zeros. */
    public static String norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof java.util.Date) {
            return String.valueOf(((java.util.Date) v).getTime());
        }
        String s = String.valueOf(v);
        if (s.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(s).stripTrailingZeros().toPlainString();
        }
        return s;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " nested");
    }
}
