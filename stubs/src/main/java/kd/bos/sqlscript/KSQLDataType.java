// Stands in for the host's kd.bos.sqlscript.KSQLDataType: the KSQL type code of a JDBC type, as the script builder reads
// the codes (0/1 char/varchar, 2/3 nchar/nvarchar, 7 clob, 8 nclob, 6 binary, 9 int, 11 bigint, 12 date-time, 14 decimal,
// 15 xml; anything else is written unquoted).
package kd.bos.sqlscript;

import java.sql.Types;

public class KSQLDataType {

    public static int javaSqlType2KSQLDataType(int t) {
        switch (t) {
            case Types.CHAR:
                return 0;
            case Types.VARCHAR:
                return 1;
            case Types.NCHAR:
                return 2;
            case Types.NVARCHAR:
                return 3;
            case Types.CLOB:
            case Types.LONGVARCHAR:
                return 7;
            case Types.NCLOB:
            case Types.LONGNVARCHAR:
                return 8;
            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return 6;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return 9;
            case Types.BIGINT:
                return 11;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return 12;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return 14;
            case Types.SQLXML:
                return 15;
            default:
                return -1;
        }
    }
}
