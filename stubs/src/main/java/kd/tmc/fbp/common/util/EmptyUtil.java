// Stand-in for the shared treasury module's emptiness checks: null, blank text, an empty collection, map or array, or a zero id.
package kd.tmc.fbp.common.util;

import java.util.Collection;
import java.util.Map;

public class EmptyUtil {
    public static boolean isEmpty(Object v) {
        if (v == null) {
            return true;
        }
        if (v instanceof CharSequence) {
            return v.toString().trim().isEmpty();
        }
        if (v instanceof Collection) {
            return ((Collection<?>) v).isEmpty();
        }
        if (v instanceof Map) {
            return ((Map<?, ?>) v).isEmpty();
        }
        if (v instanceof Object[]) {
            return ((Object[]) v).length == 0;
        }
        return (v instanceof Long || v instanceof Integer) && ((Number) v).longValue() == 0L;
    }

    public static boolean isNotEmpty(Object v) {
        return !isEmpty(v);
    }

    public static boolean isNoEmpty(Object v) {
        return !isEmpty(v);
    }

    public static boolean isAnyoneEmpty(Object... values) {
        for (Object v : values) {
            if (isEmpty(v)) {
                return true;
            }
        }
        return false;
    }
}
