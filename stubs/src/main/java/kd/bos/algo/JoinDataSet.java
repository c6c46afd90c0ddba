// Stand-in for the host platform's in-memory data set API: a join of two data sets on pairs of key fields.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** LEFT: every left row with each right row whose keys are equal (null keys match nothing), or with nulls when none. */
public class JoinDataSet {
    private final MemDataSet left;
    private final MemDataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(MemDataSet left, MemDataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    /** The fields of the result: these of the left set, then these of the right set. */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    private static int[] indexes(RowMeta meta, String[] names) {
        String[] all = names != null ? names : meta.getFieldNames();
        int[] out = new int[all.length];
        for (int i = 0; i < all.length; i++) {
            out[i] = meta.getFieldIndex(all[i]);
            if (out[i] < 0) {
                throw new IllegalArgumentException("no field " + all[i] + " among " + meta);
            }
        }
        return out;
    }

    public DataSet finish() {
        String[] leftKeyNames = new String[on.size()];
        String[] rightKeyNames = new String[on.size()];
        for (int i = 0; i < on.size(); i++) {
            leftKeyNames[i] = on.get(i)[0];
            rightKeyNames[i] = on.get(i)[1];
        }
        int[] leftKeys = indexes(left.meta, leftKeyNames);
        int[] rightKeys = indexes(right.meta, rightKeyNames);
        int[] leftOut = indexes(left.meta, leftFields);
        int[] rightOut = indexes(right.meta, rightFields);

        Map<List<Object>, List<Object[]>> byKey = new HashMap<>();
        for (Object[] row : right.rows) {
            List<Object> key = Values.key(row, rightKeys);
            if (!key.contains(null)) {
                byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : left.rows) {
            List<Object> key = Values.key(row, leftKeys);
            List<Object[]> matches = key.contains(null) ? null : byKey.get(key);
            if (matches == null) {
                if (type == JoinType.LEFT) {
                    out.add(joined(row, null, leftOut, rightOut));
                }
                continue;
            }
            for (Object[] match : matches) {
                out.add(joined(row, match, leftOut, rightOut));
            }
        }
        Field[] lf = left.meta.getFields();
        Field[] rf = right.meta.getFields();
        Field[] fields = new Field[leftOut.length + rightOut.length];
        for (int i = 0; i < leftOut.length; i++) {
            fields[i] = lf[leftOut[i]];
        }
        for (int i = 0; i < rightOut.length; i++) {
            fields[leftOut.length + i] = rf[rightOut[i]];
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    private static Object[] joined(Object[] l, Object[] r, int[] leftOut, int[] rightOut) {
        Object[] values = new Object[leftOut.length + rightOut.length];
        for (int i = 0; i < leftOut.length; i++) {
            values[i] = l[leftOut[i]];
        }
        for (int i = 0; r != null && i < rightOut.length; i++) {
            values[leftOut.length + i] = r[rightOut[i]];
        }
        return values;
    }
}
