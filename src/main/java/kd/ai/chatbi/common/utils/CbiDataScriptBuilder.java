/*
 * Builds a SQL data script that recreates the current rows of one table, and returns it in a map
 * under "sql". genInsertSQLScript checks the route, puts the table's primary-key columns in front
 * of the requested fields and hands the list to genInsertScript. That method runs one SELECT and,
 * inside the result-set handler, writes for each row an optional DELETE by primary key followed by
 * an INSERT of literal values that GetStr renders per column type. Long text, SQLXML and Blob
 * contents are moved out of the SQL into JAXB-marshalled XML documents, which are returned under
 * "xml" and keyed by file names from GetXmlFileName.
 */
package kd.ai.chatbi.common.utils;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import kd.ai.chatbi.common.entity.Column;
import kd.ai.chatbi.common.entity.LongTextData;
import kd.ai.chatbi.common.entity.LongTextDataCollection;
import kd.ai.chatbi.common.entity.PKColumn;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.DBVersion;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.sqlscript.KSQLDataType;

public class CbiDataScriptBuilder {
    private static final Log log = LogFactory.getLog(CbiDataScriptBuilder.class);

    /**
     * Construction goes only through getInstance, which creates a new object on each call, so the
     * instance field ZERO is never shared between callers.
     */
    private CbiDataScriptBuilder() {
    }

    public static CbiDataScriptBuilder getInstance() {
        return new CbiDataScriptBuilder();
    }

    /**
     * BigDecimal.equals compares scale as well as value, so in GetStr only a zero read back with
     * scale 2 (0.00, not 0 or 0.0) takes the literal "0.00" branch.
     */
    private BigDecimal ZERO = new BigDecimal("0.00");

    private static final String WHERE = " WHERE "; // 条件子句

    /**
     * Passes hasDeleteSql as true, so every INSERT in the script comes after a DELETE of the same
     * primary key.
     */
    public final Map<String, Object> genInsertSQLScript(DBRoute dbRoute, String strTableName, String strFields, String strWhere,
                                                        String strOders, String strDesc) {
        return genInsertSQLScript(dbRoute, strTableName, strFields, strWhere, strOders, strDesc, true);
    }

    public final Map<String, Object> genInsertSQLScript(DBRoute dbRoute, String strTableName, String strFields, String strWhere,
                                                        String strOders, String strDesc, boolean hasDeleteSql) {
        // The route key is needed for both the primary-key lookup and the query, and it is also
        // written into every long-text record.
        if (dbRoute == null || StringUtils.isBlank(dbRoute.getRouteKey())) {
            throw new KDException(BosErrorCode.bOS, new Object[]{ResManager.loadKDString("DBRoute 不能为空！", "PreInsDataScriptBuilder_1", "bos-business-dao", new Object[0])});
        }
        // Maps output name to select expression; the LinkedHashMap keeps the primary keys first
        // and the fields in input order, and a field whose key equals an existing key replaces
        // that expression instead of adding a column.
        Map<String, String> filedMap = new LinkedHashMap<>(16);
        List<String> pkColNames = DB.getPrimaryKeys(dbRoute, strTableName);
        // Primary keys are required because each DELETE and each long-text record identifies its
        // row only by them.
        if (pkColNames.isEmpty()) {
            log.error("Table " + strTableName + ": primary key not defined.");
            throw new KDException(BosErrorCode.bOS, new Object[]{ResManager.loadKDString("表未定义主键，不能生成脚本！", "PreInsDataScriptBuilder_2", "bos-business-dao", new Object[0])});
        }
        HashSet<String> mapPKCols = new HashSet<>(16);
        //主键处理
        for (String pk : pkColNames) {
            String upperPK = pk.toUpperCase();
            mapPKCols.add(upperPK);
            filedMap.put(upperPK, upperPK);
        }
        // All spaces are removed before splitting, e.g. "fname, fnumber" becomes ["fname",
        // "fnumber"].
        String[] fields = strFields.replaceAll(" +", "").split(",");

        for (String field : fields) {
            String[] aliasFields = new String[2];
            int indAlias = StringUtils.lastIndexOfIgnoreCase(field, " as ");
            if (indAlias > 0) {
                aliasFields[0] = field.substring(0, indAlias);
                aliasFields[1] = field.substring(indAlias + 3, field.length());
            } else {
                int indSpace = field.lastIndexOf(' ');
                if (indSpace > 0) {
                    aliasFields[0] = field.substring(0, indSpace);
                    aliasFields[1] = field.substring(indSpace, field.length());
                }
            }
            // Without an alias the field text is its own key, so a lowercase "fid" sits beside the
            // PK key "FID" here and is only merged later by the uppercasing in genInsertScript.
            if (StringUtils.isNotBlank(aliasFields[1])) {
                filedMap.put(aliasFields[1], field);
            } else {
                filedMap.put(field, field);
            }
        }
        StringBuffer sqlFields = new StringBuffer();
        for (String field : filedMap.values()) {
            sqlFields.append(field).append(',');
        }
        if (sqlFields.length() == 0) {
            //没有字段，不生成脚本
            return null;
        }
        // Drops the trailing comma, e.g. "FID,fname," becomes "FID,fname".
        String consFields = sqlFields.substring(0, sqlFields.length() - 1);
        return genInsertScript(dbRoute, strTableName, mapPKCols, consFields, strWhere, strOders, strDesc, hasDeleteSql);
    }


