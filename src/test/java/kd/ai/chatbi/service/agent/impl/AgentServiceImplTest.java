/*
 * Builds a sales agent in the product's configuration tables over a six-row ODS table, then checks
 * how the agent service turns logical SQL and DSL questions into physical SQL and rows.
 * configureAgent runs once, and every test shares the static service and the seeded rows. The row
 * helper deletes each key before inserting it, so the setup can run again on a database that
 * already holds the rows. query and dsl wrap the two entry points, while rows and executedSql read
 * results back in a form that can be compared. The one test that changes metadata puts it back in
 * a finally block so the other tests see the seeded configuration.
 */
package kd.ai.chatbi.service.agent.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.common.vo.QueryDataVo;
import kd.ai.chatbi.service.agent.AgentService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;

/** executeQueryData and dslQueryData for an agent configured in the product tables over an ODS table. */
class AgentServiceImplTest {

    /**
     * The agent id as a string; it must stay equal to the fid 730001 seeded into t_cbi_agent_base.
     */
    private static final String AGENT = "730001";
    /**
     * The physical table is dropped and recreated on every run, so rows from earlier runs cannot
     * change the sums.
     */
    private static final String TABLE = "t_agentq_test_sales";

    private static AgentService service;

    @BeforeAll
    static void configureAgent() {
        // The schema must exist before any table below is dropped, created or filled.
        DB.applySchema();
        DB.execute(CBIConstant.DB_ROUTE, "DROP TABLE IF EXISTS " + TABLE);
        DB.execute(CBIConstant.DB_ROUTE, "CREATE TABLE " + TABLE + " (fdate DATE, fregion VARCHAR, fproduct VARCHAR, famount NUMERIC, fcost NUMERIC)");
        // Monthly sales are January 100+50=150, February 80+40=120 and March 70+30=100, which are
        // the totals the month test expects.
        for (Object[] r : new Object[][]{{"2024-01-05", "华东", "A", 100, 60}, {"2024-01-20", "华南", "B", 50, 20},
                {"2024-02-03", "华东", "B", 80, 30}, {"2024-02-14", "华北", "A", 40, 25}, {"2024-03-09", "华南", "A", 70, 50},
                {"2024-03-28", "华东", "A", 30, 10}}) {
            // The date travels as a string and is cast in SQL, so the literal must be in
            // yyyy-MM-dd form.
            DB.execute(CBIConstant.DB_ROUTE, "INSERT INTO " + TABLE + " VALUES (CAST(? AS DATE), ?, ?, ?, ?)", r);
        }
        // The agent's fdatamodel 730010 is the fid of the data model row below, which ties the
        // rest of the configuration to this agent.
        row("t_cbi_agent_base", "fid,fdatamodel,fname", 730001L, 730010L, "销售助手");
        row("t_cbi_datamodel", "fid,fname", 730010L, "销售模型");
        // An empty text field is stored as one blank, as the host's forms save it.
        row("t_cbi_aggr_date_config", "fid,faggregationdatetype,faggdateformat,fdatamodelid", 730020L, "MONTH", " ", 730010L);
        // Links the date aggregation config 730020 to data source 730030 and names fdate with
        // format yyyy-MM-dd as its date field, which is why month filters reach the table as
        // first-day and last-day dates.
        row("t_cbi_datasource_config", "fentryid,fid,fdatasourceid,fdatefieldkey,fdateformat,fseq", 730021L, 730020L, 730030L, "fdate", "yyyy-MM-dd", 1);
        row("t_cbi_datasource", "fid,fsourcetype,ftablename,fbizcode,fname", 730030L, "2", TABLE, TABLE, "销售表");
        String[][] meta = {{"fdate", "DATE", "DIMENSION"}, {"fregion", "TEXT", "DIMENSION"}, {"fproduct", "TEXT", "DIMENSION"},
                {"famount", "NUM", "METRIC"}, {"fcost", "NUM", "METRIC"}};
        // Entry ids run from 730031 in the order of meta, so 730033 is the fproduct entry that the
        // default-value test updates.
        for (int i = 0; i < meta.length; i++) {
            row("t_cbi_datasource_meta", "fentryid,fid,fcode,ffieldcode,ffieldname,ffieldtype,findextype",
                    730031L + i, 730030L, meta[i][0], meta[i][0], meta[i][0], meta[i][1], meta[i][2]);
        }
        row("t_cbi_dimension_config", "fid,fdatamodelid", 730040L, 730010L);
        // Flat dimensions give the logical names DIM_region and DIM_product, and the dimension
        // bills map them to fregion and fproduct of data source 730030.
        row("t_cbi_flat_dimensions", "fentryid,fid,fdimensionkey,fdimensiontype,fflatdimensionname", 730041L, 730040L, "region", "TEXT", "区域");
        row("t_cbi_flat_dimensions", "fentryid,fid,fdimensionkey,fdimensiontype,fflatdimensionname", 730042L, 730040L, "product", "TEXT", "产品");
        row("t_cbi_dimension_bill", "fentryid,fid,fdimensionname,fjoindataset,fdimensionkey", 730043L, 730040L, "区域", 730030L, "fregion");
        row("t_cbi_dimension_bill", "fentryid,fid,fdimensionname,fjoindataset,fdimensionkey", 730044L, 730040L, "产品", 730030L, "fproduct");
        row("t_cbi_datamodel_semcnf", "fid,fdatamodelid", 730050L, 730010L);
        String cnfd = "fentryid,fid,findicator_name,findicatorkey,findextype,fmeasuretype,fcalculateexpression";
        // Two basic measures plus profit, which is calculated as sales - cost; a query for profit
        // therefore makes the physical SQL sum both famount and fcost.
        row("t_cbi_datamodel_cnfd", cnfd, 730051L, 730050L, "销售额", "sales", "NUM", "basic", null);
        row("t_cbi_datamodel_cnfd", cnfd, 730052L, 730050L, "成本额", "cost", "NUM", "basic", null);
        row("t_cbi_datamodel_cnfd", cnfd, 730053L, 730050L, "毛利", "profit", "NUM", "calculate", "sales - cost");
        // Binds measure entries 730051 and 730052 to the physical columns famount and fcost of
        // data source 730030.
        row("t_cbi_join_message_cnf", "fdetailid,fentryid,fdatasourceid,fmetricfieldcode,fpriority", 730061L, 730051L, 730030L, "famount", 1);
        row("t_cbi_join_message_cnf", "fdetailid,fentryid,fdatasourceid,fmetricfieldcode,fpriority", 730062L, 730052L, 730030L, "fcost", 1);
        service = ServiceFactory.getService("AgentService");
    }

