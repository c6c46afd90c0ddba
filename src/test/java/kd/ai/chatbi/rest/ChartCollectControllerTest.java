/*
 * Seeds an agent whose data model aggregates one small sales table by month, then drives the
 * favourite endpoints through the host. A favourite is created from a chat record, then listed,
 * updated and deleted. queryCollectData re-runs the query of a saved favourite, or of a chat
 * record, over a new date range. Chat data belonging to user 2 counts as not found for the running
 * user.
 */
package kd.ai.chatbi.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.bos.db.DB;
import kd.bos.launcher.Launcher;
import kd.bos.openapi.common.result.CustomApiResult;

/** Chart favourites and queryCollectData for an agent over an ODS table; the user is 1 (the start's default). */
class ChartCollectControllerTest {

    @BeforeAll
    static void configureAgent() {
        DB.applySchema();
        // Every insert is preceded by a delete of the same ids, so setup can run again over an
        // earlier run's data. The four sales rows are January 100 and 50, February 80 and March
        // 70. The chain runs from agent 9140501 to model 9140510, with month aggregation on fdate,
        // source 9140530 over the sales table, a region dimension on fregion, and indicator 销售额
        // (key sales) read from famount. Doubled single quotes in the SQL literals become plain
        // quotes in the stored JSON.
        DB.execute(CBIConstant.DB_ROUTE, "/*dialect*/"
                + "DROP TABLE IF EXISTS t_rest_agent_sales; CREATE TABLE t_rest_agent_sales (fdate DATE, fregion VARCHAR, famount NUMERIC);"
                + "INSERT INTO t_rest_agent_sales VALUES ('2024-01-05','华东',100),('2024-01-20','华南',50),('2024-02-03','华东',80),('2024-03-09','华南',70);"
                + "DELETE FROM t_cbi_agent_base WHERE fid = 9140501; DELETE FROM t_cbi_datamodel WHERE fid = 9140510;"
                + "INSERT INTO t_cbi_agent_base (fid,fdatamodel,fname,fnumber,fstatus) VALUES (9140501,9140510,'收藏助手','rest_agent','announced');"
                + "INSERT INTO t_cbi_datamodel (fid,fname) VALUES (9140510,'收藏模型');"
                + "DELETE FROM t_cbi_aggr_date_config WHERE fid = 9140520; DELETE FROM t_cbi_datasource_config WHERE fid = 9140520;"
                + "INSERT INTO t_cbi_aggr_date_config (fid,faggregationdatetype,faggdateformat,fdatamodelid) VALUES (9140520,'MONTH',' ',9140510);"
                + "INSERT INTO t_cbi_datasource_config (fentryid,fid,fdatasourceid,fdatefieldkey,fdateformat,fseq) VALUES (9140521,9140520,9140530,'fdate','yyyy-MM-dd',1);"
                + "DELETE FROM t_cbi_datasource WHERE fid = 9140530; DELETE FROM t_cbi_datasource_meta WHERE fid = 9140530;"
                + "INSERT INTO t_cbi_datasource (fid,fsourcetype,ftablename,fbizcode,fname) VALUES (9140530,'2','t_rest_agent_sales','t_rest_agent_sales','收藏表');"
                + "INSERT INTO t_cbi_datasource_meta (fentryid,fid,fcode,ffieldcode,ffieldname,ffieldtype,findextype) VALUES (9140531,9140530,'fdate','fdate','fdate','DATE','DIMENSION'),"
                + " (9140532,9140530,'fregion','fregion','fregion','TEXT','DIMENSION'),(9140533,9140530,'famount','famount','famount','NUM','METRIC');"
                + "DELETE FROM t_cbi_dimension_config WHERE fid = 9140540; DELETE FROM t_cbi_flat_dimensions WHERE fid = 9140540; DELETE FROM t_cbi_dimension_bill WHERE fid = 9140540;"
                + "INSERT INTO t_cbi_dimension_config (fid,fdatamodelid) VALUES (9140540,9140510);"
                + "INSERT INTO t_cbi_flat_dimensions (fentryid,fid,fdimensionkey,fdimensiontype,fflatdimensionname) VALUES (9140541,9140540,'region','TEXT','区域');"
                + "INSERT INTO t_cbi_dimension_bill (fentryid,fid,fdimensionname,fjoindataset,fdimensionkey) VALUES (9140543,9140540,'区域',9140530,'fregion');"
                + "DELETE FROM t_cbi_datamodel_semcnf WHERE fid = 9140550; DELETE FROM t_cbi_datamodel_cnfd WHERE fid = 9140550; DELETE FROM t_cbi_join_message_cnf WHERE fentryid = 9140551;"
                + "INSERT INTO t_cbi_datamodel_semcnf (fid,fdatamodelid) VALUES (9140550,9140510);"
                + "INSERT INTO t_cbi_datamodel_cnfd (fentryid,fid,findicator_name,findicatorkey,findextype,fmeasuretype) VALUES (9140551,9140550,'销售额','sales','NUM','basic');"
                + "INSERT INTO t_cbi_join_message_cnf (fdetailid,fentryid,fdatasourceid,fmetricfieldcode,fpriority) VALUES (9140561,9140551,9140530,'famount',1);"
                + "DELETE FROM t_cbi_chat_data WHERE fid IN (9140571,9140572); DELETE FROM t_cbi_user_chart_collect WHERE fbizid = 9140501;"
                + "INSERT INTO t_cbi_chat_data (fid,fparams,ftype,fuserid) VALUES"
                + " (9140571,'{\"dsl\":\"QUERY 日期, 销售额 FILTER 日期 = ''2024-01'' AGGREGATE 月\",\"logicalSql\":\"SELECT fcbi_columndate, sales FROM t_logicalTable WHERE fcbi_columndate = ''2024-01''\"}','agent','1'),"
                + " (9140572,'{\"dsl\":\"QUERY 销售额\",\"logicalSql\":\"SELECT sales FROM t_logicalTable\"}','agent','2');");
    }

