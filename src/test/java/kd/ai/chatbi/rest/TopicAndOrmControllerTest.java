/*
 * Integration tests that call REST API paths through Launcher.invokeApi against rows seeded by
 * configureTopic. The seed holds one dataset over t_rest_sales, an announced topic and a draft
 * topic sharing a name prefix, field configs with synonyms and a default value, business words,
 * prompts, show configs, drill-down and index configs, and a config row. The tests cover topic
 * lookup, running SQL written in display names, SQL rewriting in validAndProcess, and chart links
 * for analysis. The helpers call, data, names and values unwrap CustomApiResult into fastjson
 * objects for assertions.
 */
package kd.ai.chatbi.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.utils.Base64Util;
import kd.bos.db.DB;
import kd.bos.launcher.Launcher;
import kd.bos.openapi.common.result.CustomApiResult;

/** getTopic, getallUserfulTopic, queryChartData, validAndProcess and the analysis offers on a bi chart over one ODS topic. */
class TopicAndOrmControllerTest {

    @BeforeAll
    static void configureTopic() {
        DB.applySchema();
        // Every insert is preceded by a delete of the same fixed ids, so reruns start from the
        // same rows. The sales rows sum to 华东 100+120=220 and 华南 50+80=130, the figures the tests
        // assert.
        DB.execute(CBIConstant.DB_ROUTE, "/*dialect*/"
                + "DROP TABLE IF EXISTS t_rest_sales; CREATE TABLE t_rest_sales (fmonth DATE, fregion VARCHAR, famount NUMERIC);"
                + "INSERT INTO t_rest_sales VALUES ('2024-01-01','华东',100),('2024-01-01','华南',50),('2024-02-01','华东',120),('2024-02-01','华南',80);"
                + "DELETE FROM t_gai_cbi_dataset WHERE fid = 9140001; DELETE FROM t_gai_cbi_dataset_meta WHERE fid = 9140001;"
                + "INSERT INTO t_gai_cbi_dataset (fid,fname,fsourcetype,fstatus,ftablename) VALUES (9140001,'销售数据集','2','1','t_rest_sales');"
                + "INSERT INTO t_gai_cbi_dataset_meta (fid,fentryid,ffieldcode,ffieldname,fdisplayname,ffieldtype,findextype,fdefaultmethod,fdefaultvalue) VALUES"
                + " (9140001,9140011,'fmonth','月份','月份','DATE','dimension',null,null),(9140001,9140012,'fregion','区域','区域','TEXT','dimension',null,'华东'),"
                + " (9140001,9140013,'famount','销售额','销售额','NUM','metric','sum',null);"
                + "DELETE FROM t_gai_cbi_single_scheme WHERE fid IN (9140100,9140200); DELETE FROM t_gai_cbi_fieldconfig WHERE fid = 9140100;"
                + "INSERT INTO t_gai_cbi_single_scheme (fid,fname,fdesc,fstatus,ftype,fdatasetid,fmodifydatefield,ficoninfo) VALUES"
                + " (9140100,'仓储周转主题甲','按月按区域的销售额','announced','1',9140001,'2024-03-01','i_blue'),(9140200,'仓储周转主题乙','草稿','save','1',9140001,'2024-03-02',null);"
                + "INSERT INTO t_gai_cbi_fieldconfig (fid,fentryid,ffieldid,foriginname,fname,findicator,fsynonyms,fdatasetid) VALUES"
                + " (9140100,9140111,9140011,'月份','月份','DIMENSION',null,9140001),(9140100,9140112,9140012,'区域','区域','DIMENSION','地区',9140001),"
                + " (9140100,9140113,9140013,'销售额','销售额','METRIC','收入',9140001);"
                + "DELETE FROM t_gai_cbi_business_word WHERE fid = 9140100; DELETE FROM t_gai_cbi_prompt_config WHERE fid = 9140100;"
                + "DELETE FROM t_gai_cbi_show_config WHERE fid = 9140100;"
                + "INSERT INTO t_gai_cbi_business_word (fid,fentryid,fname,fbusinesstermstatus,fseq) VALUES (9140100,9140121,'旺季','1',1),(9140100,9140122,'淡季','0',2);"
                + "INSERT INTO t_gai_cbi_prompt_config (fid,fentryid,fname,fsamplequestion,fpromptstatus,fseq) VALUES (9140100,9140131,'月度','每月销售额是多少','1',1);"
                + "INSERT INTO t_gai_cbi_show_config (fid,fentryid,fname,fshortname,fseq) VALUES (9140100,9140141,'华东区域本月销售额','华东本月',1);"
                + "DELETE FROM t_cbi_dataset_dmcf WHERE fid = 9140301; DELETE FROM t_cbi_dataset_dmdetails WHERE fid = 9140301;"
                + "INSERT INTO t_cbi_dataset_dmcf (fid,fdatasetid) VALUES (9140301,9140001); INSERT INTO t_cbi_dataset_dmdetails (fid,ffirstlevel,fmulcombo) VALUES (9140301,'fregion','fmonth');"
                + "DELETE FROM t_cbi_dataset_indexconfig WHERE fid = 9140311; DELETE FROM t_cbi_dataset_indexcfdata WHERE fid = 9140311;"
                + "INSERT INTO t_cbi_dataset_indexconfig (fid,fdatasetid) VALUES (9140311,9140001); INSERT INTO t_cbi_dataset_indexcfdata (fid,faskindex,fdisplayindex) VALUES (9140311,'famount','fregion');"
                // Results are kept as chat data (and analysis offered) only where attribution and drill-down are enabled.
                + "DELETE FROM t_cbi_config WHERE fid = 9140901;"
                + "INSERT INTO t_cbi_config (fid,fcode,fvalue,fenable) VALUES (9140901,'cbi_not_enabled_attribution_drilldown','false','1');");
    }