    /** Deletes the row with the first column's key, then inserts it. */
    private static void row(String table, String columns, Object... values) {
        // The key is the first column name, so columns must contain a comma; with a single column
        // indexOf returns -1 and substring throws.
        String key = columns.substring(0, columns.indexOf(','));
        DB.execute(CBIConstant.DB_ROUTE, "DELETE FROM " + table + " WHERE " + key + " = ?", new Object[]{values[0]});
        // One placeholder per value, so values must match the column list in number and order.
        String marks = Collections.nCopies(values.length, "?").stream().collect(Collectors.joining(","));
        DB.execute(CBIConstant.DB_ROUTE, "INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")", values);
    }

    private static SearchData query(String sql) {
        return service.executeQueryData(sql, AGENT, true, null, null, null);
    }

    /** Each row as its values joined by a blank, in the order of the given fields. */
    private static List<String> rows(SearchData data, String... fields) {
        // The rows are sorted, so the assertions ignore the order the service returns them in; a
        // missing field shows as "null" through String.valueOf.
        return data.getValues().stream().map(r -> Arrays.stream(fields).map(f -> String.valueOf(r.get(f)))
                .collect(Collectors.joining(" "))).sorted().collect(Collectors.toList());
    }

    private static Object executedSql(SearchData data) {
        // Only the first statement stored under executeSql is checked.
        return ((List<?>) data.getSqls().get("executeSql")).get(0);
    }

    @Test
    void executeQueryDataAnswersOneMeasureByMonth() {
        // The month bounds 2024-01 and 2024-03 become 2024-01-01 and 2024-03-31, the last day of
        // March, and the SQL shown to the user uses display names.
        SearchData data = query("SELECT fcbi_columndate, sales FROM t_logicalTable WHERE fcbi_columndate >= '2024-01' AND fcbi_columndate <= '2024-03'");
        assertEquals(Arrays.asList("2024-01 150", "2024-02 120", "2024-03 100"), rows(data, "fcbi_columndate", "sales"));
        assertEquals("SELECT fdate AS fcbi_columndate, SUM(famount) AS sales FROM " + TABLE
                + " WHERE fdate >= '2024-01-01' AND fdate <= '2024-03-31' GROUP BY fdate", executedSql(data));
        assertEquals("SELECT 日期,销售额 FROM 销售模型 WHERE 日期 >= '2024-01' AND 日期 <= '2024-03'", data.getSql());
    }

