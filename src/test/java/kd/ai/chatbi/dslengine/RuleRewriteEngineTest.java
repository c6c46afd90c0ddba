/*
 * Tests RuleRewriteEngine end to end from DSL text. Each case parses a DSL with DslParseHelper,
 * attaches a fixed field map and runs the engine without rules, post-rewrite or message sink. It
 * then checks the code-form SQL, the run level and the after-process steps. Tests pin
 * DateParseUtil's base date so KC_ date functions give fixed values, and the date is reset after
 * each test.
 */
package kd.ai.chatbi.dslengine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.ai.chatbi.dslengine.chatdsl.BusinessQueryModel;
import kd.ai.chatbi.dslengine.chatdsl.DslParseHelper;
import kd.ai.chatbi.dslengine.chatdsl.afterprocess.CumulativeIndicatorsProcessConfig;
import kd.ai.chatbi.dslengine.chatdsl.afterprocess.RankOfEntityProcessConfig;
import kd.ai.chatbi.dslengine.dslrule.RuleRewriteEngine;
import kd.ai.chatbi.dslengine.dslrule.datamodel.ProcessResult;
import kd.ai.chatbi.dslengine.utils.DateParseUtil;
import kd.ai.chatbi.sqlengine.sql.parser.SqlParser;

class RuleRewriteEngineTest {

    @AfterEach
    void resetBaseDate() {
        // Clears the pinned base date so it cannot leak into other tests that read DateParseUtil.
        DateParseUtil.setBaseDate(null);
    }

    /** The map DslEngineService builds from the logical table. */
    private static ProcessResult convert(String dsl) {
        // 累计收款 has aggregation LASTDATE and so triggers the cumulative rewrite at coarse levels,
        // and 销售金额_mom supplies the code KC_MoM resolves to.
        Map<String, String> fieldEnMap = new HashMap<>();
        fieldEnMap.put("logical_table_name", "t_logicalTable");
        column(fieldEnMap, "日期", "fcbi_columndate", "DIMENSION", null);
        column(fieldEnMap, "机构", "DIM_org", "DIMENSION", null);
        column(fieldEnMap, "销售金额", "sales", "MEASURE", "SUM");
        column(fieldEnMap, "销售金额_mom", "sales_mom", "MEASURE", null);
        column(fieldEnMap, "累计收款", "acc_receipt", "MEASURE", "LASTDATE");
        BusinessQueryModel model = DslParseHelper.parseToQueryModel(dsl, null);
        model.setFieldEnMap(fieldEnMap);
        return new RuleRewriteEngine(dsl, model, Collections.emptyList(), null, null).process();
    }

    /**
     * Each column adds three entries: alias to code, the columnType_ entry and the
     * aggregationType_ entry; a null aggregation is stored as a null value.
     */
    private static void column(Map<String, String> map, String alias, String name, String kind, String aggregation) {
        map.put(alias, name);
        map.put("columnType_" + alias, kind);
        map.put("aggregationType_" + alias, aggregation);
    }

    @Test
    void writesLogicalSqlWithResolvedDatesAndRanking() {
        // With base date 2025-09-15, KC_PastMonth(1) renders as 2025-08 and KC_StartOfYear of it
        // as 2025-01-01, as the expected SQL shows.
        DateParseUtil.setBaseDate(LocalDate.of(2025, 9, 15));
        ProcessResult result = convert("QUERY 日期 , 机构, KC_TopN(销售金额, 3) FILTER 机构 IN ('苏中分公司', '广州') "
                + "AND 日期 <= KC_PastMonth(1) AND 日期 >= KC_StartOfYear(KC_PastMonth(1)) AND 日期[季] = 'Q1' AGGREGATE 月");
        assertEquals("success", result.getStatus());
        // 日期[季] = 'Q1' becomes QUARTER(...) because 'Q1' has no year, and KC_TopN(销售金额, 3) gives
        // ORDER BY sales DESC LIMIT 3.
        assertEquals("SELECT fcbi_columndate, DIM_org, sales FROM t_logicalTable WHERE DIM_org IN ('苏中分公司', '广州') "
                + "AND fcbi_columndate <= '2025-08' AND fcbi_columndate >= '2025-01-01' AND QUARTER(fcbi_columndate) = 'Q1' "
                + "ORDER BY sales DESC LIMIT 3", result.getMainTarget().getTargetSqlEn());
        assertEquals("SELECT 日期, 机构, 销售金额 FROM t_logicalTable WHERE 机构 IN ('苏中分公司', '广州') AND 日期 <= '2025-08' "
                + "AND 日期 >= '2025-01-01' AND QUARTER(日期) = 'Q1' ORDER BY 销售金额 DESC LIMIT 3", result.getMainTarget().getTargetSql());
        // AGGREGATE 月 is not a coarse level, so the run level stays MONTH.
        assertEquals("MONTH", result.getMainTarget().getQueryAggLevel());
        // Checks that the code-form SQL is accepted by the SQL parser; a parse failure fails the
        // test by exception.
        new SqlParser().createStatement(result.getMainTarget().getTargetSqlEn());

        // Year level but no LASTDATE measure selected, so no cumulative rewrite; KC_MoM selects
        // sales_mom and the OR group keeps its brackets.
        result = convert("QUERY 日期, KC_MoM(销售金额) FILTER ( 机构 = '广州' OR 日期[年] = KC_CurrentYear() ) AND 日期[月] = '09' AGGREGATE 年");
        assertEquals("SELECT fcbi_columndate, sales_mom FROM t_logicalTable WHERE (DIM_org = '广州' OR fcbi_columndate = '2025') "
                + "AND MONTH(fcbi_columndate) = '09'", result.getMainTarget().getTargetSqlEn());
    }