    @AfterAll
    static void dropConfig() {
        // Only the config row is removed here; the other seeded rows are deleted by the next setup
        // run.
        DB.execute(CBIConstant.DB_ROUTE, "DELETE FROM t_cbi_config WHERE fid = 9140901");
    }

    @Test
    void getTopicAnswersFieldsTermsPromptsAndShowConfigs() throws Exception {
        // The three flags ask for business words, prompts and show configs in the answer.
        JSONObject topic = data(call("cbi/cbi/getTopic", "{\"topicId\":\"9140100\",\"business\":true,\"prompt\":true,\"showConfig\":true}"));
        assertEquals("仓储周转主题甲", topic.getString("name"));
        assertEquals("t_rest_sales", topic.getJSONArray("dataSets").getJSONObject(0).getString("tableName"));
        // Only famount, the field configured as METRIC, reports metric true.
        assertEquals("fmonth 月份 false,fregion 区域 false,famount 销售额 true", topic.getJSONArray("fields").stream()
                .map(f -> ((JSONObject) f).getString("fieldCode") + " " + ((JSONObject) f).getString("showName") + " " + ((JSONObject) f).getBoolean("metric"))
                .collect(Collectors.joining(",")));
        // Only 旺季 is returned; 淡季 has business term status '0'.
        assertEquals("[\"旺季\"]", names(topic, "businesss", "name"));
        assertEquals("[\"每月销售额是多少\"]", names(topic, "prompts", "sampleQuestion"));
        assertEquals("[\"华东本月\"]", names(topic, "showConfigs", "shortName"));

        // The draft topic with status save answers with null data.
        assertNull(call("cbi/cbi/getTopic", "{\"topicId\":\"9140200\"}").getData());
        CustomApiResult<?> noTopic = call("cbi/cbi/getTopic", "{\"topicId\":\"\"}");
        assertFalse(noTopic.isStatus());
        assertEquals("主题不能为空", noTopic.getMessage());
    }

