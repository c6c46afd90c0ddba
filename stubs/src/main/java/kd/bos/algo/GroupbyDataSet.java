// Stand-in for the host platform's in-memory data set API: a data set grouped by key fields, with the aggregates asked for.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * finish() gives one row per group (groups in the order they first appear; with no key fields one
 * group over all rows), holding the key fields and then one column per aggregate, named by its
 * alias (by the field when no alias is given). Aggregates skip null values, as in SQL.
 */
public class GroupbyDataSet {
    private enum Agg { SUM, MAX, MIN, AVG, COUNT, COUNT_DISTINCT }

    private final MemDataSet source;
    private final int[] keys;
    private final List<Object[]> aggs = new ArrayList<>();

    GroupbyDataSet(MemDataSet source, String[] fields) {
        this.source = source;
        this.keys = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            keys[i] = index(fields[i]);
        }
    }

    private int index(String field) {
        int i = source.meta.getFieldIndex(field);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + field + " among " + source.meta);
        }
        return i;
    }

    private GroupbyDataSet add(Agg agg, String[] fields, String alias) {
        int[] columns = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            columns[i] = index(fields[i]);
        }
        aggs.add(new Object[] {agg, columns, alias});
        return this;
    }

    public GroupbyDataSet sum(String field, String alias) {
        return add(Agg.SUM, new String[] {field}, alias);
    }

    public GroupbyDataSet max(String field, String alias) {
        return add(Agg.MAX, new String[] {field}, alias);
    }

    public GroupbyDataSet min(String field, String alias) {
        return add(Agg.MIN, new String[] {field}, alias);
    }

    public GroupbyDataSet min(String field) {
        return min(field, field);
    }

    public GroupbyDataSet avg(String field, String alias) {
        return add(Agg.AVG, new String[] {field}, alias);
    }

    /** Counts the rows of each group. */
    public GroupbyDataSet count(String alias) {
        return add(Agg.COUNT, new String[0], alias);
    }

    public GroupbyDataSet countDistinct(String[] fields) {
        return countDistinct(fields, String.join("_", fields));
    }

    /** Counts the distinct value combinations of the fields in each group, rows with a null among them left out. */
    public GroupbyDataSet countDistinct(String[] fields, String alias) {
        return add(Agg.COUNT_DISTINCT, fields, alias);
    }

    private Map<List<Object>, List<Object[]>> groups() {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : source.rows) {
            groups.computeIfAbsent(Values.key(row, keys), k -> new ArrayList<>()).add(row);
        }
        if (groups.isEmpty() && keys.length == 0) {
            groups.put(new ArrayList<>(), new ArrayList<>());
        }
        return groups;
    }

    public DataSet finish() {
        Field[] in = source.meta.getFields();
        Field[] fields = new Field[keys.length + aggs.size()];
        for (int i = 0; i < keys.length; i++) {
            fields[i] = in[keys[i]];
        }
        for (int a = 0; a < aggs.size(); a++) {
            Agg agg = (Agg) aggs.get(a)[0];
            int[] columns = (int[]) aggs.get(a)[1];
            DataType type = agg == Agg.COUNT || agg == Agg.COUNT_DISTINCT ? DataType.LongType
                    : agg == Agg.MAX || agg == Agg.MIN ? in[columns[0]].getDataType() : DataType.BigDecimalType;
            fields[keys.length + a] = new Field((String) aggs.get(a)[2], type);
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups().values()) {
            Object[] values = new Object[fields.length];
            if (!group.isEmpty()) {
                for (int i = 0; i < keys.length; i++) {
                    values[i] = group.get(0)[keys[i]];
                }
            }
            for (int a = 0; a < aggs.size(); a++) {
                values[keys.length + a] = aggregate((Agg) aggs.get(a)[0], (int[]) aggs.get(a)[1], group);
            }
            out.add(values);
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    private static Object aggregate(Agg agg, int[] columns, List<Object[]> group) {
        if (agg == Agg.COUNT) {
            return (long) group.size();
        }
        if (agg == Agg.COUNT_DISTINCT) {
            Set<List<Object>> seen = new HashSet<>();
            for (Object[] row : group) {
                List<Object> key = Values.key(row, columns);
                if (!key.contains(null)) {
                    seen.add(key);
                }
            }
            return (long) seen.size();
        }
        Object result = null;
        long n = 0;
        for (Object[] row : group) {
            Object v = row[columns[0]];
            if (v == null) {
                continue;
            }
            n++;
            if (agg == Agg.MAX || agg == Agg.MIN) {
                int c = result == null ? 0 : Values.compare(v, result);
                if (result == null || (agg == Agg.MAX ? c > 0 : c < 0)) {
                    result = v;
                }
            } else {
                result = Values.toNumber(result == null ? v : Values.add(result, v));
            }
        }
        if (agg == Agg.AVG && result != null) {
            return Values.plain(((BigDecimal) result).divide(BigDecimal.valueOf(n), MathContext.DECIMAL64));
        }
        return result;
    }

    /** One call of the function per group, with the group's rows; the collected rows form the result. */
    public DataSet reduceGroup(ReduceGroupFunctionWithCollector function) {
        RowMeta meta = function.getResultRowMeta() != null ? function.getResultRowMeta() : source.meta;
        List<Object[]> out = new ArrayList<>();
        Collector collector = new Collector(out, meta.getFieldCount());
        for (List<Object[]> group : groups().values()) {
            if (group.isEmpty()) {
                continue;
            }
            Iterator<Object[]> it = group.iterator();
            function.reduce(new Iterator<Row>() {
                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                @Override
                public Row next() {
                    return new ArrayRow(source.meta, it.next());
                }
            }, collector);
        }
        return new MemDataSet(meta, out);
    }
}
