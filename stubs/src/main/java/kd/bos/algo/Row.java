// Stand-in for the host platform's in-memory data set API: one row, read by column name or 0-based index.
package kd.bos.algo;

public interface Row {
    Object get(String field);

    Object get(int index);

    String getString(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    int size();
}
