/*
 * Seeds an agent over a small ODS table with a calculated measure 毛利 and its metric tree, turns on
 * agent attribution and drill-down, and checks the offers and analyses built on an agent's answer.
 * ask runs a DSL through the agent service, and card renders the result as a BI chart and pulls
 * out its data JSON, whose extra holds the offer indexes and ids. attribution asks
 * AAttributionAnalysisService for the extend of one cell, and analyse runs the analysis and
 * collects the streamed message text, which chartAfter searches. The drill-down test goes through
 * normal chat and reads back the context written into its extend map. The setup must run first,
 * because it also sets the current user.
 */
package kd.ai.chatbi.service.datanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.common.enums.ChartDataTypeEnum;
import kd.ai.chatbi.common.enums.ChatServiceEnum;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.common.vo.GenerateParamVO;
import kd.ai.chatbi.common.vo.QueryDataVo;
import kd.ai.chatbi.handler.chart.DataToChartFactory;
import kd.ai.chatbi.service.ChatServiceFactory;
import kd.ai.chatbi.service.agent.AgentService;
import kd.ai.chatbi.service.datanalysis.impl.agent.AAttributionAnalysisService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.id.ID;

/** Agent analysis (aattribution, adrillDown) and the offers of an agent result over an agent made here. */
class AgentAnalysisTest {

    /**
     * Used both as the agent id and as the chat topic id, and it must equal the fid 750001 seeded
     * below.
     */
    private static final String AGENT = "750001";
    private static final String TABLE = "t_aana_sales";

