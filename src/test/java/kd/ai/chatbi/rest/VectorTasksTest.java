/*
 * Exercises the vector tasks and the SearchService operations that build, count, stop, retry and
 * delete knowledge vectors, using embedding servers on local ports. setUp creates an announced
 * topic over an empty region table, three business terms of which one is disabled, and two cases.
 * It then runs InitVectorTask and waits for the thread pools to go idle, so the topic's knowledge
 * exists before any test starts. Later tests add their own data sets or rows and call the tasks
 * and the service by name through DispatchServiceHelper. Each test waits on ThreadPools.awaitIdle
 * before reading results.
 */
package kd.ai.chatbi.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.vo.SearchParamVO;
import kd.ai.chatbi.schedule.IncrementVectorTask;
import kd.ai.chatbi.schedule.InitVectorTask;
import kd.ai.embedding.EmbeddingServer;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPools;

/** The vector tasks, the vector administration reached by name, and the vector store plug-in's enrichment. */
class VectorTasksTest {

    private static HttpServer start;

    private static long topicId;

    private static long dataSetId;

    private static String table;

    @BeforeAll
    static void setUp() throws Exception {
        // The default embedding fixture, used by the init task, by the searches and by the builds
        // that do not set their own server.
        start = EmbeddingFixture.start();
        topicId = ID.genLongId();
        dataSetId = ID.genLongId();
        table = "t_test_region_" + dataSetId;
        DB.execute(CBIConstant.DB_ROUTE, "create table " + table + " (fid BIGINT, fregion VARCHAR, fmodifytime TIMESTAMP)");
        DB.execute(CBIConstant.DB_ROUTE, "insert into t_gai_cbi_dataset (fid, fname, fsourcetype, ftablename) values (?, '区域数据', '2', ?)", new Object[]{dataSetId, table});
        DB.execute(CBIConstant.DB_ROUTE, "insert into t_gai_cbi_single_scheme (fid, fname, fstatus, ftype, fdatasetid) values (?, '回款分析', 'announced', '1', ?)", new Object[]{topicId, dataSetId});
        // Each entry is name, synonym and term status; 停用词 has status '0' and no synonym, and the
        // loop index fills fseq.
        String[][] words = {{"毛利率", "毛利比例", "1"}, {"回款", "收款", "1"}, {"停用词", "", "0"}};
        for (int i = 0; i < words.length; i++) {
            DB.execute(CBIConstant.DB_ROUTE, "insert into t_gai_cbi_business_word (fid, fentryid, fname, fsynonyms, fdesc, fbusinesstermstatus, fseq) values (?, ?, ?, ?, '说明', ?, ?)",
                    new Object[]{topicId, ID.genLongId(), words[i][0], words[i][1], words[i][2], i});
        }
        // Two cases on the topic, each with a question and an expected SQL.
        DB.execute(CBIConstant.DB_ROUTE, "insert into t_gai_cbi_caseset (fid, fentryid, fquestion, fexpectedsql, fseq) values (?, ?, '各地区回款排名', 'select fregion', 1), (?, ?, '本月毛利率', 'select 1', 2)",
                new Object[]{topicId, ID.genLongId(), topicId, ID.genLongId()});
        Launcher.task(InitVectorTask.class.getName(), "{}");
        // Waiting for idle pools means the knowledge rows are complete before any test reads them.
        ThreadPools.awaitIdle();
    }

    @AfterAll
    static void tearDown() {
        start.stop(0);
        DB.execute(CBIConstant.DB_ROUTE, "drop table " + table);
    }

