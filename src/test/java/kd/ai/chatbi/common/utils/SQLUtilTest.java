/*
 * Exercises the conversion of SQL into ORMParamVO from end to end. One SELECT covers every clause,
 * a second has computed fields and the LIMIT OFFSET form, and a third group lists statements that
 * must be refused with KDBizException. The field and condition helpers flatten a result map into
 * one string, so a whole entry is compared at once.
 */
package kd.ai.chatbi.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.ai.chatbi.common.vo.ORMParamVO;
import kd.bos.exception.KDBizException;

class SQLUtilTest {

    @Test
    void turnsSelectIntoOrmParams() {
        // The query mixes a doubled quote, a backquoted name, a bare non-ASCII alias and a
        // newline, so quoting, aliases and whitespace are all read in one pass.
        ORMParamVO vo = SQLUtil.newSql2ORMParamVO("select distinct min(id) as fid, count(distinct fcode), `fname` 名称\n"
                + "from t_order where fdate <= ? and (fcode = 'A''1' or fcode in ('B', 'C')) and famount between 1 and 9 "
                + "group by fname having sum(famount) > 10 order by fid desc, fname limit 5, 20");
        assertEquals("t_order", vo.getEntity());
        assertTrue(vo.isDistinct());
        List<Map<String, String>> fields = vo.getFields();
        // min(id) as fid gives name id, alias fid and agg min. count(distinct fcode) has no alias,
        // so field_alias is null and distinct is true.
        assertEquals("id|fid|min|false", field(fields.get(0)));
        assertEquals("fcode|null|count|true", field(fields.get(1)));
        assertEquals("fname|名称|null|false", field(fields.get(2)));

        List<Map<String, String>> conditions = vo.getConditions();
        // There are three top-level conditions; the parenthesised or-group becomes one entry,
        // whose inner_field holds its own conditions as a JSON array.
        assertEquals(3, conditions.size());
        assertEquals("fdate <= ?", condition(conditions.get(0)));
        assertEquals("and", conditions.get(1).get("connect"));
        JSONArray group = JSONArray.parseArray(conditions.get(1).get("inner_field"));
        // The doubled quote in 'A''1' comes back as A'1. The values of IN and BETWEEN are joined
        // with commas, as in B,C and 1,9.
        assertEquals("fcode = A'1", condition(group.getJSONObject(0).toJavaObject(Map.class)));
        assertEquals("or", group.getJSONObject(1).getString("connect"));
        assertEquals("fcode IN B,C", condition(group.getJSONObject(1).toJavaObject(Map.class)));
        assertEquals("famount BETWEEN 1,9", condition(conditions.get(2)));

        assertEquals("fname", vo.getGroupBy().get(0).get("field_name"));
        // For having sum(famount) > 10, the aggregate is split off into agg and the bare column
        // stays in field_name.
        assertEquals("famount > 10", condition(vo.getHaving().get(0)));
        assertEquals("sum", vo.getHaving().get(0).get("agg"));
        assertEquals("fid desc", vo.getOrderBy().get(0).get("field_name") + " " + vo.getOrderBy().get(0).get("op"));
        assertEquals(null, vo.getOrderBy().get(1).get("op"));
        // limit 5, 20 gives offset 5 and top 20.
        assertEquals(5, vo.getOffset());
        assertEquals(20, vo.getTop());
    }

    @Test
    void readsComputedFieldsAndLimitOffset() {
        ORMParamVO vo = SQLUtil.newSql2ORMParamVOEn(
                "select sum(fa)/sum(fb) as rate, date_format(fdate,'%Y-%m') m from t limit 10 offset 30");
        Map<String, String> rate = vo.getFields().get(0);
        // An expression over several aggregates has count set to true. Its columns are joined in
        // field_name, the whole text goes into full_info, and each call is listed in func_field.
        assertEquals("true", rate.get("count"));
        assertEquals("fa,fb", rate.get("field_name"));
        assertEquals("sum(fa)/sum(fb)", rate.get("full_info"));
        assertEquals("[\"sum(fa)\",\"sum(fb)\"]", rate.get("func_field"));
        // The literal arguments of a plain function call are listed in param, with their quotes
        // removed.
        assertEquals("[\"%Y-%m\"]", vo.getFields().get(1).get("param"));
        assertEquals(30, vo.getOffset());
        assertEquals(10, vo.getTop());
    }

    @Test
    void rejectsSqlItCannotRead() {
        // Refused in turn: a star select, an unterminated string, a missing FROM, EXISTS and NOT
        // BETWEEN.
        assertThrows(KDBizException.class, () -> SQLUtil.newSql2ORMParamVO("select * from t"));
        assertThrows(KDBizException.class, () -> SQLUtil.newSql2ORMParamVO("select a from t where a = 'x"));
        assertThrows(KDBizException.class, () -> SQLUtil.newSql2ORMParamVO("select a, b"));
        assertThrows(KDBizException.class, () -> SQLUtil.newSql2ORMParamVO("select a from t where exists"));
        assertThrows(KDBizException.class, () -> SQLUtil.newSql2ORMParamVO("select a from t where a not between 1 and 2"));
    }

    private static String field(Map<String, String> f) {
        return f.get("field_name") + "|" + f.get("field_alias") + "|" + f.get("agg") + "|" + f.get("distinct");
    }

    private static String condition(Map<?, ?> c) {
        // field_value is left out when it is null, so a condition without a value prints only name
        // and op.
        return c.get("field_name") + " " + c.get("op") + (c.get("field_value") == null ? "" : " " + c.get("field_value"));
    }
}
