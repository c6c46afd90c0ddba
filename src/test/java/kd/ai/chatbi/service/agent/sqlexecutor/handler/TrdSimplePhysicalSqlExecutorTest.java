/*
 * Configures an agent whose only data source is a third-party metric source (type 6), then checks
 * how a logical SQL query becomes a call to that metric service. A local HttpServer records the
 * path, access_token header and body of every request, and answers token, login and data calls.
 * The service reads the HTTP setting from t_cbi_config, converts the salesman's name to a user id
 * and the months to day bounds, and maps the returned ids back to names. Once that setting is
 * removed, the query goes to a dispatch named by the metric row, which fails, gets logged and
 * fails the query.
 */
package kd.ai.chatbi.service.agent.sqlexecutor.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.service.agent.AgentService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;

/** An agent over a third-party metric data source (type 6) asks the metric service over HTTP or through the dispatch. */
class TrdSimplePhysicalSqlExecutorTest {

    /**
     * Filters the salesman by display name; the request must carry that user's id 755081 in its
     * place.
     */
    private static final String SQL = "SELECT fcbi_columndate, DIM_saler, sales FROM t_logicalTable "
            + "WHERE fcbi_columndate >= '2024-01' AND fcbi_columndate <= '2024-03' AND DIM_saler = '张七五五'";

    private static AgentService service;

    @BeforeAll
    static void configureAgent() {
        DB.applySchema();
        row("t_cbi_agent_base", "fid,fdatamodel,fname", 755001L, 755010L, "三方指标助手");
        row("t_cbi_datamodel", "fid,fname", 755010L, "三方模型");
        row("t_cbi_aggr_date_config", "fid,faggregationdatetype,faggdateformat,fdatamodelid", 755020L, "MONTH", " ", 755010L);
        // The date format here is yyyy-MM, unlike the day format of the ODS agents.
        row("t_cbi_datasource_config", "fentryid,fid,fdatasourceid,fdatefieldkey,fdateformat,fseq", 755021L, 755020L, 755030L, "fdate", "yyyy-MM", 1);
        // ftrdmetricid names the t_cbi_trd_metric row 755060, and ftrdindexid is what the request
        // sends as metricsId.
        row("t_cbi_datasource", "fid,fsourcetype,ftablename,fname,ftrdmetricid,ftrdindexid", 755030L, "6", "trd_sales", "三方销售", "755060", "IDX_SALES");
        // fappid and fimplclass make up the dispatch target that the final assertion finds in the
        // log.
        row("t_cbi_trd_metric", "fid,fappid,fcloudid,fimplclass,fname", 755060L, "trdapp", "trdcloud", "TrdSalesMetricService", "三方销售指标");
        String meta = "fentryid,fid,fcode,ffieldcode,ffieldname,ffieldtype,findextype,fbdformid,fbdfieldcode";
        row("t_cbi_datasource_meta", meta, 755031L, 755030L, "fdate", "fdate", "日期", "DATE", "DIMENSION", null, null);
        // BASE_DATA over bos_user/name: filter values are names that the service turns into user
        // ids, and ids in the results are turned back into names.
        row("t_cbi_datasource_meta", meta, 755032L, 755030L, "fsaler", "fsaler", "业务员", "BASE_DATA", "DIMENSION", "bos_user", "name");
        row("t_cbi_datasource_meta", meta, 755033L, 755030L, "famount", "famount", "金额", "NUM", "METRIC", null, null);
        row("t_cbi_dimension_config", "fid,fdatamodelid", 755040L, 755010L);
        row("t_cbi_flat_dimensions", "fentryid,fid,fdimensionkey,fdimensiontype,fflatdimensionname", 755041L, 755040L, "saler", "TEXT", "业务员");
        row("t_cbi_dimension_bill", "fentryid,fid,fdimensionname,fjoindataset,fdimensionkey", 755042L, 755040L, "业务员", 755030L, "fsaler");
        row("t_cbi_datamodel_semcnf", "fid,fdatamodelid", 755050L, 755010L);
        row("t_cbi_datamodel_cnfd", "fentryid,fid,findicator_name,findicatorkey,findextype,fmeasuretype",
                755051L, 755050L, "销售额", "sales", "NUM", "basic");
        row("t_cbi_join_message_cnf", "fdetailid,fentryid,fdatasourceid,fmetricfieldcode,fpriority", 755052L, 755051L, 755030L, "famount", 1);
        // Two user rows, so the name in the filter has to pick the right id out of more than one.
        row("t_sec_user", "fid,fnumber,fname", 755081L, "u755081", "张七五五");
        row("t_sec_user", "fid,fnumber,fname", 755082L, "u755082", "李四");
        service = ServiceFactory.getService("AgentService");
    }

