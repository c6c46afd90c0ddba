/*
 * Builds one sales table with its topic and configuration, then checks the analysis offers on BI
 * result cards and the prediction, attribution and drill-down analyses those offers lead to.
 * topicOverSales seeds everything once into static state that every test reads: the cube table,
 * dataset and topic rows, field metadata, drill-down and predictive settings, an assistant
 * connection and four config switches. The query helper runs ORM parameters and saves the result
 * as chat data, and its id is what the analyses look up as analysisDataId. card and chart pull the
 * first chart's data out of rendered text. analyse joins the message contents of the streamed
 * "data:" lines.
 */
package kd.ai.chatbi.service.datanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.common.enums.ChartDataTypeEnum;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.common.vo.AiChatQueryDataVo;
import kd.ai.chatbi.common.vo.GenerateParamVO;
import kd.ai.chatbi.common.vo.ORMParamVO;
import kd.ai.chatbi.handler.chart.DataToChartFactory;
import kd.ai.chatbi.service.ORMService;
import kd.ai.chatbi.service.chat.ChatDataService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;

/** Analysis turns and the analysis offers of a result on a topic over a sales table made here. */
class DataAnalysisServicesTest {
    private static final DBRoute R = CBIConstant.DB_ROUTE;
    /**
     * Generated in setup and read by the helpers, so every query and analysis targets the seeded
     * topic and dataset.
     */
    private static long topicId;
    private static long dataSetId;
    /** The last six completed months, oldest first, as yyyy-MM. */
    private static final String[] MONTHS = new String[6];