    @BeforeAll
    static void agentOverMonths() {
        DB.applySchema();
        // A current user id is set on the request context before any service runs.
        RequestContext.create().setCurrUserId(ID.genLongId());
        DB.execute(CBIConstant.DB_ROUTE, "DROP TABLE IF EXISTS " + TABLE);
        DB.execute(CBIConstant.DB_ROUTE, "CREATE TABLE " + TABLE + " (fdate DATE, fregion VARCHAR, fproduct VARCHAR, famount NUMERIC, fcost NUMERIC)");
        // Every region x product cell sells 100 at cost 60 a month; in 2024-06 华东's cells sell 160 at cost 70 and 华南's
        // 110 at cost 62: 销售额 400 -> 540, 成本额 240 -> 264, 毛利 160 -> 276.
        for (String month : new String[]{"2023-06", "2024-04", "2024-05", "2024-06"}) {
            for (String region : new String[]{"华东", "华南"}) {
                for (String product : new String[]{"A", "B"}) {
                    boolean last = "2024-06".equals(month);
                    boolean east = "华东".equals(region);
                    // 2023-06 is the month a year before 2024-06, the month the attribution
                    // compares against.
                    DB.execute(CBIConstant.DB_ROUTE, "INSERT INTO " + TABLE + " VALUES (CAST(? AS DATE), ?, ?, ?, ?)",
                            new Object[]{month + "-10", region, product, last ? (east ? 160 : 110) : 100, last ? (east ? 70 : 62) : 60});
                }
            }
        }
        row("t_cbi_agent_base", "fid,fdatamodel,fname,fstatus", 750001L, 750010L, "经营助手", "announced");
        // Links the agent to an enabled FLOW assistant connection adapted to "agent" through the
        // assistant-agent row keyed 750080.
        row("t_gai_cbi_assistant_conn", "fentryid,fid,ftype,fadapt,fenable,fworkflowid", 750080L, 750080L, ChatServiceEnum.FLOW.getType(), "agent", "1", "10001");
        row("t_gai_cbi_assistant_agent", "fpkid,fentryid,fbasedataid", 750080L, 750080L, 750001L);
        row("t_cbi_datamodel", "fid,fname", 750010L, "经营模型");
        row("t_cbi_aggr_date_config", "fid,faggregationdatetype,faggdateformat,fdatamodelid", 750020L, "MONTH", " ", 750010L);
        row("t_cbi_datasource_config", "fentryid,fid,fdatasourceid,fdatefieldkey,fdateformat,fseq", 750021L, 750020L, 750030L, "fdate", "yyyy-MM-dd", 1);
        row("t_cbi_datasource", "fid,fsourcetype,ftablename,fbizcode,fname", 750030L, "2", TABLE, TABLE, "经营表");
        String[][] meta = {{"fdate", "DATE", "DIMENSION", "日期"}, {"fregion", "TEXT", "DIMENSION", "区域"}, {"fproduct", "TEXT", "DIMENSION", "产品"},
                {"famount", "NUM", "METRIC", "销售额"}, {"fcost", "NUM", "METRIC", "成本额"}};
        for (int i = 0; i < meta.length; i++) {
            row("t_cbi_datasource_meta", "fentryid,fid,fcode,ffieldcode,ffieldname,ffieldtype,findextype,fdisplayname",
                    750031L + i, 750030L, meta[i][0], meta[i][0], meta[i][0], meta[i][1], meta[i][2], meta[i][3]);
        }
        // Region and product are the analysis dimensions; the drill-down context later lists them
        // after the date.
        row("t_cbi_dimension_config", "fid,fdatamodelid,fanalysisdimension", 750040L, 750010L, "区域,产品");
        row("t_cbi_flat_dimensions", "fentryid,fid,fdimensionkey,fdimensiontype,fflatdimensionname", 750041L, 750040L, "region", "TEXT", "区域");
        row("t_cbi_flat_dimensions", "fentryid,fid,fdimensionkey,fdimensiontype,fflatdimensionname", 750042L, 750040L, "product", "TEXT", "产品");
        row("t_cbi_dimension_bill", "fentryid,fid,fdimensionname,fjoindataset,fdimensionkey", 750043L, 750040L, "区域", 750030L, "fregion");
        row("t_cbi_dimension_bill", "fentryid,fid,fdimensionname,fjoindataset,fdimensionkey", 750044L, 750040L, "产品", 750030L, "fproduct");
        row("t_cbi_datamodel_semcnf", "fid,fdatamodelid", 750050L, 750010L);
        String cnfd = "fentryid,fid,findicator_name,findicatorkey,findextype,fmeasuretype,fcalculateexpression,fevaluation_method";
        row("t_cbi_datamodel_cnfd", cnfd, 750051L, 750050L, "销售额", "sales", "NUM", "original", null, "1");
        row("t_cbi_datamodel_cnfd", cnfd, 750052L, 750050L, "成本额", "cost", "NUM", "original", null, "0");
        row("t_cbi_datamodel_cnfd", cnfd, 750053L, 750050L, "毛利", "profit", "NUM", "calculate", "sales - cost", "1");
        row("t_cbi_join_message_cnf", "fdetailid,fentryid,fdatasourceid,fmetricfieldcode,fpriority", 750061L, 750051L, 750030L, "famount", 1);
        row("t_cbi_join_message_cnf", "fdetailid,fentryid,fdatasourceid,fmetricfieldcode,fpriority", 750062L, 750052L, 750030L, "fcost", 1);
        // 毛利's metric tree: 销售额 - 成本额.
        row("t_cbi_metric_tree_config", "fid,fdatamodelid", 750070L, 750010L);
        // The tree's ids are the measure entry ids: root 750053 is 毛利, and its children are 750051
        // minus 750052.
        String tree = "{\"id\":\"750053\",\"title\":\"毛利\",\"type\":\"indicator\",\"formulaText\":\"销售额-成本额\",\"children\":["
                + "{\"id\":\"750051\",\"title\":\"销售额\",\"type\":\"indicator\"},{\"type\":\"operator\",\"value\":\"-\"},"
                + "{\"id\":\"750052\",\"title\":\"成本额\",\"type\":\"indicator\"}]}";
        row("t_cbi_metric_tree_entry", "fentryid,fid,fmetrictreecontent_tag,frootmetric,fseq,ftreename", 750071L, 750070L, tree, 750053L, 1, "毛利树");
        // Both switches are seeded as config rows; each test reads the offers and analyses that
        // follow from them.
        config("cbi_enable_agent_attribution", "true");
        config("cbi_enable_agent_drilldown", "true");
    }

