// Stand-in for the host platform's in-memory data set API: receives the rows a reduce function produces.
package kd.bos.algo;

import java.util.List;

public class Collector {
    private final List<Object[]> rows;
    private final int width;

    Collector(List<Object[]> rows, int width) {
        this.rows = rows;
        this.width = width;
    }

    public void collect(Object[] row) {
        rows.add(java.util.Arrays.copyOf(row, width));
    }
}
