// Stand-in for the host platform's in-memory data set API: collects rows of a row meta into a data set.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each appended row is copied, cut or padded with nulls to the row meta's width, and its values
 * converted to the column types: String columns hold text, BigDecimal columns numbers (numeric
 * text included), Integer / Long columns whole numbers; other values stay as given.
 */
public class DataSetBuilder {
    private final RowMeta meta;
    private final Field[] fields;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
        this.fields = meta.getFields();
    }

    public DataSetBuilder append(Object[] row) {
        Object[] values = Arrays.copyOf(row, fields.length);
        for (int i = 0; i < values.length; i++) {
            values[i] = Values.convert(values[i], fields[i].getDataType());
        }
        rows.add(values);
        return this;
    }

    /** A data set of the rows appended so far; later appends do not change it. */
    public DataSet build() {
        return new MemDataSet(meta, new ArrayList<>(rows));
    }
}
