/*
 * Checks that metric and dimension knowledge, once embedded by the vector task, can be found by
 * similarity search through SearchController for each of the three search types. setUp builds one
 * announced topic over a data set table of three region values, field configs with synonyms, and
 * two knowledge rows in status '0'. It then runs KnowledgeVectorTask with sync set and polls until
 * both rows reach status '1'. The embedding server started first must stay up for the task and for
 * every search, so it is only stopped in tearDown.
 */
package kd.ai.chatbi.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.vo.KnowledgeVO;
import kd.ai.chatbi.common.vo.SearchParamVO;
import kd.ai.chatbi.schedule.KnowledgeVectorTask;
import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.bos.launcher.Launcher;

/** Vector search of topic knowledge that the vector task has written. */
class SearchControllerTest {

    private static HttpServer start;

    private static long topicId;

    private static String table;

    @BeforeAll
    static void setUp() throws Exception {
        // Started before anything else, since both the vector task and the searches embed text
        // through it; the handle is kept so tearDown can stop it.
        start = EmbeddingFixture.start();
        topicId = ID.genLongId();
        long dataSetId = ID.genLongId();
        // The topic is inserted as 'announced' and points at the data set id generated just above;
        // the data set row itself is inserted further down.
        DB.execute(CBIConstant.DB_ROUTE, "insert into t_gai_cbi_single_scheme (fid, fname, fstatus, ftype, fdatasetid) values (?, '经营分析', 'announced', '1', ?)", new Object[]{topicId, dataSetId});
        // An ODS data set over a table of region values.
        table = "t_test_sales_" + dataSetId;
        DB.execute(CBIConstant.DB_ROUTE, "create table " + table + " (fid BIGINT, fregion VARCHAR, fmodifytime TIMESTAMP)");
        for (String region : new String[]{"华东", "华南", "西北"}) {
            // Each region row is dated one day back, so its modify time lies before the moment the
            // task runs.
            DB.execute(CBIConstant.DB_ROUTE, "insert into " + table + " (fid, fregion, fmodifytime) values (?, ?, now() - interval '1 day')", new Object[]{ID.genLongId(), region});
        }
        DB.execute(CBIConstant.DB_ROUTE, "insert into t_gai_cbi_dataset (fid, fname, fsourcetype, ftablename) values (?, '销售数据', '2', ?)", new Object[]{dataSetId, table});
        // Each entry is field code, field name, synonym and indicator; the name goes to both the
        // meta and the field config, the synonym only to the field config.
        String[][] fields = {{"famount", "销售额", "营业额", "METRIC"}, {"fprofit", "利润总额", "净利", "METRIC"}, {"fregion", "地区", "区域", "DIMENSION"}};
        for (String[] f : fields) {
            long metaId = ID.genLongId();
            DB.execute(CBIConstant.DB_ROUTE, "insert into t_gai_cbi_dataset_meta (fentryid, fid, ffieldcode, ffieldname, fdisplayname) values (?, ?, ?, ?, ?)", new Object[]{metaId, dataSetId, f[0], f[1], f[1]});
            DB.execute(CBIConstant.DB_ROUTE, "insert into t_gai_cbi_fieldconfig (fentryid, fid, ffieldid, fname, fsynonyms, findicator) values (?, ?, ?, ?, ?, ?)", new Object[]{ID.genLongId(), topicId, metaId, f[1], f[2], f[3]});
        }
        // One metric row keyed by the topic and one dimension row keyed by the data set and
        // fregion, both at status '0', so a later '1' can only come from the task.
        long metricKnowledge = ID.genLongId(), regionKnowledge = ID.genLongId();
        DB.execute(CBIConstant.DB_ROUTE, "insert into t_gai_cbi_knowledge (fid, fknowledge, ftype, fsign, fstatus) values (?, ?, 'metric', ?, '0')", new Object[]{metricKnowledge, "topic_" + topicId, String.valueOf(topicId)});
        DB.execute(CBIConstant.DB_ROUTE, "insert into t_gai_cbi_knowledge (fid, fknowledge, ftype, fsourcetype, fsign, ffieldcode, fstatus) values (?, ?, 'dimension', '2', ?, 'fregion', '0')", new Object[]{regionKnowledge, "ds_" + dataSetId, String.valueOf(dataSetId)});

        // Both ids go comma-joined in one knowledgeId string, so one task invocation handles both
        // rows.
        Launcher.task(KnowledgeVectorTask.class.getName(), "{\"knowledgeId\":\"" + metricKnowledge + "," + regionKnowledge + "\",\"sync\":\"true\"}");
        // Polls at most 100 times with 100 ms sleeps, about ten seconds, and stops early once both
        // statuses read '1'; if the wait runs out, the assertion below reports both statuses.
        for (int i = 0; i < 100 && !("1".equals(status(metricKnowledge)) && "1".equals(status(regionKnowledge))); i++) {
            Thread.sleep(100);
        }
        assertEquals("1 1", status(metricKnowledge) + " " + status(regionKnowledge));
    }

    @AfterAll
    static void tearDown() {
        // A zero delay stops the server at once.
        start.stop(0);
        DB.execute(CBIConstant.DB_ROUTE, "drop table " + table);
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 2, 3})
    void metricsWrittenByTheVectorTaskAreFoundBySimilarity(int searchType) {
        // The query text is the synonym configured for 销售额, and topK 2 asks for two hits, so only
        // the first hit is checked.
        SearchParamVO param = JSON.parseObject("{\"topicId\":\"" + topicId + "\",\"content\":\"营业额\",\"topK\":2,\"searchType\":" + searchType + "}", SearchParamVO.class);

        List<KnowledgeVO> found = new SearchController().searchMetric(param).getData();

        assertEquals("销售额", found.get(0).getName());
        // The value joins the field name and its synonym with a comma.
        assertEquals("销售额,营业额", found.get(0).getValue());
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 2, 3})
    void dimensionValuesWrittenByTheVectorTaskAreFoundBySimilarity(int searchType) {
        // sourceFieldIds limits the dimension search to fregion, and topK 1 keeps a single value
        // for that field.
        SearchParamVO param = JSON.parseObject("{\"topicId\":\"" + topicId + "\",\"content\":\"华东地区\",\"topK\":1,\"searchType\":" + searchType
                + ",\"sourceFieldIds\":[\"fregion\"]}", SearchParamVO.class);

        Map<String, List<KnowledgeVO>> found = new SearchController().searchDim(param).getData();

        // Results come grouped by field code; the single hit carries the field's config name 地区 as
        // name and the stored region value as value.
        assertEquals("地区 华东", found.get("fregion").stream().map(k -> k.getName() + " " + k.getValue()).collect(Collectors.joining(";")));
    }

    private static String status(long knowledgeId) {
        // Returns null when no knowledge row has the id, which keeps the polling loop waiting.
        return DB.query(CBIConstant.DB_ROUTE, "select fstatus from t_gai_cbi_knowledge where fid = ?", new Object[]{knowledgeId}, rs -> rs.next() ? rs.getString(1) : null);
    }
}
