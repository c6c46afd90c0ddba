// Stands in for the host's kd.bos.sqlscript.KSQLDataType: KSQL type codes of JDBC types (the same numbers here).
package kd.bos.sqlscript;

public class KSQLDataType {

    public static int javaSqlType2KSQLDataType(int t) {
        return t;
    }
}
