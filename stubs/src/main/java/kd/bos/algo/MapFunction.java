// Stand-in for the host platform's in-memory data set API: maps each row to a new row of the result row meta.
package kd.bos.algo;

public abstract class MapFunction {
    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