    @Test
    void filtersCalculatedMeasuresAndDimensionOnlyQueriesBecomePhysicalSql() {
        SearchData data = query("SELECT DIM_region, sales, profit FROM t_logicalTable WHERE fcbi_columndate >= '2024-01' "
                + "AND fcbi_columndate <= '2024-03' AND DIM_product = 'A' GROUP BY DIM_region");
        // Product A only: 华东 sells 100+30=130 at cost 70, giving profit 60; 华北 40-25=15; 华南
        // 70-50=20.
        assertEquals(Arrays.asList("华东 130 60", "华北 40 15", "华南 70 20"), rows(data, "DIM_region", "sales", "profit"));
        assertTrue(executedSql(data).toString().contains("SUM(famount) AS sales, SUM(fcost) AS cost FROM " + TABLE
                + " WHERE fdate >= '2024-01-01' AND fdate <= '2024-03-31' AND fproduct = 'A'"), executedSql(data).toString());

        // A single-month equality becomes a parenthesised day range; January gives 华东 100-60=40
        // and 华南 50-20=30.
        data = query("SELECT fcbi_columndate, DIM_region, profit FROM t_logicalTable WHERE DIM_region IN ('华东', '华南') AND fcbi_columndate = '2024-01'");
        assertEquals(Arrays.asList("2024-01 华东 40", "2024-01 华南 30"), rows(data, "fcbi_columndate", "DIM_region", "profit"));
        assertTrue(executedSql(data).toString().contains("WHERE fregion IN ('华东', '华南') AND (fdate >= '2024-01-01' AND fdate <= '2024-01-31')"));

        // With no measure and no date filter, the physical SQL is a bare select with no GROUP BY
        // and no date range.
        data = query("SELECT DIM_region FROM t_logicalTable WHERE DIM_product = 'B'");
        assertEquals(Arrays.asList("华东", "华南"), rows(data, "DIM_region"));
        assertEquals("SELECT fregion FROM " + TABLE + " WHERE fproduct = 'B'", executedSql(data));

        // A WHERE with nothing after it fails while parsing and surfaces as KDBizException.
        KDBizException e = assertThrows(KDBizException.class, () -> query("SELECT fcbi_columndate, sales FROM t_logicalTable WHERE"));
        assertTrue(e.getMessage().contains("expected expression but found end of input"), e.getMessage());
    }

    @Test
    void aDataSourceDefaultDimensionValueFiltersQuestionsThatLeaveTheFieldOpen() {
        // Puts 'A' as the default value on the fproduct entry; the first query, which leaves
        // product open, sums only A rows, while the second, which asks for B, gets 华东 80 and 华南
        // 50.
        DB.execute(CBIConstant.DB_ROUTE, "UPDATE t_cbi_datasource_meta SET famountname = 'A' WHERE fentryid = ?", new Object[]{730033L});
        try {
            String sql = "SELECT DIM_region, sales FROM t_logicalTable WHERE fcbi_columndate >= '2024-01' AND fcbi_columndate <= '2024-03'";
            assertEquals(Arrays.asList("华东 130", "华北 40", "华南 70"), rows(query(sql + " GROUP BY DIM_region"), "DIM_region", "sales"));
            assertEquals(Arrays.asList("华东 80", "华南 50"), rows(query(sql + " AND DIM_product = 'B' GROUP BY DIM_region"), "DIM_region", "sales"));
        } finally {
            // Clearing the default in finally keeps the shared metadata unchanged for the other
            // tests, even when an assertion fails.
            DB.execute(CBIConstant.DB_ROUTE, "UPDATE t_cbi_datasource_meta SET famountname = NULL WHERE fentryid = ?", new Object[]{730033L});
        }
    }

    /**
     * baseDate anchors relative date functions and the default date that the DSL conversion adds.
     */
    private static List<SearchData> dsl(String dsl, String baseDate) {
        QueryDataVo vo = new QueryDataVo();
        vo.setDsl(dsl);
        vo.setAgentId(AGENT);
        vo.setBaseDate(baseDate);
        return service.dslQueryData(vo);
    }