    @Test
    void addsAfterProcessSteps() {
        DateParseUtil.setBaseDate(LocalDate.of(2025, 9, 15));
        // Year level with a LASTDATE measure and the date selected runs at month level with a
        // cumulative step.
        ProcessResult result = convert("QUERY 日期, 机构, 累计收款 FILTER 日期 = KC_CurrentYear() AGGREGATE 年");
        assertEquals("SELECT fcbi_columndate, DIM_org, acc_receipt FROM t_logicalTable WHERE fcbi_columndate = '2025'",
                result.getMainTarget().getTargetSqlEn());
        assertEquals("MONTH", result.getMainTarget().getQueryAggLevel());
        CumulativeIndicatorsProcessConfig cumulative = (CumulativeIndicatorsProcessConfig) result.getDataSetAfterProcess().get(0);
        assertEquals("MONTH", cumulative.getTableAggregate());
        assertEquals("YEAR", cumulative.getQueryAggregate());
        // Only measure codes reach the step; DIM_org and the date column are left out.
        assertEquals(Collections.singletonList("acc_receipt"), cumulative.getQueryMetrics());
        // A top N of a cumulative measure keeps every month for the step: its order is the step's, with no LIMIT.
        result = convert("QUERY 日期, 机构, KC_TopN(累计收款, 3) FILTER 日期 = KC_CurrentYear() AGGREGATE 年");
        // The ORDER BY stays for the cumulative step while LIMIT 3 is dropped.
        assertEquals("SELECT fcbi_columndate, DIM_org, acc_receipt FROM t_logicalTable WHERE fcbi_columndate = '2025' ORDER BY acc_receipt DESC",
                result.getMainTarget().getTargetSqlEn());
        assertEquals(Collections.singletonList("acc_receipt DESC"),
                ((CumulativeIndicatorsProcessConfig) result.getDataSetAfterProcess().get(0)).getQueryMetricsOrder());

        // The entity column and the measure are selected, and KC_CurrentMonth renders as 2025-09.
        result = convert("QUERY KC_RankOfEntity(机构 = '广州', 销售金额, 3) FILTER 日期 = KC_CurrentMonth() AGGREGATE 月");
        assertEquals("SELECT DIM_org, sales FROM t_logicalTable WHERE fcbi_columndate = '2025-09'", result.getMainTarget().getTargetSqlEn());
        RankOfEntityProcessConfig rank = (RankOfEntityProcessConfig) result.getDataSetAfterProcess().get(0);
        assertEquals(Arrays.asList("DIM_org", "广州", "sales DESC", 3),
                Arrays.asList(rank.getTargetOfColumn(), rank.getTargetOfValue(), rank.getRankOfMeasure(), rank.getRangeSize()));
    }

    @Test
    void reportsUnknownFieldsAndFunctionsAsErrors() {
        // The unknown field fails in compile's field loop before the filter is rendered, so no
        // base date is needed here.
        ProcessResult result = convert("QUERY 日期, 利润 FILTER 日期 = KC_CurrentMonth() AGGREGATE 月");
        assertEquals("error", result.getStatus());
        assertEquals("字段【利润】不在数据模型中", result.getErrorMsg());
        // KC_Unknown has the KC_ prefix but no branch, so it gives the error status.
        assertEquals("error", convert("QUERY KC_Unknown(销售金额) AGGREGATE 月").getStatus());
    }
}