    private static void row(String table, String columns, Object... values) {
        // The key is the first column name, and values must match the columns in number and order.
        String key = columns.substring(0, columns.indexOf(','));
        DB.execute(CBIConstant.DB_ROUTE, "DELETE FROM " + table + " WHERE " + key + " = ?", new Object[]{values[0]});
        String marks = Collections.nCopies(values.length, "?").stream().collect(Collectors.joining(","));
        DB.execute(CBIConstant.DB_ROUTE, "INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")", values);
    }

    private static void config(String code, String value) {
        // Deleting by code first leaves exactly one row per switch, whatever earlier runs left
        // behind.
        DB.execute(CBIConstant.DB_ROUTE, "DELETE FROM t_cbi_config WHERE fcode = ?", new Object[]{code});
        DB.execute(CBIConstant.DB_ROUTE, "INSERT INTO t_cbi_config (fid, fcode, fenable, ftype, fvalue) VALUES (?, ?, '1', '1', ?)",
                new Object[]{ID.genLongId(), code, value});
    }

    /** The agent's answer to a DSL, saved as chat data as the agent query saves it. */
    private static SearchData ask(String dsl) {
        QueryDataVo vo = new QueryDataVo();
        vo.setDsl(dsl);
        vo.setAgentId(AGENT);
        // The fixed base date makes KC_PastMonth(1) resolve to 2024-06, the changed month.
        vo.setBaseDate("2024-07-15");
        return ((AgentService) ServiceFactory.getService("AgentService")).dslQueryData(vo).get(0);
    }

    /** The result card of an answer, with the analysis offers BiHandler adds. */
    private static JSONObject card(SearchData data) {
        String text = DataToChartFactory.getHandler(ChartDataTypeEnum.BI).buildChart(new GenerateParamVO("t", Arrays.asList(data), ChartDataTypeEnum.BI.getCode()));
        // The chart JSON sits between the end of the opening cosmic-chart tag and its closing tag;
        // if the tag is missing, indexOf returns -1 and the substring fails.
        int start = text.indexOf('>', text.indexOf("<cosmic-chart")) + 1;
        return JSON.parseObject(text.substring(start, text.indexOf("</cosmic-chart>", start))).getJSONObject("data");
    }

    /** Runs the analysis the extend names for the agent and returns the text of the streamed messages. */
    private static String analyse(String question, Map<String, Object> extend) {
        AiChatMessageVO vo = new AiChatMessageVO();
        vo.setContent(question);
        vo.setTopicId(AGENT);
        vo.setType("agent");
        vo.setExtend(new HashMap<>(extend));
        StringWriter out = new StringWriter();
        // The analysis writes event-stream lines, and only data: lines are parsed, each
        // contributing its messageContent content.
        DataAnalysisServiceFactory.getAnalysisService(vo).analysis(vo, new PrintWriter(out));
        StringBuilder text = new StringBuilder();
        for (String line : out.toString().split("\n")) {
            if (line.startsWith("data:")) {
                text.append(JSON.parseObject(line.substring(5)).getJSONObject("messageContent").getString("content")).append('\n');
            }
        }
        return text.toString();
    }

    /** The extend of an attribution of the cell with the given key, compared with the default date of a year before. */
    private static Map<String, Object> attribution(String dataId, int cell) {
        AAttributionAnalysisService service = ServiceFactory.getService("AAttributionAnalysisService");
        // The extra map is copied, so the put below does not change the map the service returned.
        Map<String, Object> extend = new HashMap<>((Map<String, Object>) service.getAttributionData(cell, dataId).get("extra"));
        extend.put("attributionCompareDate", extend.get("compareDefaultDate"));
        return extend;
    }

    /** The data of the first chart after the given marker in a streamed text. */
    private static JSONObject chartAfter(String text, String marker) {
        // The search starts at the marker, so charts earlier in the stream are skipped.
        int start = text.indexOf('>', text.indexOf("<cosmic-chart", text.indexOf(marker))) + 1;
        return JSON.parseObject(text.substring(start, text.indexOf("</cosmic-chart>", start))).getJSONObject("data");
    }

