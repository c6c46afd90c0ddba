// Stand-in for the host platform's in-memory data set API: a relational data set; every operation returns a new data set.
package kd.bos.algo;

import java.util.Map;

/**
 * Rows in memory. Iterating (for-each, iterator()) always starts at the first row; hasNext()/next()
 * on the data set itself walk one cursor. Expressions: see {@link Expr}.
 */
public interface DataSet extends Iterable<Row>, java.util.Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    /** The rows for which the condition holds. */
    DataSet filter(String expr);

    /** As filter(expr); names in the expression that are no field take their value from params. */
    DataSet filter(String expr, Map<String, Object> params);

    /** Comma list of {@code expr [AS] alias}. */
    DataSet select(String fields);

    DataSet distinct();

    DataSet top(int n);

    DataSet copy();

    /** Each item {@code field [ASC|DESC]}; ascending when no direction is given, nulls first. */
    DataSet orderBy(String[] fields);

    DataSet limit(int start, int len);

    /** Adds a column holding the running total of expr over the rows in their order. */
    DataSet addBalanceField(String expr, String alias);

    /** Replaces the values of the field with expr computed on each row. */
    DataSet updateField(String field, String expr);

    DataSet map(MapFunction function);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet other, JoinType type);

    boolean isEmpty();

    void print(boolean all);

    @Override
    void close();
}
