/*
 * Feeds DSL strings through DslHandler.beforeOperationDsl with a fixed base date and checks the
 * completed text. The date column is added to QUERY when missing, a date filter is added or
 * bounded, and an AGGREGATE granularity follows from the finest date part in the filter. The last
 * case stores a default query for another agent and sees it replace the built-in one.
 */
package kd.ai.chatbi.service.dslengine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.dslengine.utils.DateParseUtil;
import kd.bos.db.DB;

/** DslHandler's completion of the testCompleteDsl examples, with the built-in and a configured default. */
class DslHandlerTest {

    @AfterEach
    void resetBaseDate() {
        // The base date is static state; clearing it keeps the fixed date from reaching other
        // tests.
        DateParseUtil.setBaseDate(null);
    }

    @Test
    void completesDateFilterAggregateAndDateColumn() {
        DB.applySchema();
        // Pinning the base date makes the added lower bound reproducible.
        DateParseUtil.setBaseDate(LocalDate.of(2025, 9, 15));
        // Agent 730002 has no search config: the built-in KC_CurrentMonth() and 月 apply.
        assertEquals("QUERY 日期,机构, 业务线维度, 累计到本月考核收款 FILTER 机构 = '苏中分公司' AND 业务线维度 = '直销' "
                + "AND 日期 <= '2025-09' AND 日期 >= '2025-01-01' AGGREGATE 月", DslHandler.beforeOperationDsl(
                "QUERY 日期,机构, 业务线维度, 累计到本月考核收款 FILTER 机构 = '苏中分公司' AND 业务线维度 = '直销' AND 日期<= '2025-09'", "730002"));
        // Without a date filter, 日期 joins QUERY and the current month becomes the filter, grouped
        // by 月.
        assertEquals("QUERY 日期 ,  销售金额 FILTER 责任单位 = '广东' AND 机构名称 = '电商销售部' AND 日期 = KC_CurrentMonth() AGGREGATE 月",
                DslHandler.beforeOperationDsl("QUERY 销售金额 FILTER 责任单位='广东' AND 机构名称='电商销售部'", "730002"));
        // A day-level filter part sets AGGREGATE 日, and no range is added.
        assertEquals("QUERY 日期 ,  销售金额 FILTER 金额 > 100 OR 日期[年] = '2025' AND 日期[日] = '06' AGGREGATE 日",
                DslHandler.beforeOperationDsl("QUERY 销售金额 FILTER 金额>100 OR 日期[年] ='2025' AND 日期[日] = '06' ", "730002"));

        // An exclusive year bound gets the start of the year before it.
        assertEquals("QUERY 日期 ,  销售金额 FILTER 日期 < '2025' AND 日期 >= '2024-01-01' AGGREGATE 年",
                DslHandler.beforeOperationDsl("QUERY 销售金额 FILTER 日期 < '2025'", "730002"));
        // The same rule for a function bound: excluding KC_PastYear(1) starts the range at the
        // start of KC_PastYear(2).
        assertEquals("QUERY 日期 ,  销售金额 FILTER 日期 < KC_PastYear(1) AND 日期 >= KC_StartOfYear(KC_PastYear(2)) AGGREGATE 年",
                DslHandler.beforeOperationDsl("QUERY 销售金额 FILTER 日期 < KC_PastYear(1)", "730002"));

        // Deleting first lets the row be inserted again on reruns; its fdefaultquery lastYear
        // becomes KC_PastYear(1) with 年 for agent 730003.
        DB.execute(CBIConstant.DB_ROUTE, "DELETE FROM t_cbi_agent_bizdata WHERE fid = ?", new Object[]{730003L});
        DB.execute(CBIConstant.DB_ROUTE, "INSERT INTO t_cbi_agent_bizdata (fid, fagentbaseid, fdatamodelid, fdefaultquery) VALUES (?, ?, ?, ?)",
                new Object[]{730003L, 730003L, 730013L, "lastYear"});
        assertEquals("QUERY 日期 ,  销售金额 FILTER 日期 = KC_PastYear(1) AGGREGATE 年", DslHandler.beforeOperationDsl("QUERY 销售金额", "730003"));
    }
}
