// Stand-in for the host platform's in-memory data set API: turns the rows of one group into the rows it collects.
package kd.bos.algo;

import java.util.Iterator;

public abstract class ReduceGroupFunctionWithCollector {
    public abstract void reduce(Iterator<Row> rows, Collector collector);

    /** The columns of the collected rows; null keeps the columns of the grouped data set. */
    public RowMeta getResultRowMeta() {
        return null;
    }
}
