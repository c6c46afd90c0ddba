// Stand-in for the host platform's in-memory data set API: the entry point that creates data sets from rows.
package kd.bos.algo;

/** Every name gives the same in-memory engine. */
public class Algo {
    private static final Algo INSTANCE = new Algo();

    private Algo() {
    }

    public static Algo create(String name) {
        return INSTANCE;
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }

    /** A data set of the given rows (each an Object[] in the order of the row meta's fields), converted as DataSetBuilder does. */
    public DataSet createDataSet(Iterable<Object[]> rows, RowMeta meta) {
        DataSetBuilder builder = createDataSetBuilder(meta);
        for (Object[] row : rows) {
            builder.append(row);
        }
        return builder.build();
    }
}