    /** The card of 2024-06's 销售额 and 毛利. */
    private static JSONObject lastMonthCard() {
        return card(ask("QUERY 日期, 销售额, 毛利 FILTER 日期 = KC_PastMonth(1) AGGREGATE 月"));
    }

    @Test
    void anAgentResultOffersAttributionOfEachMeasureAndDrillDownOfTheStoredOne() {
        JSONObject extra = lastMonthCard().getJSONObject("extra");
        // Columns 0 (销售额) and 1 (毛利) are both offered for attribution.
        assertEquals("[[null,0,1]]", extra.getString("attributionIndexs"));
        // 毛利 is calculated from the others, so only 销售额 can be drilled into.
        assertEquals("[[null,\"0\"]]", extra.getString("adrillDownDataIndex"));
    }

    @Test
    void attributionSplitsAChangeByMeasureAndByDimension() {
        String id = lastMonthCard().getJSONObject("extra").getString("attributionDataId");
        // 毛利 = 销售额 - 成本额 rose by 116: 销售额 gave +140, 成本额 -24, as shares of the change.
        JSONArray tree = chartAfter(analyse("毛利为何变化", attribution(id, 1)), "id=\"metric\" groupId=\"metric\"").getJSONArray("children");
        BigDecimal sales = tree.getJSONObject(0).getJSONObject("titleData").getBigDecimal("value");
        BigDecimal cost = tree.getJSONObject(2).getJSONObject("titleData").getBigDecimal("value");
        // 销售额 rose 400 to 540, so 140 of profit's 116 change gives 140/116=1.2069; 成本额's -24 gives
        // -0.2069.
        assertEquals(new BigDecimal("1.2069"), sales);
        // compareTo ignores scale, so the two shares need only add up to exactly one in value.
        assertEquals(0, BigDecimal.ONE.compareTo(sales.add(cost)));
        // 销售额 rose by 140, 120 of it in 华东.
        JSONObject regions = chartAfter(analyse("销售额为何变化", attribution(id, 0)), "不同区域对销售额的同比波动分析\" status=\"success");
        // 华东 goes 200 to 320, a change of 120, which is 60.00% of 200 and 85.71% of the 140 total;
        // 华南 goes 200 to 220, which is 10.00% and 14.29%.
        assertEquals("[[\"华东\",\"200\",\"320\",\"120\",\"60.00\",\"85.71\"],[\"华南\",\"200\",\"220\",\"20\",\"10.00\",\"14.29\"]]",
                regions.getString("data"));
    }

    @Test
    void aDrillDownTurnAsksForTheCompositionOfTheClickedCell() {
        JSONObject card = lastMonthCard();
        Map<String, Object> extend = new HashMap<>();
        extend.put("analysisType", "adrillDown");
        extend.put("drillDownId", card.getJSONObject("extra").getString("drillDownId"));
        // The index is the second element of the first data link, which points at the clicked
        // cell.
        extend.put("index", card.getJSONArray("dataLinks").getJSONArray(0).getString(1));
        AiChatMessageVO vo = new AiChatMessageVO();
        vo.setRequestId(UUID.randomUUID().toString());
        vo.setSessionId(UUID.randomUUID().toString());
        vo.setTopicId(AGENT);
        vo.setType("agent");
        // The question text is sent Base64-encoded as UTF-8.
        vo.setContent(Base64.getEncoder().encodeToString("下钻".getBytes(StandardCharsets.UTF_8)));
        vo.setExtend(extend);
        // The streamed output is thrown away; the assertions read the extend map, which the chat
        // fills in place.
        ChatServiceFactory.chat(vo, new PrintWriter(new StringWriter()));
        // The turn goes through normal chat with the drill-down as its sub chat type and context.
        assertEquals("adrillDown", extend.get("chatType"));
        // The question names the clicked cell's month and measure, June 2024 and 销售额.
        assertEquals("对2024年6月的销售额进行构成分析", extend.get("question"));
        // The drill-down context lists the date and then both analysis dimensions.
        assertEquals("[\"日期\",\"区域\",\"产品\"]", JSON.parseObject(extend.get("extra").toString()).getString("dimension_list"));
    }
}
