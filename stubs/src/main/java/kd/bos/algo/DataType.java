// Stand-in for the host platform's in-memory data set API: the type of a column.
package kd.bos.algo;

public class DataType {
    public static final DataType StringType = new DataType("String");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType LongType = new DataType("Long");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");
    public static final DataType TimestampType = new DataType("Timestamp");
    /** A column whose values keep whatever Java type they came with. */
    public static final DataType AnyType = new DataType("Any");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
