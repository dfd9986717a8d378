// Stand-in for the host platform's DataSet API (kd.bos.algo): rows in memory, expressions run in H2.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/** One row of a DataSet; fields are found by name whatever their case, or by index. */
public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        int i = meta.getFieldIndex(name);
        if (i < 0) {
            throw new IllegalArgumentException("No field named " + name);
        }
        return values[i];
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public Long getLong(String name) {
        BigDecimal v = getBigDecimal(name);
        return v == null ? null : v.longValue();
    }

    public Integer getInteger(String name) {
        BigDecimal v = getBigDecimal(name);
        return v == null ? null : v.intValue();
    }

    /** Any number (or numeric string) as a BigDecimal; null stays null. */
    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number || v instanceof String) {
            return new BigDecimal(v.toString().trim());
        }
        throw new ClassCastException("Field " + name + " is not a number: " + v.getClass().getName());
    }

    /** Booleans as they are; numbers are true when not zero; strings "true" or "1" are true. */
    public Boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return getBigDecimal(name).signum() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || Boolean.parseBoolean(s);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }
}