    @Test
    void initVectorTaskBuildsTheFourTopicKnowledgeRowsOnce() throws Exception {
        // A second run over the same topic; the check below then shows one row per type, so this
        // run adds no duplicates.
        Launcher.task(InitVectorTask.class.getName(), "{}");
        ThreadPools.awaitIdle();

        // Rows keyed by the topic id are read as type and status and joined in type order; all
        // four reach status '1'.
        assertEquals("business 1,caseSet 1,metric 1,showConfig 1", DB.query(CBIConstant.DB_ROUTE,
                "select string_agg(ftype || ' ' || fstatus, ',' order by ftype) from t_gai_cbi_knowledge where fsign = ?", new Object[]{String.valueOf(topicId)}, rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void vectorStorePluginEnrichesSearchResultsFromTheTopic() {
        // 收款 is the synonym of 回款. topK 5 exceeds the number of terms, so 停用词's absence from the
        // result shows that disabled terms are not returned.
        SearchParamVO param = JSON.parseObject("{\"topicId\":\"" + topicId + "\",\"content\":\"收款\",\"topK\":5,\"searchType\":1}", SearchParamVO.class);

        // Each hit's extend object carries the desc from its business word row.
        assertEquals("回款 说明,毛利率 说明", new SearchController().searchBusiness(param).getData().stream()
                .map(k -> k.getName() + " " + k.getExtend().getString("desc")).collect(Collectors.joining(",")));
        // The same param is reused for the case set: one hit, with the question as name and the
        // expected SQL as value.
        param.setContent("回款排名");
        param.setTopK(1);
        assertEquals("各地区回款排名 select fregion", new SearchController().searchCaseSet(param).getData().stream()
                .map(k -> k.getName() + " " + k.getValue()).collect(Collectors.joining(",")));
    }

    @Test
    void incrementVectorTaskAddsFormValuesNewSinceTheLastSync() throws Exception {
        long dsId = ID.genLongId(), knowledgeId = ID.genLongId();
        String[][] rows = {{"A", "20"}, {"B", "0"}, {"A", "0"}, {"C", "0"}};
        for (String[] r : rows) {
            // fdatafilter is the data set id followed by a letter, and r[1] sets how many seconds
            // back the modify time lies, so the first A row is 20 seconds old and the other three
            // are current.
            DB.execute(CBIConstant.DB_ROUTE, "insert into t_cbi_basedata_know (fid, fdatafilter, fmodifytime) values (?, ?, now() - interval '" + r[1] + " second')",
                    new Object[]{ID.genLongId(), dsId + r[0]});
        }
        DB.execute(CBIConstant.DB_ROUTE, "insert into t_gai_cbi_dataset (fid, fname, fsourcetype, ftablename) values (?, '基础资料', '4', 'cbi_basedata_know')", new Object[]{dsId});
        // The knowledge was last synced 10 seconds ago (status '1') on the datafilter field of
        // source type '4', which places the old A row before the sync and the other rows after it.
        DB.execute(CBIConstant.DB_ROUTE, "insert into t_gai_cbi_knowledge (fid, fknowledge, ftype, fsourcetype, fsign, ffieldcode, fstatus, fsynctime) values (?, ?, 'dimension', '4', ?, 'datafilter', '1', now() - interval '10 second')",
                new Object[]{knowledgeId, "ds_" + dsId, String.valueOf(dsId)});

        Launcher.task(IncrementVectorTask.class.getName(), "{}");
        ThreadPools.awaitIdle();

        // B and C are new; A changed after the sync but was already there before it. Other rows leave this field empty.
        assertEquals(2L, (long) DispatchServiceHelper.invokeBizService("ai", "chatbi", "SearchService", "count", String.valueOf(dsId)));
    }

    @Test
    void searchServiceAdministersDimensionKnowledgeByName() throws Exception {
        String ds = String.valueOf(dataSetId);
        // Added after setUp, so the data set's table now holds three regions with ids 11 to 13.
        DB.execute(CBIConstant.DB_ROUTE, "insert into " + table + " values (11, '华东', now()), (12, '华南', now()), (13, '西北', now())");

        // The first insert starts a build and returns true; a second insert for the same field, or
        // one with an empty field code, returns false.
        assertEquals("true false false", service("insertKnowledge", "dimension", "2", ds, "fregion") + " " + service("insertKnowledge", "dimension", "2", ds, "fregion")
                + " " + service("insertKnowledge", "dimension", "2", ds, ""));
        ThreadPools.awaitIdle();
        // A finished build records the last business id stored, from which a stopped build resumes.
        assertEquals(Arrays.asList("1", "13"), DB.query(CBIConstant.DB_ROUTE, "select fstatus, fbusinessid from t_gai_cbi_knowledge where fsign = ? and ftype = 'dimension'",
                new Object[]{ds}, rs -> rs.next() ? Arrays.asList(rs.getString(1), rs.getString(2)) : null));
        // count reads 3 stored values; stopping the data set's build returns true, stopping the
        // unknown id "0" returns false, and a retry with true returns true and starts a new build.
        assertEquals("3 true false true", service("count", ds) + " " + service("stopVectorByDimension", "2", ds) + " " + service("stopVectorByDimension", "2", "0")
                + " " + service("retryKnowledge", "dimension", "2", ds, "fregion", true));
        ThreadPools.awaitIdle();
        // batchIncrementVector takes the data set id as a long and returns 1; the delete returns
        // true and leaves count at 0, and a second delete of the same knowledge returns false.
        assertEquals("1 true 0 false", service("batchIncrementVector", dataSetId) + " " + service("deleteKnowledge", "dimension", "2", ds, "fregion", true)
                + " " + service("count", ds) + " " + service("deleteKnowledge", "dimension", "2", ds, "fregion", true));
    }

    @Test
    void aFailedOrStoppedPageEndsTheDimensionBuildAndARetryCompletesIt() throws Exception {
        // page2 is the quoted value v11, the first value of the second page of ten, so a request
        // body containing it marks page 2.
        String ds = String.valueOf(ID.genLongId()), values = "t_test_values_" + ds, page2 = "\"v11\"";
        // 25 rows, v1 to v25 with ids 1 to 25, make two full pages of ten and a third page of
        // five.
        DB.execute(CBIConstant.DB_ROUTE, "create table " + values + " as select i::bigint as fid, 'v' || i as fvalue from generate_series(1, 25) i");
        DB.execute(CBIConstant.DB_ROUTE, "insert into t_gai_cbi_dataset (fid, fname, fsourcetype, ftablename) values (?, '取值', '2', ?)", new Object[]{Long.parseLong(ds), values});
        // An embedding server that fails the second page of ten, or stops the build while it embeds it.
        AtomicInteger calls = new AtomicInteger();
        AtomicReference<String> mode = new AtomicReference<>("fail");
        HttpServer embedding = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Counts every request and reads its body; only a page 2 request is handled according to
        // the mode, and every other request gets the normal fixture answer.
        embedding.createContext("/", ex -> {
            calls.incrementAndGet();
            String body = IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8);
            // Creates a request context on the server thread before the service call below.
            RequestContext.create();
            if (body.contains(page2) && "stop".equals(mode.get())) {
                service("stopVectorByDimension", "2", ds);
            }
            // In fail mode page 2 gets the body "down"; a normal answer is JSON starting with '{',
            // so a first byte of 'd' selects status 500.
            byte[] answer = (body.contains(page2) && "fail".equals(mode.get()) ? "down" : EmbeddingServer.answer(body).toJSONString()).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(answer[0] == 'd' ? 500 : 200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        embedding.start();
        // The configured URL is saved and every config row is pointed at the local port; the
        // finally block restores it.
        String url = DB.query(CBIConstant.DB_ROUTE, "select furl from t_gai_cbi_config", new Object[0], rs -> rs.next() ? rs.getString(1) : null);
        DB.execute(CBIConstant.DB_ROUTE, "update t_gai_cbi_config set furl = ?", new Object[]{"http://127.0.0.1:" + embedding.getAddress().getPort() + "/v1/embeddings"});
        try {
            // The failed page (tried three times) ends the build: page 3 is neither embedded nor stored, and the cursor stays at page 1's end.
            service("insertKnowledge", "dimension", "2", ds, "fvalue");
            ThreadPools.awaitIdle();
            // Calls are page 1 once plus page 2 three times, 4 in all. A count of 10 is page 1
            // alone, and status 2 with business id 10 records the failure and the cursor.
            assertEquals("4 10 2 10", calls.getAndSet(0) + " " + service("count", ds) + " " + knowledgeRow(ds));
            // A stop while page 2 is embedded ends the build within that page.
            mode.set("stop");
            service("retryKnowledge", "dimension", "2", ds, "fvalue", true);
            ThreadPools.awaitIdle();
            // The retry resumes after id 10, so its first request is page 2; the stop inside it
            // makes that the only call, nothing more is stored, and the status becomes 3.
            assertEquals("1 10 3", calls.getAndSet(0) + " " + service("count", ds) + " " + knowledgeRow(ds).split(" ")[0]);
            mode.set("");
            service("retryKnowledge", "dimension", "2", ds, "fvalue", true);
            ThreadPools.awaitIdle();
            // With no special mode the retry stores all 25 values and ends with status 1 and
            // business id 25.
            assertEquals("25 1 25", service("count", ds) + " " + knowledgeRow(ds));
        } finally {
            DB.execute(CBIConstant.DB_ROUTE, "update t_gai_cbi_config set furl = ?", new Object[]{url});
            embedding.stop(0);
            DB.execute(CBIConstant.DB_ROUTE, "drop table " + values);
        }
    }

    private static String knowledgeRow(String ds) {
        // Status and business id joined by a space; null when the data set has no dimension
        // knowledge.
        return DB.query(CBIConstant.DB_ROUTE, "select fstatus || ' ' || fbusinessid from t_gai_cbi_knowledge where fsign = ? and ftype = 'dimension'",
                new Object[]{ds}, rs -> rs.next() ? rs.getString(1) : null);
    }

    private static Object service(String method, Object... args) {
        // Calls a SearchService method of the ai/chatbi app by name, passing the args in order.
        return DispatchServiceHelper.invokeBizService("ai", "chatbi", "SearchService", method, args);
    }
}
