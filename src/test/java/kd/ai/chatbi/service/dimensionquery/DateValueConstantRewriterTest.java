/*
 * Checks how DateValueConstantRewriter turns date literals on date columns into explicit ranges
 * written in each column's own format, using a model with a DATE column and a yyyyMM string
 * column. A QueryStruct built from parsed SQL is rewritten against that model and rendered back to
 * SQL, while a WHERE without a date column gives null.
 */
package kd.ai.chatbi.service.dimensionquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.datamodel.DataModel;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalTable;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.ai.chatbi.sqlengine.sql.parser.SqlParser;
import kd.ai.chatbi.sqlengine.sql.tree.Query;
import kd.ai.chatbi.sqlengine.sql.tree.QuerySpecification;

class DateValueConstantRewriterTest {

    /**
     * Table 101 matches the FROM clause of the test SQL; fmonth is a string column whose bounds
     * must come out as yyyyMM.
     */
    private static QueryContext context() {
        PhysicalColumn date = new PhysicalColumn();
        date.setName("fdate");
        date.setType("DATE");
        PhysicalColumn month = new PhysicalColumn();
        month.setName("fmonth");
        month.setType("STRING");
        month.setDateFormat("yyyyMM");
        PhysicalTable table = new PhysicalTable();
        table.setName("101");
        table.setColumns(Arrays.asList(date, month));
        DataModel model = new DataModel();
        model.setPhysicalTables(Collections.singletonList(table));
        return QueryContext.builder().dataModel(model).build();
    }

    private static QueryStruct struct(String sql) {
        Query query = (Query) new SqlParser().createStatement(sql);
        return QueryStruct.fromQuerySpecification((QuerySpecification) query.getQueryBody());
    }

    @Test
    void dateLiteralsBecomeRangesInTheColumnFormat() {
        QueryStruct struct = struct("SELECT famount FROM 101 WHERE fdate = '2024-03' AND fregion = '华东'");
        // A month on fdate becomes its first to last day, and the fregion condition is kept
        // untouched.
        assertEquals("SELECT famount FROM 101 WHERE (fdate >= '2024-03-01' AND fdate <= '2024-03-31') AND fregion = '华东'",
                DateValueConstantRewriter.rewriteQueryStruct(struct, context()).toSql());

        // A quarter and a year inside IN become OR'd yyyyMM ranges on fmonth, 202401 to 202403 and
        // 202301 to 202312; with < the half year 2024-H2 needs only its start, 2024-07-01.
        struct = struct("SELECT famount FROM 101 WHERE fmonth IN ('2024-Q1', '2023') AND fdate < '2024-H2'");
        assertEquals("SELECT famount FROM 101 WHERE ((fmonth >= '202401' AND fmonth <= '202403') OR (fmonth >= '202301'"
                        + " AND fmonth <= '202312')) AND fdate < '2024-07-01'",
                DateValueConstantRewriter.rewriteQueryStruct(struct, context()).toSql());
    }

    @Test
    void whereWithoutDateColumnIsLeftAlone() {
        // fregion is not a column of the model, so nothing is rewritten and null comes back even
        // though the value looks like a year.
        assertNull(DateValueConstantRewriter.rewriteQueryStruct(struct("SELECT famount FROM 101 WHERE fregion = '2024'"), context()));
    }
}