    /** Deletes the row with the first column's key, then inserts it. */
    private static void row(String table, String columns, Object... values) {
        // The key is the first column name, and values must match the columns in number and order.
        String key = columns.substring(0, columns.indexOf(','));
        DB.execute(CBIConstant.DB_ROUTE, "DELETE FROM " + table + " WHERE " + key + " = ?", new Object[]{values[0]});
        String marks = Collections.nCopies(values.length, "?").stream().collect(Collectors.joining(","));
        DB.execute(CBIConstant.DB_ROUTE, "INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")", values);
    }

    @Test
    void queryGoesToTheConfiguredUrlOrToTheMetricServiceOfTheDataSource() throws Exception {
        // The metric service's side: a token, then rows that name the salesman by id.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> calls = new ArrayList<>();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            calls.add(path + " " + exchange.getRequestHeaders().getFirst("access_token") + " "
                    + IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
            // Both token answers carry an expiry one hour after now.
            String token = "\"expire_time\":" + (System.currentTimeMillis() + 3600_000L) + "}}";
            // The answer depends on the path suffix: an app token, a login token, or else two data
            // rows that name the salesman by the numeric id 755081.
            byte[] answer = (path.endsWith("getAppToken.do") ? "{\"status\":true,\"state\":\"success\",\"data\":{\"app_token\":\"app755\"," + token
                    : path.endsWith("login.do") ? "{\"status\":true,\"state\":\"success\",\"data\":{\"access_token\":\"acc755\"," + token
                    : "{\"status\":true,\"data\":[{\"fdate\":\"2024-01\",\"fsaler\":755081,\"famount\":100},"
                    + "{\"fdate\":\"2024-03\",\"fsaler\":755081,\"famount\":40}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        String domain = "http://127.0.0.1:" + server.getAddress().getPort();
        // The url receives the data query and the domain is the base for the other calls; the row
        // is removed in finally so the dispatch case below runs without it.
        row("t_cbi_config", "fid,fcode,fenable,ftype,fvalue", 755070L, "cbi_trd_datamodel_authconfig", "1", "1", "{\"url\":\"" + domain
                + "/trd/queryData\",\"domain\":\"" + domain + "\",\"phone\":\"13800000755\",\"appId\":\"trd755\",\"appSecret\":\"s\",\"accountId\":\"755\"}");
        SearchData data;
        try {
            // The metric service is asked only for a time span.
            KDBizException noDate = assertThrows(KDBizException.class,
                    () -> service.executeQueryData("SELECT DIM_saler, sales FROM t_logicalTable GROUP BY DIM_saler", "755001", true, null, null, null));
            assertTrue(noDate.getMessage().contains("无法获取时间维度字段"), noDate.getMessage());
            assertTrue(calls.isEmpty());
            data = service.executeQueryData(SQL, "755001", true, null, null, null);
        } finally {
            server.stop(0);
            DB.execute(CBIConstant.DB_ROUTE, "DELETE FROM t_cbi_config WHERE fid = 755070");
        }
        // Months come back as sent, and id 755081 is shown as the user's name again.
        assertEquals(Arrays.asList("2024-01 张七五五 100", "2024-03 张七五五 40"), data.getValues().stream()
                .map(r -> r.get("fcbi_columndate") + " " + r.get("DIM_saler") + " " + r.get("sales")).collect(Collectors.toList()));
        // The salesman's name goes out as the user's id, the months as their first and last day, with the login's token.
        String call = calls.get(calls.size() - 1);
        assertTrue(call.startsWith("/trd/queryData acc755 "), call);
        JSONObject sent = JSONObject.parseObject(call.substring(call.indexOf('{')));
        // showFields is sorted before comparing, so its order in the request does not matter.
        assertEquals("IDX_SALES 2024-01-01 2024-03-31 MONTH [famount, fdate, fsaler]", sent.getString("metricsId") + " " + sent.getString("startDate")
                + " " + sent.getString("endDate") + " " + sent.getString("aggregationLevel") + " " + sent.getJSONArray("showFields").stream().sorted().collect(Collectors.toList()));
        // Each filter sends its values as a JSON array of strings, the salesman's id included.
        assertEquals("[fdate >= [\"2024-01-01\"], fdate <= [\"2024-03-31\"], fsaler = [\"755081\"]]", sent.getJSONArray("filters").stream()
                .map(f -> ((JSONObject) f).getString("fieldCode") + " " + ((JSONObject) f).getString("op") + " " + ((JSONObject) f).getString("values"))
                .collect(Collectors.toList()).toString());

        // Without the HTTP setting the data source's metric row names the app and service to dispatch to; there is none
        // here, the failure is logged and the query fails.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, "UTF-8"));
        try {
            assertThrows(KDBizException.class, () -> service.executeQueryData(SQL, "755001", true, null, null, null));
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString("UTF-8").contains("cannot dispatch ai.trdapp.TrdSalesMetricService.queryData"));
    }
}