    /**
     * Builds e.g. "SELECT A, B FROM T  WHERE x=1 ORDER BY A"; a blank where or order clause only
     * leaves extra spaces.
     */
    private static String getDataSql(String strTableName, String strFieldList, String strWhere, String strOder) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(strFieldList).append(" FROM ");
        sb.append(strTableName).append(' ');
        sb.append(StringUtils.isNotBlank(strWhere) ? " WHERE " + strWhere : "").append(' ');
        sb.append(StringUtils.isNotBlank(strOder) ? "ORDER BY " + strOder : "");

        return sb.toString();
    }

    /**
     * Writes one header comment line with the description and the current time, ended by CRLF.
     */
    private static void genHeadScript(String desc, StringBuilder sbScript) {
        sbScript.append("/****** Object:Data   ").append(desc).append("    Script Date: ");
        sbScript.append(new Date()).append(" ******/");
        sbScript.append("\r\n");
    }

    /**
     * Writes "DELETE table [WHERE ...];" followed by the platform line separator.
     */
    private static void genDeleteScript(String strTableName, String strWhere, StringBuilder sb) {
        sb.append("DELETE ").append(strTableName);
        sb.append(StringUtils.isNotBlank(strWhere) ? " WHERE " + strWhere : "");
        sb.append(';').append(System.getProperty("line.separator"));
    }

    /**
     * Runs the SELECT and turns every row into script text inside the query handler, so all column
     * reads happen while the result set is open.
     */
    private Map<String, Object> genInsertScript(DBRoute dbRoute, String strTableName, final HashSet mapPKCols, String colFields,
                                                String strWhere, String strOders, String strDesc, boolean hasDeleteSql) {
        // Uppercasing before the HashSet removes case duplicates, e.g. "FID,fid,fname" gives {FID,
        // FNAME}; the column order of the SELECT then follows set iteration, not input order.
        String[] cols = colFields.split(",");
        HashSet<String> setCols = new HashSet<>();
        //字段去重
        for (String colStr : cols) {
            setCols.add(colStr.toUpperCase());
        }
        String consFields = String.join(", ", setCols.toArray(new String[setCols.size()]));
        final String strSQL = getDataSql(strTableName, consFields, strWhere, strOders);
        return (Map<String, Object>) DB.query(dbRoute, strSQL, new SqlParameter[0], new ResultSetHandler<Map<String, Object>>() {
            public Map<String, Object> handle(ResultSet rs) throws KDException {
                try {
                    List<Column> columns = new ArrayList<>();
                    Map<String, Object> longTextDataFile = new HashMap<>();
                    // Column names and type codes come from the result-set metadata once, and
                    // every row reuses that list, so VALUES order always matches the INSERT column
                    // list.
                    String strSQL = getInsertFieldSQL(strTableName, rs, columns);
                    StringBuilder sbScript = new StringBuilder();
                    while (rs.next()) {
                        StringBuilder valuesSQL = new StringBuilder();
                        valuesSQL.append("VALUES (");
                        // 记录主键值【值类型，值】
                        Map<String, Object[]> dictPK = new HashMap<>();
                        // 记录存在长文本的字段【值,类型】
                        Map<String, String[]> dictLongTextCol = new HashMap<>();
                        // Each column adds one value to VALUES even when its content goes to XML,
                        // so the value count stays equal to the column count.
                        for (Column col : columns) {
                            // mapPKCols 记录所有主键字段
                            if (mapPKCols.contains(col.getName().toUpperCase())) {
                                Object objValue = rs.getObject(col.getIndex());
                                dictPK.put(col.getName(), new Object[]{col.getType(), objValue});
                            }
                            String xmlValue = "";
                            // The RefObject lets GetStr return a long-text or XML payload next to
                            // the SQL literal; it stays empty for ordinary values.
                            RefObject<String> xmlValueRef = new RefObject<>(xmlValue);
                            valuesSQL.append(GetStr(dbRoute, strTableName, col, rs, xmlValueRef)).append(',');
                            xmlValue = xmlValueRef.argvalue;
                            if (StringUtils.isNotBlank(xmlValue)) {
                                String[] val = new String[2];
                                val[0] = xmlValue;
                                // Type 6 is the Blob branch of GetStr and is marked "blob"; any
                                // other column that produced a payload (long text or SQLXML) is
                                // marked "nclob".
                                if (col.getType() == 6) {
                                    val[1] = "blob";
                                } else {
                                    val[1] = "nclob";
                                }
                                dictLongTextCol.put(col.getName(), val);
                            }
                        }
                        String strVal = valuesSQL.toString();
                        // Swaps the trailing comma for "); ", e.g. "VALUES (1,'a'," becomes
                        // "VALUES (1,'a'); ".
                        strVal = strVal.substring(0, strVal.length() - 1) + "); ";
                        if (hasDeleteSql) {
                            // 写删除语句
                            sbScript.append("DELETE FROM ").append(strTableName);
                            sbScript.append(" WHERE ");
                            int i = 0;
                            // dictPK is a HashMap, so with composite keys the " and " conditions
                            // come in no fixed order.
                            for (Entry<String, Object[]> entry : dictPK.entrySet()) {
                                if (i > 0) {
                                    sbScript.append(" and ");
                                }
                                // 值类型
                                int type = (int) entry.getValue()[0];
                                // 值
                                String pkVal = entry.getValue()[1].toString();
                                // 类型0~3的值加引号，其余类型不加引号
                                if (type != 0 && type != 1 && type != 2 && type != 3) {
                                    sbScript.append(entry.getKey()).append(" = ").append(pkVal);
                                } else {
                                    sbScript.append(entry.getKey()).append(" = ").append("'").append(pkVal).append("'");
                                }
                                i++;
                            }
                            sbScript.append(';').append(System.getProperty("line.separator"));
                        }
                        // 写insert语句
                        sbScript.append(strSQL);
                        sbScript.append(strVal);
                        sbScript.append(System.lineSeparator());
                        //记录包含长文本字段的数据，单独保存到xml
                        LongTextDataCollection ltds = new LongTextDataCollection();
                        for (Entry<String, String[]> item : dictLongTextCol.entrySet()) {
                            if (StringUtils.isNotBlank(item.getValue()[0])) {
                                LongTextData longTextData = new LongTextData();
                                longTextData.setDbKey(dbRoute.getRouteKey());
                                longTextData.setTable(strTableName);
                                longTextData.setColname(item.getKey());
                                longTextData.setTexttype(item.getValue()[1]);
                                List<PKColumn> pkCols = new ArrayList<>(16);
                                longTextData.setPkCol(pkCols);
                                for (Entry<String, Object[]> pk : dictPK.entrySet()) {
                                    PKColumn pkCol = new PKColumn();
                                    pkCol.setName(pk.getKey());
                                    pkCol.setType((int) dictPK.get(pk.getKey())[0]);
                                    pkCol.setValue(dictPK.get(pk.getKey())[1].toString());
                                    pkCols.add(pkCol);
                                }
                                longTextData.setData(item.getValue()[0]);
                                ltds.add(longTextData);
                            }
                        }
                        if (ltds.size() > 0) {
                            JAXBContext cont = JAXBContext.newInstance(LongTextDataCollection.class);
                            Marshaller marshaller = cont.createMarshaller();
                            StringWriter sw = new StringWriter();
                            marshaller.marshal(ltds, sw);
                            String strxmlFileName = GetXmlFileName(strTableName, dictPK);
                            // The StringWriter itself is stored under the file name; a later row
                            // that produces the same name replaces the earlier entry.
                            longTextDataFile.put(strxmlFileName, sw);
                        }
                    }
                    // "sql" is always present; "xml" is only added when at least one row had a
                    // long-text payload.
                    Map<String, Object> resultMap = new HashMap<>();
                    resultMap.put("sql", sbScript.toString());
                    if (!longTextDataFile.isEmpty()) {
                        resultMap.put("xml", longTextDataFile);
                    }
                    return resultMap;
                } catch (SQLException | JAXBException e) {
                    throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s", e.getMessage())});
                }
            }

            // Builds "INSERT INTO table(a,b) " from the metadata and fills columns with 1-based
            // indexes and KSQL type codes used by GetStr.
            private String getInsertFieldSQL(String strTableName, ResultSet rs, List<Column> columns) throws SQLException {
                ResultSetMetaData resultSetMetaData = rs.getMetaData();
                int fieldCount = resultSetMetaData.getColumnCount();
                StringBuilder sb = new StringBuilder();
                sb.append("INSERT INTO ").append(strTableName).append("(");
                new LongTextData();
                for (int i = 1; i <= fieldCount; i++) {
                    String fieldName = resultSetMetaData.getColumnName(i);
                    int colType = resultSetMetaData.getColumnType(i);
                    Column col = new Column();
                    col.setName(fieldName);
                    String colTypeName = resultSetMetaData.getColumnTypeName(i);
                    // A NUMBER with scale 0 is typed by precision, e.g. NUMBER(19,0) becomes 11
                    // and NUMBER(10,0) becomes 9; precision above 19 gets no type from this
                    // branch.
                    if (colType == Types.NUMERIC && "NUMBER".equals(colTypeName) && resultSetMetaData.getScale(i) == 0) {
                        int precision = resultSetMetaData.getPrecision(i);
                        if (precision > 10 && precision <= 19) {
                            col.setType(11);
                        } else if (precision <= 10) {
                            col.setType(9);
                        }
                    } else if (colType == Types.VARCHAR && "text".equals(resultSetMetaData.getColumnTypeName(i))) {
                        col.setType(8);
                    } else {
                        col.setType(KSQLDataType.javaSqlType2KSQLDataType(colType));
                    }
                    col.setIndex(i);
                    columns.add(col);
                    sb.append(fieldName).append(',');
                }
                String strInsertSQL = sb.toString();
                String strSQL = strInsertSQL.substring(0, strInsertSQL.length() - 1) + ") ";
                return strSQL;
            }
        });
    }

    /**
     * Builds a name like "isv_1.2.YW_TABLE.100_200.xml" from the ISV id, the first two parts of
     * DBVersion, the year, the week, the table and the primary-key values of the row.
     */
    private String GetXmlFileName(String strTableName, Map<String, Object[]> dictPK) {
        String strxmlFileName = "";
        String strPKValue = "";
        // 主键数据合并作为文件名
        if (dictPK != null) {
            for (Entry<String, Object[]> entry : dictPK.entrySet()) {
                strPKValue += entry.getValue()[1].toString() + "_";
            }
        }
        // Two-digit year and week number are joined with no separator between them.
        int year = Calendar.getInstance().get(Calendar.YEAR) % 100;
        int week = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
        // 当前的isv，如果是kingdee则使用kd
        String isv = ISVService.getISVInfo().getId();
        // One specific ISV id is replaced by a short form in the file name.
        if ("kingdee".equals(isv)) {
            isv = "kd";
        }
        // The version string must have at least two dot-separated parts, otherwise ver[1] throws.
        String[] ver = DBVersion.getVer().split("\\.");
        // With no primary-key values a random UUID makes the name unique; otherwise the trailing
        // "_" is cut, e.g. "100_200_" becomes "100_200".
        strxmlFileName = String.format("%s_%s.%s.%s%s_%s.%s.xml", isv, ver[0], ver[1], year, week, strTableName,
                StringUtils.isBlank(strPKValue) ? UUID.randomUUID().toString() : strPKValue.substring(0, strPKValue.length() - 1));
        return strxmlFileName;
    }


    /**
     * Returns the SQL literal for one column of the current row. For values that move to XML it
     * returns a placeholder, or just the quotes, and puts the content in xmlValue.
     */
    private String GetStr(DBRoute dbRoute, String tableName, Column col, ResultSet rs, RefObject<String> xmlValue) throws SQLException {
        // Any SQL null becomes NULL before the type checks, so the branches below normally see
        // non-null values.
        boolean isNull = rs.getObject(col.getIndex()) == null;
        if (isNull) {
            return "NULL";
        }
        StringBuilder sb = new StringBuilder();
        // KSQL数据类型编码
        int colType = col.getType();
        // 请注意类型处理顺序
        DBType dbtype = DB.getDBType(dbRoute);
        // On SQL Server, types 3, 8 and 2 get the N prefix for Unicode literals; on other
        // databases, type 12 opens the JDBC timestamp escape {ts'.
        if (DBType.SQLServer == dbtype) {
            if (colType == 3 || colType == 8 || colType == 2) {
                sb.append('N');
            }
        } else {
            if (colType == 12) {
                sb.append("{ts'");
            }
        }
        // These types are quoted, e.g. a type 3 value O'Neil on SQL Server becomes N'O''Neil'.
        boolean withMark = colType == 3 || colType == 8 || colType == 2 || colType == 1 || colType == 0 || colType == 7;
        if (withMark) {
            sb.append("'");
        }
        if (colType == 14 && ZERO.equals(rs.getBigDecimal(col.getIndex()))) {
            sb.append("0.00");
        } else if (colType == 15) {
            // The SQLXML text is only returned through xmlValue; nothing is added to the literal
            // for it.
            SQLXML objValue = rs.getSQLXML(col.getIndex());
            String value = objValue == null ? "'<xml></xml>'" : objValue.toString();
            xmlValue.argvalue = value;
        } else if (colType == 8 || colType == 7) {
            Object clob = null;
            if (DBType.DM == dbtype) {
                // 达梦数据库按字符串读取
                clob = rs.getString(col.getIndex());
            } else {
                clob = rs.getObject(col.getIndex());
            }
            // 长文本单独记录到xml
            if (clob != null && clob.toString().length() >= 1000) {
                xmlValue.argvalue = clob.toString();
                sb.append(' ');
            } else {
                String value = clob == null ? "" : clob.toString();
                value = value.replace("'", "''");
                // An empty string is written as one space, so '' becomes ' '.
                if (value.length() == 0) {
                    value = " ";
                }
                sb.append(value);
            }
        } else if (colType == 12) {
            Date objValue = rs.getDate(col.getIndex());
            String value;
            if (objValue != null) {
                // The pattern has two spaces between date and time; outside SQL Server the value
                // is wrapped as {ts'...'}.
                SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss", Locale.getDefault());
                value = sFormat.format(objValue);
            } else {
                value = "";
            }
            value = value.replace("'", "''");
            if (value.length() == 0) {
                value = " ";
            }
            sb.append(value);
        } else if (colType == 6) {
            // The whole Blob is decoded as UTF-8 into a CDATA section for the XML, and the SQL
            // value is NULL; its length is cast to int.
            Blob blob = rs.getBlob(col.getIndex());
            byte[] bdata = blob.getBytes(1, (int) blob.length());
            String s = new String(bdata, StandardCharsets.UTF_8);
            xmlValue.argvalue = "<![CDATA[" + s + "]]>";
            sb.append("NULL");
        } else {
            // Any other type uses toString with quotes doubled; numeric types are not in withMark,
            // so they stay unquoted.
            Object objValue = rs.getObject(col.getIndex());
            String value = objValue == null ? "" : objValue.toString();
            value = value.replace("'", "''");
            if (value.length() == 0) {
                value = " ";
            }
            sb.append(value);
        }
        if (withMark) {
            sb.append("'");
        } else if (colType == 12) {
            sb.append("'}");
        }
        return sb.toString();
    }
}