    @Test
    void usefulTopicsAreTheAnnouncedOnesMatchingTheKeyword() throws Exception {
        // The keyword matches both topic names, but only the announced topic is returned; its icon
        // info 'i_blue' gives themeColor blue.
        List<?> topics = (List<?>) call("cbi/cbi/getallUserfulTopic", "{\"url\":{\"keyName\":\"仓储周转\"}}").getData();
        assertEquals(1, topics.size());
        JSONObject topic = (JSONObject) JSON.toJSON(topics.get(0));
        assertEquals("9140100", topic.getString("id"));
        assertEquals("blue", topic.getString("themeColor"));
        assertEquals(3, topic.getJSONArray("fields").size());
        assertEquals("[\"华东区域本月销售额\"]", names(topic, "showConfigs", "name"));
    }

    @Test
    void queryChartDataRunsTheTopicSqlAndKeepsTheResult() throws Exception {
        // The SQL uses display names for table and columns. Rows come back keyed by column code
        // fregion and by the generated alias kd_column_000002 for the sum, while 总额 survives as
        // the field alias.
        JSONObject data = JSON.parseObject((String) call("gai/cbi/queryChartData", "{\"topicId\":\"9140100\",\"jsonStr\":true,"
                + "\"sql\":\"select 区域, sum(销售额) as 总额 from 销售数据集 where 月份 between '2024-01' and '2024-02' group by 区域 order by 区域\"}").getData());
        assertEquals("[华东 220, 华南 130]", data.getJSONArray("values").stream()
                .map(v -> ((JSONObject) v).getString("fregion") + " " + ((JSONObject) v).getString("kd_column_000002")).collect(Collectors.toList()).toString());
        assertEquals("总额", data.getJSONArray("fields").getJSONObject(1).getString("alias"));
        // The result is stored in t_cbi_chat_data under the id returned with the data.
        String kept = DB.query(CBIConstant.DB_ROUTE, "SELECT fsearchdata FROM t_cbi_chat_data WHERE fid = ?", new Object[]{data.getLong("id")},
                rs -> rs.next() ? rs.getString(1) : null);
        assertTrue(kept.contains("\"kd_column_000002\":220"), kept);

        // A missing topic id, and a topic with neither entity nor sql, are both answered with a
        // message instead of data.
        assertEquals("主题id不能为空", call("gai/cbi/queryChartData", "{\"sql\":\"select 区域 from 销售数据集\"}").getMessage());
        assertEquals("entity、sql不能同时为空", call("gai/cbi/queryChartData", "{\"topicId\":\"9140100\"}").getMessage());
    }

    @Test
    void validAndProcessOrdersFieldsCarriesConfiguredFieldsAndAddsDefaults() throws Exception {
        JSONObject result = data(call("gai/cbi/validAndProcess", "{\"topicId\":\"9140100\",\"sql\":\"select 销售额, 月份 from 销售数据集 order by 月份\"}"));
        assertTrue(result.getBooleanValue("change"));
        // newSql is Base64 encoded. The expected text has 月份 before 销售额, the configured field 区域
        // appended and the default value condition 区域 = '华东' added.
        assertEquals("SELECT 月份,销售额,区域 FROM 销售数据集 WHERE 区域 = '华东' order by 月份", Base64Util.getBase64DecodeSql(result.getString("newSql")));
        // An aggregate keeps the selected fields as they are; the default condition is still added.
        result = data(call("gai/cbi/validAndProcess", "{\"topicId\":\"9140100\",\"sql\":\"select 区域, sum(销售额) from 销售数据集 group by 区域\",\"resetField\":false}"));
        // With resetField false the select list is untouched, and the WHERE is placed before GROUP
        // BY.
        assertEquals("select 区域, sum(销售额) from 销售数据集 WHERE 区域 = '华东' group by 区域", Base64Util.getBase64DecodeSql(result.getString("newSql")));
        // An empty SQL leads to change false.
        assertFalse(data(call("gai/cbi/validAndProcess", "{\"topicId\":\"9140100\",\"sql\":\"\"}")).getBooleanValue("change"));
    }