    @Test
    void dslQueryDataAnswersRowsAndLogsTheConversion() {
        // From 2024-03-15, KC_PastMonth(1) resolves to 2024-02; 华东 sold 80 at cost 30 that month,
        // so profit is 50.
        List<SearchData> result = dsl("QUERY 日期, 区域, 毛利 FILTER 日期 = KC_PastMonth(1) AND 区域 = '华东' AGGREGATE 月", "2024-03-15");
        assertEquals(1, result.size());
        assertEquals(Collections.singletonList("2024-02 华东 50"), rows(result.get(0), "fcbi_columndate", "DIM_region", "profit"));
        assertEquals("'SELECT fcbi_columndate, DIM_region, profit FROM t_logicalTable WHERE fcbi_columndate = '2024-02' AND DIM_region = '华东''",
                result.get(0).getSqls().get("规则补全，且字段替换后SQL"));
        // Reads the newest conversion log row for this agent whose DSL holds the function call,
        // and joins status, aggregation level and converted SQL.
        String logged = DB.query(CBIConstant.DB_ROUTE, "SELECT fstatus, fqueryagglevel, fquerydslen FROM t_cbi_dslconvert_detail "
                + "WHERE ftopicid = ? AND fchatdsl LIKE ? ORDER BY fcreatetime DESC", new Object[]{730001L, "%KC_PastMonth(1)%"},
                rs -> rs.next() ? rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) : null);
        assertEquals("success MONTH SELECT fcbi_columndate, DIM_region, profit FROM t_logicalTable "
                + "WHERE fcbi_columndate = '2024-02' AND DIM_region = '华东'", logged);
    }

    @Test
    void dslOrSplitsRankingOrdersAndMalformedDslFails() {
        // DslHandler puts parentheses around an OR-only filter and adds the current month.
        List<SearchData> result = dsl("QUERY 区域, 销售额 FILTER 产品 = 'A' OR 产品 = 'B'", "2024-01-25");
        assertEquals(2, result.size());
        assertEquals(Collections.singletonList("华东 100"), rows(result.get(0), "DIM_region", "sales"));
        assertEquals(Collections.singletonList("华南 50"), rows(result.get(1), "DIM_region", "sales"));
        // An OR on the queried field keeps that field in each branch, so the rows tell the regions apart.
        result = dsl("QUERY 区域, 销售额 FILTER 区域 = '华东' OR 区域 = '华南'", "2024-01-25");
        assertEquals(Arrays.asList("华东 100", "华南 50"), result.stream().flatMap(r -> rows(r, "DIM_region", "sales").stream()).collect(Collectors.toList()));
        // so does a kept branch written with IN, where the dropped branch names the same field
        result = dsl("QUERY 区域, 销售额 FILTER 区域 = '华北' OR 区域 IN ('华东','华南')", "2024-01-25");
        // 华北 has no January row, so only the regions of the IN branch come back.
        assertEquals(Arrays.asList("华东 100", "华南 50"), result.stream().flatMap(r -> rows(r, "DIM_region", "sales").stream()).collect(Collectors.toList()));

        // An OR beside an AND: the default month applies to both branches, and an OR group already in parentheses still splits.
        result = dsl("QUERY 区域, 销售额 FILTER 产品 = 'A' OR 产品 = 'B' AND 区域 = '华南'", "2024-01-25");
        assertEquals(Arrays.asList("华东 100", "华南 50"), result.stream().flatMap(r -> rows(r, "DIM_region", "sales").stream()).collect(Collectors.toList()));
        result = dsl("QUERY 区域, 销售额 FILTER (产品 = 'A' OR 产品 = 'B') AND 区域 = '华东'", "2024-01-25");
        // The split branches each keep 区域 = '华东'; in January only product A sold there, so one row
        // remains.
        assertEquals(Arrays.asList("华东 100"), result.stream().flatMap(r -> rows(r, "DIM_region", "sales").stream()).collect(Collectors.toList()));
        // A negated OR group is not split into branches.
        result = dsl("QUERY 区域, 销售额 FILTER 日期 = '2024-01' AND NOT (产品 = 'A' OR 产品 = 'B')", "2024-01-25");
        // January sold only A and B, so the negated group matches nothing and the single result is
        // empty.
        assertEquals(1, result.size());
        assertTrue(result.get(0).getValues().isEmpty());

        // 2024 totals are 华东 210, 华南 120 and 华北 40, and the list is compared unsorted, so it
        // checks the descending ranking order.
        result = dsl("QUERY 区域, KC_Ranking(销售额) FILTER 日期 = '2024' AGGREGATE 年", "2024-03-15");
        assertEquals(Arrays.asList("华东", "华南", "华北"), result.get(0).getValues().stream()
                .map(r -> r.get("DIM_region")).collect(Collectors.toList()));

        // A comparison with no right side fails in the DSL parser with its own message.
        KDBizException e = assertThrows(KDBizException.class, () -> dsl("QUERY 销售额 FILTER 区域 = ", "2024-03-15"));
        assertTrue(e.getMessage().contains("过滤条件中此处应为字段或值"), e.getMessage());
    }
}
