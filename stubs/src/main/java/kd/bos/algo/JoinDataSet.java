// Stand-in for the host platform's DataSet API (kd.bos.algo): rows in memory, expressions run in H2.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Left outer join of two data sets, done in memory. */
public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    /** Adds a key pair; rows match when every pair is loosely equal. */
    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    /** Output fields: these left fields, then these right fields (default: all of each). */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields.clone();
        this.rightFields = rightFields.clone();
        return this;
    }

    /** Every left row, once per matching right row; right fields are null when nothing matches. */
    public DataSet finish() {
        int[] li = indexes(left, leftFields);
        int[] ri = indexes(right, rightFields);
        int[] lk = new int[keys.size()];
        int[] rk = new int[keys.size()];
        for (int k = 0; k < lk.length; k++) {
            lk[k] = left.indexOf(keys.get(k)[0]);
            rk[k] = right.indexOf(keys.get(k)[1]);
        }
        Map<List<String>, List<Object[]>> byKey = new HashMap<>();
        for (Object[] r : right.rows()) {
            List<String> key = key(r, rk);
            if (key != null) {
                byKey.computeIfAbsent(key, x -> new ArrayList<>()).add(r);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.rows()) {
            List<String> key = key(l, lk);
            List<Object[]> matches = key == null ? null : byKey.get(key);
            if (matches == null) {
                out.add(combine(l, li, null, ri));
            } else {
                for (Object[] r : matches) {
                    out.add(combine(l, li, r, ri));
                }
            }
        }
        int n = li.length + ri.length;
        String[] names = new String[n];
        Class<?>[] types = new Class<?>[n];
        for (int i = 0; i < li.length; i++) {
            names[i] = left.getRowMeta().getFieldNames()[li[i]];
            types[i] = left.types()[li[i]];
        }
        for (int i = 0; i < ri.length; i++) {
            names[li.length + i] = right.getRowMeta().getFieldNames()[ri[i]];
            types[li.length + i] = right.types()[ri[i]];
        }
        return new DataSet(names, types, out);
    }

    private static int[] indexes(DataSet ds, String[] fields) {
        int n = fields == null ? ds.getRowMeta().getFieldCount() : fields.length;
        int[] idx = new int[n];
        for (int i = 0; i < n; i++) {
            idx[i] = fields == null ? i : ds.indexOf(fields[i]);
        }
        return idx;
    }

    private static Object[] combine(Object[] l, int[] li, Object[] r, int[] ri) {
        Object[] o = new Object[li.length + ri.length];
        for (int i = 0; i < li.length; i++) {
            o[i] = l[li[i]];
        }
        for (int i = 0; r != null && i < ri.length; i++) {
            o[li.length + i] = r[ri[i]];
        }
        return o;
    }

    /** Loose key: numbers by value, anything else by string form; null when a key value is null. */
    private static List<String> key(Object[] row, int[] idx) {
        List<String> key = new ArrayList<>();
        for (int i : idx) {
            Object v = row[i];
            if (v == null) {
                return null;
            }
            String s = v.toString();
            if (v instanceof Number) {
                try {
                    s = new BigDecimal(s).stripTrailingZeros().toPlainString();
                } catch (NumberFormatException e) {
                    // NaN or infinity: keep the string form
                }
            }
            key.add(s);
        }
        return key;
    }
}
