/*
 * Parses DSL text of the form QUERY fields FILTER conditions AGGREGATE level into a
 * BusinessQueryModel. It checks the fields, filter fields, functions and level that result, then
 * checks that malformed text raises IllegalArgumentException.
 */
package kd.ai.chatbi.dslengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.ai.chatbi.dslengine.chatdsl.BusinessQueryModel;
import kd.ai.chatbi.dslengine.chatdsl.DslParseHelper;

class DslParseHelperTest {

    /** DSL as DslHandler.completeDsl leaves it (testCompleteDsl examples 1, 6 and 7). */
    @Test
    void readsCompletedDsl() {
        BusinessQueryModel model = DslParseHelper.parseToQueryModel("QUERY 日期 ,  日期,机构, 业务线维度, 累计到本月考核收款 FILTER "
                + "机构 = '苏中分公司' AND 业务线维度 = '直销' AND 日期 <= '2025-09' AND 日期 >= '2025-01-01' AGGREGATE 月", "t_logicalTable");
        // A repeated field is kept twice, and the spaces around commas are dropped.
        assertEquals(Arrays.asList("日期", "日期", "机构", "业务线维度", "累计到本月考核收款"), model.getFields());
        // Each filter field is listed once, in order of first appearance; 日期 appears in two
        // conditions but is listed once.
        assertEquals(Arrays.asList("机构", "业务线维度", "日期"), model.getFilterConditionFields());
        // The level word is mapped to an English name: 月 gives MONTH, 日 gives DAY and 季度 gives
        // QUARTER.
        assertEquals("MONTH", model.getQueryAggLevel());

        model = DslParseHelper.parseToQueryModel("QUERY 日期 ,  销售金额 FILTER ( 金额 > 100 OR 日期[年] = '2025' ) "
                + "AND 日期[日] = '06' AGGREGATE 日", null);
        // Fields inside parentheses and OR groups are collected too, and a bracketed date part
        // stays in the name.
        assertEquals(Arrays.asList("金额", "日期[年]", "日期[日]"), model.getFilterConditionFields());
        assertEquals("DAY", model.getQueryAggLevel());

        model = DslParseHelper.parseToQueryModel("QUERY 机构, KC_Ratio(机构 = '广州', 机构 = '整体', 月度订阅收款), "
                + "KC_TopN(销售金额, 3) FILTER 日期 = KC_StartOfYear(KC_PastMonth(1)) AGGREGATE 季度", null);
        // KC_ calls in the QUERY list go to functions, with their text as written, not to fields.
        assertEquals(Arrays.asList("机构"), model.getFields());
        assertEquals(Arrays.asList("KC_Ratio(机构 = '广州', 机构 = '整体', 月度订阅收款)", "KC_TopN(销售金额, 3)"), model.getFunctions());
        assertEquals("QUARTER", model.getQueryAggLevel());
    }

    @Test
    void rejectsMalformedDsl() {
        // Refused: a leading word other than QUERY, a condition with nothing on its right side,
        // and an unclosed parenthesis.
        assertThrows(IllegalArgumentException.class, () -> DslParseHelper.parseToQueryModel("SELECT 销售金额 FILTER 机构 = '广州'", null));
        assertThrows(IllegalArgumentException.class, () -> DslParseHelper.parseToQueryModel("QUERY 销售金额 FILTER 机构 = ", null));
        assertThrows(IllegalArgumentException.class, () -> DslParseHelper.parseToQueryModel("QUERY 销售金额 FILTER (机构 = '广州'", null));
    }
}
