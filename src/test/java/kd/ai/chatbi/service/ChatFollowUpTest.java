/*
 * Seeds a small sales table and a full chatbi metadata chain for one agent, then sends follow-up
 * questions about a stored chart collection through ChatServiceFactory.chat. Results are read back
 * from the message's extend map. The setup links agent 9160501 to data model 9160510. That model's
 * date config and data source 9160530 map the date dimension and the 销售额 indicator onto
 * t_chat_followup_sales.fdate and famount. Collect row 9160571 holds a chart fixed to '2024-01'.
 * Each test builds its message through followUp, then inspects lastDsl and lastSearchData, which
 * chat writes into that same extend map.
 */
package kd.ai.chatbi.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.Year;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;

/** A follow-up on a collected chart re-queries it over the new date range for the next question. */
class ChatFollowUpTest {

    @BeforeAll
    static void configureAgent() {
        // The schema must exist before the seeding script below touches its tables.
        DB.applySchema();
        RequestContext.create();
        // The setup runs as one dialect script, and every seeded id is deleted before it is
        // inserted, so reruns on the same database start from the same rows. The three sales rows
        // fall on the first day of the current year (100), three days later (20) and forty days
        // before the year begins (7). Only the first two are in this year's January, so the
        // expected sum is 100 + 20 = 120.
        DB.execute(CBIConstant.DB_ROUTE, "/*dialect*/"
                + "DROP TABLE IF EXISTS t_chat_followup_sales; CREATE TABLE t_chat_followup_sales (fdate DATE, famount NUMERIC);"
                + "INSERT INTO t_chat_followup_sales VALUES (date_trunc('year', CURRENT_DATE)::date, 100), (date_trunc('year', CURRENT_DATE)::date + 3, 20), (date_trunc('year', CURRENT_DATE)::date - 40, 7);"
                + "DELETE FROM t_cbi_agent_base WHERE fid = 9160501; DELETE FROM t_cbi_datamodel WHERE fid = 9160510;"
                + "INSERT INTO t_cbi_agent_base (fid,fdatamodel,fname,fnumber,fstatus) VALUES (9160501,9160510,'追问助手','followup_agent','announced');"
                + "INSERT INTO t_cbi_datamodel (fid,fname) VALUES (9160510,'追问模型');"
                + "DELETE FROM t_cbi_aggr_date_config WHERE fid = 9160520; DELETE FROM t_cbi_datasource_config WHERE fid = 9160520;"
                + "INSERT INTO t_cbi_aggr_date_config (fid,faggregationdatetype,faggdateformat,fdatamodelid) VALUES (9160520,'MONTH',' ',9160510);"
                + "INSERT INTO t_cbi_datasource_config (fentryid,fid,fdatasourceid,fdatefieldkey,fdateformat,fseq) VALUES (9160521,9160520,9160530,'fdate','yyyy-MM-dd',1);"
                + "DELETE FROM t_cbi_datasource WHERE fid = 9160530; DELETE FROM t_cbi_datasource_meta WHERE fid = 9160530;"
                + "INSERT INTO t_cbi_datasource (fid,fsourcetype,ftablename,fbizcode,fname) VALUES (9160530,'2','t_chat_followup_sales','t_chat_followup_sales','追问表');"
                + "INSERT INTO t_cbi_datasource_meta (fentryid,fid,fcode,ffieldcode,ffieldname,ffieldtype,findextype) VALUES"
                + " (9160531,9160530,'fdate','fdate','fdate','DATE','DIMENSION'),(9160533,9160530,'famount','famount','famount','NUM','METRIC');"
                + "DELETE FROM t_cbi_datamodel_semcnf WHERE fid = 9160550; DELETE FROM t_cbi_datamodel_cnfd WHERE fid = 9160550; DELETE FROM t_cbi_join_message_cnf WHERE fentryid = 9160551;"
                + "INSERT INTO t_cbi_datamodel_semcnf (fid,fdatamodelid) VALUES (9160550,9160510);"
                + "INSERT INTO t_cbi_datamodel_cnfd (fentryid,fid,findicator_name,findicatorkey,findextype,fmeasuretype) VALUES (9160551,9160550,'销售额','sales','NUM','basic');"
                + "INSERT INTO t_cbi_join_message_cnf (fdetailid,fentryid,fdatasourceid,fmetricfieldcode,fpriority) VALUES (9160561,9160551,9160530,'famount',1);"
                + "DELETE FROM t_cbi_user_chart_collect WHERE fbizid = 9160501;"
                + "INSERT INTO t_cbi_user_chart_collect (fid,fbizid,fuserid,fdatetype,fsql,fdsl) VALUES (9160571,9160501,'1','LastMonth',"
                + " 'SELECT fcbi_columndate, sales FROM t_logicalTable WHERE fcbi_columndate = ''2024-01''','QUERY 日期, 销售额 FILTER 日期 = ''2024-01'' AGGREGATE 月');");
    }

