// Stand-in for the host platform's in-memory data set API: a row held as an array of values.
package kd.bos.algo;

import java.math.BigDecimal;

final class ArrayRow implements Row {
    private final RowMeta meta;
    private final Object[] values;

    ArrayRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    @Override
    public Object get(String field) {
        int i = meta.getFieldIndex(field);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + field + " among " + meta);
        }
        return values[i];
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public String getString(String field) {
        return Values.text(get(field));
    }

    @Override
    public Long getLong(String field) {
        BigDecimal d = Values.toNumber(get(field));
        return d == null ? null : d.longValue();
    }

    @Override
    public Integer getInteger(String field) {
        BigDecimal d = Values.toNumber(get(field));
        return d == null ? null : d.intValue();
    }

    @Override
    public int size() {
        return values.length;
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