    @Test
    void biChartOffersDrillDownAndAttributionForItsRows() throws Exception {
        String searchData = (String) call("gai/cbi/queryChartData", "{\"topicId\":\"9140100\",\"jsonStr\":true,\"dimensionRecall\":\"[\\\"\\\"]\","
                + "\"sql\":\"select 月份, 区域, 销售额 from 销售数据集 where 月份 = '2024-01'\"}").getData();
        String text = (String) call("gai/cbi/dataToChart", "{\"dataType\":\"bi\",\"title\":\"一月销售\",\"chartData\":[" + searchData + "]}").getData();
        // The answer is markup wrapping JSON, so the text between the first '>' and the last '<'
        // is parsed.
        JSONObject chart = JSON.parseObject(text.substring(text.indexOf('>') + 1, text.lastIndexOf('<'))).getJSONObject("data");
        assertEquals("[[\"2024-01-01\",\"华东\",100],[\"2024-01-01\",\"华南\",50]]", chart.getJSONArray("fieldValues").toJSONString());
        // Links and attribution indexes are set only on the measure column; both dimension columns
        // hold null.
        assertEquals("[[null,null,\"2\"],[null,null,\"3\"]]", chart.getJSONArray("dataLinks").toJSONString());
        assertEquals("[[null,null,1],[null,null,2]]", chart.getJSONObject("extra").getJSONArray("attributionIndexs").toJSONString());
        String links = DB.query(CBIConstant.DB_ROUTE, "SELECT fextenddata FROM t_cbi_chat_extend_data WHERE fid = ?",
                new Object[]{chart.getJSONObject("extra").getLong("drillDownId")}, rs -> rs.next() ? rs.getString(1) : null);
        // The drill-down prompt for the 华南 row of 2024-01-01 is stored in the extend data under
        // the returned drillDownId.
        assertTrue(links.contains("请对2024年01月01日华南的销售额做下钻分析"), links);
    }