    @Test
    void favouritesAreAddedListedUpdatedAndDeletedForTheUser() throws Exception {
        // Clears favourites first because the other test also adds one for this agent, and the
        // list size checked below would otherwise depend on test order.
        DB.execute(CBIConstant.DB_ROUTE, "DELETE FROM t_cbi_user_chart_collect WHERE fbizid = 9140501");
        Long first = (Long) ok("chartCollect", "{\"dataId\":\"9140571\",\"bizId\":\"9140501\",\"chartType\":\"line\",\"title\":\"一月销售额\",\"dateType\":\"CurrentMonth\"}");
        Long second = (Long) ok("chartCollect", "{\"dataId\":\"9140571\",\"bizId\":\"9140501\",\"chartType\":\"bar\",\"title\":\"区间\","
                + "\"dateType\":\"Other\",\"startDate\":\"2024-01-01\",\"endDate\":\"2024-02-29\"}");
        // The update changes chart type, title and date type. aggDateType in the list then reads
        // MONTH, matching the aggregation seeded for the agent's data model.
        assertEquals(true, ok("updateChartCollect", "{\"id\":\"" + first + "\",\"chartType\":\"table\",\"title\":\"改名\",\"dateType\":\"LastMonth\"}"));
        JSONArray list = (JSONArray) JSON.toJSON(ok("getChartCollect", "{\"bizId\":\"9140501\"}"));
        assertEquals(2, list.size());
        // The list's ids are read as text, so the Long returned by the create is compared through
        // String.valueOf.
        JSONObject updated = list.stream().map(o -> (JSONObject) o).filter(o -> o.getString("id").equals(String.valueOf(first))).findFirst().get();
        assertEquals("改名 table LastMonth MONTH", updated.getString("title") + " " + updated.getString("chartType") + " "
                + updated.getString("dateType") + " " + updated.getString("aggDateType"));
        // Delete takes a list of ids, and afterwards only the first favourite remains.
        assertEquals(true, ok("deleteChartCollect", "{\"ids\":[" + second + "]}"));
        assertEquals(1, ((JSONArray) JSON.toJSON(ok("getChartCollect", "{\"bizId\":\"9140501\"}"))).size());

        // Another user's chat data, an unknown agent and a missing title are refused.
        assertEquals("数据不存在", refusal("chartCollect", "{\"dataId\":\"9140572\",\"bizId\":\"9140501\",\"chartType\":\"bar\",\"title\":\"t\",\"dateType\":\"CurrentMonth\"}"));
        assertEquals("智能体不存在", refusal("chartCollect", "{\"dataId\":\"9140571\",\"bizId\":\"9140599\",\"chartType\":\"bar\",\"title\":\"t\",\"dateType\":\"CurrentMonth\"}"));
        assertEquals("图表标题不能为空", refusal("chartCollect", "{\"dataId\":\"9140571\",\"bizId\":\"9140501\",\"chartType\":\"bar\",\"title\":\"\",\"dateType\":\"CurrentMonth\"}"));
    }

    @Test
    void collectDataIsQueriedAgainOverTheNewDateRange() throws Exception {
        // The favourite is saved with CurrentMonth, yet the query below uses its own range.
        // January to March sums both regions per month: 100 + 50 = 150, then 80 and 70.
        Long id = (Long) ok("chartCollect", "{\"dataId\":\"9140571\",\"bizId\":\"9140501\",\"chartType\":\"line\",\"title\":\"一月\",\"dateType\":\"CurrentMonth\"}");
        JSONObject chart = (JSONObject) ok("queryCollectData", "{\"id\":\"" + id + "\",\"bizId\":\"9140501\",\"dateType\":\"Other\",\"startDate\":\"2024-01-01\",\"endDate\":\"2024-03-31\"}");
        assertEquals("bi", chart.getString("chart"));
        assertEquals("[[\"2024-01\",150],[\"2024-02\",80],[\"2024-03\",70]]", chart.getJSONObject("data").getJSONArray("fieldValues").toJSONString());
        // Querying by dataId instead of a favourite id also works. The chat's own January filter
        // gives way to the new range, leaving only February's 80.
        chart = (JSONObject) ok("queryCollectData", "{\"dataId\":\"9140571\",\"bizId\":\"9140501\",\"dateType\":\"Other\",\"startDate\":\"2024-02-01\",\"endDate\":\"2024-02-29\"}");
        assertEquals("[[\"2024-02\",80]]", chart.getJSONObject("data").getJSONArray("fieldValues").toJSONString());
        assertEquals("收藏id、或数据id不能为空", refusal("queryCollectData", "{\"bizId\":\"9140501\",\"dateType\":\"Other\"}"));
    }

    private static CustomApiResult<?> call(String path, String body) throws Exception {
        // These endpoints sit under cbi/cbi/, unlike the card endpoints under gai/cbi/.
        return (CustomApiResult<?>) Launcher.invokeApi("cbi/cbi/" + path, JSON.parseObject(body));
    }

    /** The message of a refused call: a failed result, or the exception the start answers as such. */
    private static String refusal(String path, String body) throws Exception {
        try {
            return call(path, body).getMessage();
        } catch (InvocationTargetException e) {
            return e.getCause().getMessage();
        }
    }

    private static Object ok(String path, String body) throws Exception {
        // Fails the test with the result's message when status is false, and otherwise hands back
        // the data.
        CustomApiResult<?> result = call(path, body);
        assertTrue(result.isStatus(), result.getMessage());
        return result.getData();
    }
}