    @Test
    void followUpCarriesTheCollectedChartRequeriedOverTheNewRange() {
        // Collect id 9160571 is the seeded chart whose stored date type is LastMonth, while the
        // message asks for CurrentYear.
        AiChatMessageVO vo = followUp("9160571");
        ChatServiceFactory.chat(vo, new PrintWriter(new StringWriter()));
        // The chart's fixed '2024-01' filter is expected to give way to the follow-up's range,
        // rendered as KC_CurrentYear(), while the query and aggregation stay as collected.
        assertEquals("QUERY 日期, 销售额 FILTER 日期 = KC_CurrentYear() AGGREGATE 月", vo.getExtend().get("lastDsl"));
        // lastSearchData is a JSON string whose values array holds the re-queried rows. Here that
        // is one bucket for this year's January summing to 120; the row forty days earlier belongs
        // to the previous year.
        assertEquals("[{\"fcbi_columndate\":\"" + Year.now() + "-01\",\"sales\":120}]",
                JSONObject.parseObject((String) vo.getExtend().get("lastSearchData")).getJSONArray("values").toJSONString());

        // An unknown collect id leaves the question without follow-up data.
        AiChatMessageVO unknown = followUp("9160599");
        // No collect row has id 9160599, so the turn has nothing to re-query.
        ChatServiceFactory.chat(unknown, new PrintWriter(new StringWriter()));
        assertNull(unknown.getExtend().get("lastDsl"));
    }

    @Test
    void followUpOnACustomRangeUsesTheStoredDates() {
        // Deleting first lets the insert repeat on reruns; this row stores its range in fcondition
        // rather than as a relative date type.
        DB.execute(CBIConstant.DB_ROUTE, "DELETE FROM t_cbi_user_chart_collect WHERE fid = 9160572");
        // The condition is bound as a parameter: a JSON object whose startDate and endDate span
        // January 1 to 31 of the current year.
        DB.execute(CBIConstant.DB_ROUTE, "INSERT INTO t_cbi_user_chart_collect (fid,fbizid,fuserid,fdatetype,fcondition,fsql,fdsl) VALUES (9160572,9160501,'1','Other',?,"
                + " 'SELECT fcbi_columndate, sales FROM t_logicalTable WHERE fcbi_columndate = ''2024-01''','QUERY 日期, 销售额 FILTER 日期 = ''2024-01'' AGGREGATE 月')",
                new Object[]{"{\"startDate\":\"" + Year.now() + "-01-01\",\"endDate\":\"" + Year.now() + "-01-31\"}"});
        AiChatMessageVO vo = followUp("9160572");
        // Replaces the CurrentYear set by followUp so that the stored custom dates, not a relative
        // range, decide the filter.
        vo.getExtend().put("collectDateType", "Other");
        ChatServiceFactory.chat(vo, new PrintWriter(new StringWriter()));
        // Both seeded January rows lie within the stored dates, so the expected bucket is again
        // 120.
        assertEquals("[{\"fcbi_columndate\":\"" + Year.now() + "-01\",\"sales\":120}]",
                JSONObject.parseObject((String) vo.getExtend().get("lastSearchData")).getJSONArray("values").toJSONString());
    }

    /**
     * Builds a follow-up turn on agent 9160501 for the given collect id; callers may still change
     * extend before chat reads it.
     */
    private static AiChatMessageVO followUp(String collectId) {
        AiChatMessageVO vo = new AiChatMessageVO();
        vo.setRequestId(UUID.randomUUID().toString());
        vo.setSessionId(UUID.randomUUID().toString());
        vo.setTopicId("9160501");
        vo.setType("agent");
        // The question travels as Base64 of its UTF-8 bytes.
        vo.setContent(Base64.getEncoder().encodeToString("and by month?".getBytes(StandardCharsets.UTF_8)));
        Map<String, Object> extend = new HashMap<>();
        extend.put("messageInputType", "text");
        extend.put("isFollowUp", true);
        extend.put("collectId", collectId);
        // CurrentYear is the default range for the re-query; a test can override it.
        extend.put("collectDateType", "CurrentYear");
        vo.setExtend(extend);
        return vo;
    }
}