    @Test
    void havingConditionsWithoutConnectAreJoinedWithAnd() throws Exception {
        // Two having conditions on 总额 without a connect field; both sums, 220 and 130, lie between
        // 100 and 300, so both rows remain, and they are sorted because there is no ORDER BY.
        CustomApiResult<?> r = call("gai/cbi/queryChartData", "{\"topicId\":\"9140100\",\"jsonStr\":true,\"entity\":\"销售数据集\","
                + "\"fields\":[{\"field_name\":\"区域\"},{\"field_name\":\"销售额\",\"agg\":\"sum\",\"field_alias\":\"总额\"}],"
                + "\"groupBy\":[{\"field_name\":\"区域\"}],\"having\":[{\"field_name\":\"总额\",\"op\":\">\",\"field_value\":\"100\"},"
                + "{\"field_name\":\"总额\",\"op\":\"<\",\"field_value\":\"300\"}]}");
        assertTrue(r.isStatus(), r.getMessage());
        assertEquals("[华东 220, 华南 130]", JSON.parseObject((String) r.getData()).getJSONArray("values").stream()
                .map(v -> ((JSONObject) v).getString("fregion") + " " + ((JSONObject) v).getString("kd_column_000002")).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void expressionsAndDateFormatsStayWithTheirOwnFields() throws Exception {
        CustomApiResult<?> r = call("gai/cbi/queryChartData", "{\"topicId\":\"9140100\",\"jsonStr\":true,"
                + "\"sql\":\"select 区域, sum(销售额) / count(月份) as 均额 from 销售数据集 group by 区域 order by 区域\"}");
        assertTrue(r.isStatus(), r.getMessage());
        // sum divided by count per region: 220/2 = 110 and 130/2 = 65, shown at the numeric
        // division's scale.
        assertEquals("[华东 110.0000000000000000, 华南 65.0000000000000000]", values(r, "fregion", "kd_column_000002").toString());
        InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> call("gai/cbi/queryChartData", "{\"topicId\":\"9140100\",\"jsonStr\":true,"
                + "\"entity\":\"销售数据集\",\"fields\":[{\"field_name\":\"销售额\",\"count\":\"true\",\"full_info\":\"sum(销售额) + (select count(*) from t_rest_sales)\"}]}"));
        // The reported expression has display names replaced by codes (销售额 becomes famount). The
        // error reaches the test wrapped in InvocationTargetException, hence getCause().
        assertEquals("SQL解析失败，表达式【sum(famount) + (select count(*) from t_rest_sales)】不合法", e.getCause().getMessage());
        // fship is fmonth plus 40 days: 2024-01-01 gives 2024-02-10 and 2024-02-01 gives
        // 2024-03-12. IF NOT EXISTS lets a rerun find the column already there.
        DB.execute(CBIConstant.DB_ROUTE, "/*dialect*/ALTER TABLE t_rest_sales ADD COLUMN IF NOT EXISTS fship DATE; UPDATE t_rest_sales SET fship = fmonth + 40;"
                + "INSERT INTO t_gai_cbi_dataset_meta (fid,fentryid,ffieldcode,ffieldname,fdisplayname,ffieldtype,findextype) VALUES (9140001,9140014,'fship','发货日','发货日','DATE','dimension');"
                + "INSERT INTO t_gai_cbi_fieldconfig (fid,fentryid,ffieldid,foriginname,fname,findicator,fdatasetid) VALUES (9140100,9140114,9140014,'发货日','发货日','DIMENSION',9140001)");
        try {
            r = call("gai/cbi/queryChartData", "{\"topicId\":\"9140100\",\"jsonStr\":true,\"entity\":\"销售数据集\",\"fields\":["
                    + "{\"field_name\":\"月份\",\"agg\":\"date_format\",\"param\":\"[\\\"%Y\\\"]\"},{\"field_name\":\"发货日\",\"agg\":\"date_format\",\"param\":\"[\\\"%Y-%m-%d\\\"]\"},"
                    + "{\"field_name\":\"销售额\",\"agg\":\"sum\"}],\"groupBy\":[{\"field_name\":\"月份\",\"agg\":\"date_format\"},{\"field_name\":\"发货日\",\"agg\":\"date_format\"}],"
                    + "\"orderBy\":[{\"field_name\":\"发货日\",\"agg\":\"date_format\",\"op\":\"asc\"}]}");
            assertTrue(r.isStatus(), r.getMessage());
            // Each field keeps its own format: 月份 with %Y gives 2024, 发货日 with %Y-%m-%d gives the
            // full day. The month sums 150 and 200 follow the ascending ship-date order.
            assertEquals("[2024 2024-02-10 150, 2024 2024-03-12 200]", values(r, "fmonth", "fship", "kd_column_000003").toString());
        } finally {
            // Removes the metadata rows for fship even when an assertion fails; the column itself
            // stays on the table.
            DB.execute(CBIConstant.DB_ROUTE, "DELETE FROM t_gai_cbi_fieldconfig WHERE fentryid = 9140114; DELETE FROM t_gai_cbi_dataset_meta WHERE fentryid = 9140014");
        }
    }

    private static List<String> values(CustomApiResult<?> result, String... keys) {
        // Joins the requested keys of each row with spaces, giving one string per row such as "华东
        // 220".
        return JSON.parseObject((String) result.getData()).getJSONArray("values").stream()
                .map(v -> Arrays.stream(keys).map(((JSONObject) v)::getString).collect(Collectors.joining(" "))).collect(Collectors.toList());
    }

    private static CustomApiResult<?> call(String path, String body) throws Exception {
        // The body text is parsed to a JSONObject and the API answer is cast to CustomApiResult.
        return (CustomApiResult<?>) Launcher.invokeApi(path, JSON.parseObject(body));
    }

    private static JSONObject data(CustomApiResult<?> result) {
        // Asserts success first, with the API message as the failure text, then converts the data
        // to a JSONObject.
        assertTrue(result.isStatus(), result.getMessage());
        return (JSONObject) JSON.toJSON(result.getData());
    }

    private static String names(JSONObject topic, String list, String key) {
        // Collects one key from each object of the named array and returns them as a JSON array
        // string, such as ["旺季"].
        return JSON.toJSONString(topic.getJSONArray(list).stream().map(o -> ((JSONObject) o).getString(key)).collect(Collectors.toList()));
    }
}