    @BeforeAll
    static void topicOverSales() {
        DB.applySchema();
        // Gives the request context a generated current user before any service is called.
        RequestContext.create().setCurrUserId(ID.genLongId());
        YearMonth now = YearMonth.now();
        // i = 0 gives now minus 6 months and i = 5 gives now minus 1, so the current month is left
        // out and MONTHS[5] is the last completed month.
        for (int i = 0; i < 6; i++) {
            MONTHS[i] = now.minusMonths(6 - i).toString();
        }
        // Dropping first lets a rerun start from an empty table.
        DB.execute(R, "DROP TABLE IF EXISTS t_ana_sales", new Object[0]);
        DB.execute(R, "CREATE TABLE t_ana_sales (fregion VARCHAR, fproduct VARCHAR, fmonth TIMESTAMP, famount NUMERIC)", new Object[0]);
        // A cube: every month has the region x product cells, the region and product subtotals ('' for the
        // other dimension) and the total ('' for both). Months 0..4 grow; month 4 -> 5: the regions keep
        // their halves, product A doubles.
        int[][] cells = {{40, 40, 40, 40}, {45, 45, 45, 45}, {47, 48, 47, 48}, {50, 50, 50, 50}, {50, 50, 50, 50}, {100, 50, 100, 50}};
        // c[0]..c[3] are east A, east B, south A and south B. Monthly totals are 160, 180, 190,
        // 200, 200 and 300, so the last step is +100, split +50 per region and +100 on A, +0 on B.
        for (int m = 0; m < 6; m++) {
            int[] c = cells[m];
            // Nine rows per month: an empty string marks an aggregated dimension, so a query picks
            // a level by filtering that dimension on '' or != ''.
            Object[][] rows = {{"华东", "A", c[0]}, {"华东", "B", c[1]}, {"华南", "A", c[2]}, {"华南", "B", c[3]},
                    {"华东", "", c[0] + c[1]}, {"华南", "", c[2] + c[3]}, {"", "A", c[0] + c[2]}, {"", "B", c[1] + c[3]},
                    {"", "", c[0] + c[1] + c[2] + c[3]}};
            for (Object[] row : rows) {
                // Each month is stored as its first day at midnight.
                DB.execute(R, "INSERT INTO t_ana_sales VALUES (?, ?, ?, ?)", new Object[]{row[0], row[1],
                        Timestamp.valueOf(YearMonth.parse(MONTHS[m]).atDay(1).atStartOfDay()), row[2]});
            }
        }
        dataSetId = ID.genLongId();
        topicId = ID.genLongId();
        DB.execute(R, "INSERT INTO t_gai_cbi_dataset (fid, fname, fsourcetype, fstatus, ftablename) VALUES (?, '销售', '2', '1', 't_ana_sales')",
                new Object[]{dataSetId});
        DB.execute(R, "INSERT INTO t_gai_cbi_single_scheme (fid, fname, fstatus, ftype, fdatasetid) VALUES (?, '销售主题', 'announced', '1', ?)",
                new Object[]{topicId, dataSetId});
        // Each entry holds the column code, its display name (also used as the field name), the
        // field type and the index type.
        String[][] fields = {{"fregion", "区域", "STRING", "dimension"}, {"fproduct", "产品", "STRING", "dimension"},
                {"fmonth", "月份", "DATE", "dimension"}, {"famount", "销售额", "NUM", "metric"}};
        for (int i = 0; i < fields.length; i++) {
            // The same metaId is the dataset meta fentryid and the field config ffieldid, which
            // ties each topic field to its column; fseq keeps the declared order.
            long metaId = ID.genLongId();
            DB.execute(R, "INSERT INTO t_gai_cbi_dataset_meta (fid, fentryid, ffieldcode, ffieldname, fdisplayname, ffieldtype, findextype, fseq) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{dataSetId, metaId, fields[i][0], fields[i][1], fields[i][1], fields[i][2], fields[i][3], i});
            DB.execute(R, "INSERT INTO t_gai_cbi_fieldconfig (fid, fentryid, ffieldid, fname, findicator, fseq) VALUES (?, ?, ?, ?, ?, ?)",
                    new Object[]{topicId, ID.genLongId(), metaId, fields[i][1], "metric".equals(fields[i][3]) ? "METRIC" : "DIMENSION", i});
        }
        // The first drill level is fregion with the fregion,fproduct combination, which lets a
        // clicked region split by product.
        long dmcf = ID.genLongId();
        DB.execute(R, "INSERT INTO t_cbi_dataset_dmcf (fid, fdatasetid) VALUES (?, ?)", new Object[]{dmcf, dataSetId});
        DB.execute(R, "INSERT INTO t_cbi_dataset_dmdetails (fid, ffirstlevel, fmulcombo) VALUES (?, 'fregion', 'fregion,fproduct')", new Object[]{dmcf});
        DB.execute(R, "INSERT INTO t_cbi_predictive_cnf (fdatasetid, fisusepredictive, fradiogroupfield) VALUES (?, '1', '2')", new Object[]{dataSetId});
        long conn = ID.genLongId();
        // conn serves as both fid and fentryid, so the theme row keyed by fentryid below links
        // this connection to the topic.
        DB.execute(R, "INSERT INTO t_gai_cbi_assistant_conn (fid, fentryid, ftype, fadapt, fenable, fworkflowid) VALUES (?, ?, 'workflowengine', 'theme', '1', '10001')",
                new Object[]{conn, conn});
        DB.execute(R, "INSERT INTO t_gai_cbi_assistant_theme (fentryid, fbasedataid) VALUES (?, ?)", new Object[]{conn, topicId});
        config("cbi_attribution_dify_config", "{\"type\":\"workflowengine\",\"workflowid\":\"10001\"}");
        config("cbi_prediction_dify_config", "{\"type\":\"workflowengine\",\"workflowid\":\"10001\"}");
        // Both disable switches start as "false"; aLiveChartIsBuiltWhenItsDataIsNotSaved flips one
        // and restores it.
        config("cbi_not_enabled_attribution_drilldown", "false");
        config("cbi_not_enabled_predict_analysis", "false");
    }

    private static void config(String code, String value) {
        // Deleting by code first leaves one row per code, so config can be called again to change
        // a value.
        DB.execute(R, "DELETE FROM t_cbi_config WHERE fcode = ?", new Object[]{code});
        DB.execute(R, "INSERT INTO t_cbi_config (fid, fcode, fenable, ftype, fvalue) VALUES (?, ?, '1', '1', ?)",
                new Object[]{ID.genLongId(), code, value});
    }

    /** A topic query as the chat's query step runs it: the data of the ORM parameters, saved as chat data. */
    private static SearchData query(String ormParams) {
        ORMParamVO orm = JSON.parseObject(ormParams, ORMParamVO.class);
        // The topic is always the seeded one, whatever the JSON holds.
        orm.setTopicId(String.valueOf(topicId));
        // The service gets a copy parsed from the JSON text, while the original orm is what is
        // saved with the data.
        SearchData data = ((ORMService) ServiceFactory.getService("ORMService")).queryChartDataByDataSet(JSON.parseObject(JSON.toJSONString(orm), ORMParamVO.class));
        // The saved id is set on the result so tests can pass it as analysisDataId.
        data.setId(ChatDataService.saveSearchChatData(data, orm));
        return data;
    }

    /** The result card of a query, with the analysis offers BiHandler adds. */
    private static JSONObject card(SearchData data, String title) {
        GenerateParamVO param = new GenerateParamVO(title, Arrays.asList(data), ChartDataTypeEnum.BI.getCode());
        return chart(DataToChartFactory.getHandler(ChartDataTypeEnum.BI).buildChart(param));
    }

    /** The data of the first chart in a streamed or returned text. */
    private static JSONObject chart(String text) {
        // start is just past the '>' that ends the opening tag; the body up to the closing tag is
        // parsed and only its "data" object returned.
        int start = text.indexOf('>', text.indexOf("<cosmic-chart")) + 1;
        return JSON.parseObject(text.substring(start, text.indexOf("</cosmic-chart>", start))).getJSONObject("data");
    }

    /** Runs the analysis the extend names and returns the text of the streamed messages. */
    private static String analyse(String question, Map<String, Object> extend) {
        AiChatMessageVO vo = new AiChatMessageVO();
        vo.setContent(question);
        vo.setTopicId(String.valueOf(topicId));
        vo.setExtend(extend);
        StringWriter out = new StringWriter();
        DataAnalysisServiceFactory.getAnalysisService(vo).analysis(vo, new PrintWriter(out));
        StringBuilder text = new StringBuilder();
        // Only lines with the "data:" prefix count; substring(5) drops the prefix and the contents
        // are joined in stream order.
        for (String line : out.toString().split("\n")) {
            if (line.startsWith("data:")) {
                text.append(JSON.parseObject(line.substring(5)).getJSONObject("messageContent").getString("content"));
            }
        }
        return text.toString();
    }

    private static String cond(String field, String op, String value) {
        // Builds one filter condition as JSON text from the name, operator and value given.
        return "{\"field_name\":\"" + field + "\",\"op\":\"" + op + "\",\"field_value\":\"" + value + "\"}";
    }

    /**
     * Closes the parameter object and sets dimensionRecall to a JSON string holding a one-element
     * array with an empty string.
     */
    private static final String NO_RECALL = ",\"dimensionRecall\":\"[\\\"\\\"]\"}";

    /** 销售额 per month, totals only. */
    private static SearchData byMonth() {
        // Region and product filtered on '' select the total rows, so the ascending month series
        // has six points: 160, 180, 190, 200, 200, 300.
        return query("{\"fields\":[{\"field_name\":\"月份\",\"agg\":\"date_format\",\"param\":\"[\\\"%Y-%m\\\"]\"},{\"field_name\":\"销售额\"}],"
                + "\"conditions\":[" + cond("区域", "=", "") + "," + cond("产品", "=", "") + "],"
                + "\"orderBy\":[{\"field_name\":\"月份\",\"agg\":\"date_format\",\"op\":\"asc\"}]" + NO_RECALL);
    }

    /** 销售额 of the last month, one total. */
    private static SearchData lastMonth() {
        // Only the grand-total row of MONTHS[5] matches, giving the single value 300.
        return query("{\"fields\":[{\"field_name\":\"销售额\"}],\"conditions\":[" + cond("月份", "=", MONTHS[5]) + ","
                + cond("区域", "=", "") + "," + cond("产品", "=", "") + "]" + NO_RECALL);
    }

    /** 销售额 of the last month per region. */
    private static SearchData lastMonthByRegion() {
        // Region != '' with product '' selects the two region subtotals of MONTHS[5], 150 each.
        return query("{\"fields\":[{\"field_name\":\"区域\"},{\"field_name\":\"销售额\"}],\"conditions\":[" + cond("月份", "=", MONTHS[5]) + ","
                + cond("区域", "!=", "") + "," + cond("产品", "=", "") + "]" + NO_RECALL);
    }

    @Test
    void resultsOfferTheAnalysesTheirDataAllow() {
        // A month series is offered prediction through an operation and has no extra; a single
        // total is offered attribution on index 1; a per-region result gets a drill-down id and
        // one data link per region.
        JSONObject series = card(byMonth(), "各月销售额");
        assertEquals("tpredict", series.getJSONArray("operations").getJSONObject(0).getJSONObject("extra").getString("analysisType"));
        assertNull(series.getJSONObject("extra"));
        JSONObject total = card(lastMonth(), "销售额");
        assertEquals("[[1]]", total.getJSONObject("extra").getString("attributionIndexs"));
        assertNull(total.get("operations"));
        JSONObject regions = card(lastMonthByRegion(), "各区域销售额");
        assertNotNull(regions.getJSONObject("extra").getString("drillDownId"));
        assertEquals(2, regions.getJSONArray("dataLinks").size());
    }

    @Test
    void predictionForecastsTheMonthsAfterTheSeries() {
        SearchData series = byMonth();
        Map<String, Object> extend = card(series, "各月销售额").getJSONArray("operations").getJSONObject(0).getJSONObject("extra");
        // The prediction reads its parameters from the extra of the card's first operation.
        JSONObject chart = chart(analyse("销售额预测", extend));
        // 6 completed months give 2 forecast months, appended after the series.
        assertEquals(8, chart.getJSONArray("fieldValues").size());
        assertEquals(YearMonth.now().toString(), chart.getJSONArray("fieldValues").getJSONArray(6).getString(0));
        // The forecast for index 6 must fall between 200 and 400, around the last actual of 300.
        double next = chart.getJSONObject("extra").getJSONObject("predict").getJSONObject("6").getDoubleValue("value");
        assertTrue(next > 200 && next < 400, "forecast " + next);
        // The summary gets the six months as source data, without the forecast rows.
        assertEquals(6, JSON.parseArray((String) extend.get("source_data")).size());
    }

    @Test
    void attributionRanksTheDimensionThatMovedAndItsChangesAddUpToTheTotal() {
        SearchData total = lastMonth();
        Map<String, Object> extend = new HashMap<>();
        extend.put("analysisType", "tattribution");
        // The analysed data is the saved total of MONTHS[5], compared with MONTHS[4].
        extend.put("analysisDataId", String.valueOf(total.getId()));
        extend.put("attributionDataId", card(total, "销售额").getJSONObject("extra").getString("attributionDataId"));
        extend.put("attributionIndex", "1");
        extend.put("attributionCompareDate", Arrays.asList(MONTHS[4]));
        // Excluding dimensions is switched on with none named, so every dimension stays.
        DB.execute(R, "INSERT INTO t_cbi_dimen_att_config (fid, fdatasetid, fischeckdimension, fundimensionvalue) VALUES (?, ?, '1', '1')",
                new Object[]{ID.genLongId(), dataSetId});
        // The reply holds a comparison chart first and a volatilityvanalyze chart later, so the
        // second is found by its opening tag.
        String text = analyse("销售额为何变化", extend);
        JSONObject compare = chart(text);
        // 300 - 200 = 100, the change between the two months' totals.
        assertEquals("100.00", compare.getString("change"));
        JSONObject volatility = chart(text.substring(text.indexOf("<cosmic-chart type=\"volatilityvanalyze\"")));
        // Product A doubled while the regions kept their halves: 产品 ranks first.
        assertEquals("产品", volatility.getJSONArray("tabs").getJSONObject(0).getString("tab"));
        // The region tab lists each region's change: east 100 -> 150 and south 100 -> 150 give +50
        // each.
        JSONObject regions = volatility.getJSONArray("tabs").getJSONObject(1);
        assertEquals("区域", regions.getString("tab"));
        BigDecimal sum = BigDecimal.ZERO;
        for (Object row : regions.getJSONArray("data").getJSONArray(0)) {
            sum = sum.add(new BigDecimal(((List<?>) row).get(1).toString()));
        }
        // +50 plus +50 equals the total change of 100, so the regional parts add up to it.
        assertEquals(0, new BigDecimal("100").compareTo(sum));
    }

    @Test
    void drillDownSplitsTheClickedRegionByProduct() {
        SearchData regions = lastMonthByRegion();
        JSONObject card = card(regions, "各区域销售额");
        Map<String, Object> extend = new HashMap<>();
        extend.put("analysisType", "tdrillDown");
        extend.put("analysisDataId", String.valueOf(regions.getId()));
        extend.put("drillDownId", card.getJSONObject("extra").getString("drillDownId"));
        // DDIndex is the second element of the first data link, which names the clicked region.
        extend.put("DDIndex", card.getJSONArray("dataLinks").getJSONArray(0).getString(1));
        JSONObject chart = chart(analyse("华东销售额下钻", extend));
        assertEquals("fproduct", chart.getJSONArray("fields").getJSONObject(0).getString("field"));
        // East in MONTHS[5] is A = 100 and B = 50, returned with B first.
        assertEquals("[[\"B\",50],[\"A\",100]]", chart.getString("fieldValues"));
    }

    @Test
    void aLiveChartIsBuiltWhenItsDataIsNotSaved() {
        // Switching attribution and drill-down off makes the chat data build the chart directly;
        // finally restores "false" so later tests see the seeded setting whatever the run order.
        config("cbi_not_enabled_attribution_drilldown", "true");
        try {
            String chart = new ChatDataService().getChatData(JSON.parseObject("{\"topicId\":\"" + topicId
                    + "\",\"fields\":[{\"field_name\":\"销售额\"}],\"dataType\":\"table\",\"chartType\":\"table\"}", AiChatQueryDataVo.class));
            assertEquals("table", JSON.parseObject(chart).getJSONObject("data").getString("chartType"));
        } finally {
            config("cbi_not_enabled_attribution_drilldown", "false");
        }
    }

    @Test
    void anEmptyAnalysisDataIdIsAParameterError() {
        // An empty analysisDataId with an attribution type must fail with the parameter error
        // code, not run the analysis.
        Map<String, Object> extend = new HashMap<>();
        extend.put("analysisType", "tattribution");
        extend.put("analysisDataId", "");
        KDBizException e = assertThrows(KDBizException.class, () -> analyse("为何变化", extend));
        assertEquals(CBIErrorEnum.CHAT_DATA_ANALYSIS_PARPAMS_ERROR.getErrorCode(), e.getErrorCode().getCode());
    }
}
