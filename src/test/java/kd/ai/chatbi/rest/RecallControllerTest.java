/*
 * Writes keyword indexes through RecallController directly, then recalls them, deletes them and
 * reads their source data, with the EmbeddingFixture host running for the whole class. Writes and
 * deletes are allowed only for indexes named tools_ and only while the cbi_write_tools_index
 * config holds true. setUp sets that value, and one test flips it and restores it.
 */
package kd.ai.chatbi.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.vo.RecallWriteVO;
import kd.ai.chatbi.recallengine.common.entity.MatchResultDTO;
import kd.ai.chatbi.recallengine.common.entity.RecallResultDTO;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;

/** Keyword recall through the open API: tools_ indexes written, recalled and deleted. */
class RecallControllerTest {

    /**
     * Shared by all tests and stopped in tearDown.
     */
    private static HttpServer start;

    private final RecallController controller = new RecallController();

    @BeforeAll
    static void setUp() throws Exception {
        start = EmbeddingFixture.start();
        setToolsIndex("true");
    }

    @AfterAll
    static void tearDown() {
        if (null != start) {
            start.stop(0);
        }
        DB.execute(CBIConstant.DB_ROUTE, "delete from t_cbi_config where fcode = 'cbi_write_tools_index'");
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 2, 3})
    void writtenKeywordsAreRecalledExactlyAndBySimilarity(int searchType) throws Exception {
        String index = writeMeasures();

        RecallResultDTO result = controller.recallKeyword(index, "各区域的营业额和利润", null, true, 5, searchType, "all", null, null, true).getData();

        // Offsets are inclusive character positions in the query: 区域 sits at 1-2 and 营业额 at 4-6,
        // found through the aliases of 地区 and 销售额.
        assertEquals(Arrays.asList("地区 区域 1-2", "销售额 营业额 4-6"), describe(result.getExactMatch()));
        // 利润 is neither a keyword nor an alias, so it reaches 利润总额 only by similarity, at 8-9.
        assertEquals(Collections.singletonList("利润总额 利润 8-9"), describe(result.getSimilarityMatch()));
        assertEquals("MEASURE", result.getTokens().stream().filter(t -> "营业额".equals(t.getText())).findFirst().get().getType());
        // The similarity markdown for measures is a table holding a row with the keyword and its
        // alias.
        assertTrue(result.getSimilarityMarkdown().get("measure").toString().contains("| 利润总额 | 净利 |"));
    }

    @Test
    void deleteKeywordEmptiesTheIndex() throws Exception {
        String index = writeMeasures();

        assertTrue(controller.deleteKeyword(index).getData());

        // After deletion the nameConfig recall finds nothing, and the index's source data keeps
        // only the systemConfig key.
        RecallResultDTO result = controller.recallKeyword(index, "各区域的营业额和利润", Collections.singletonList("nameConfig"), true, 5, 3, "json", null, null, null).getData();
        assertTrue(result.getExactMatch().isEmpty() && result.getSimilarityMatch().isEmpty());
        assertEquals(Collections.singleton("systemConfig"), ((Map<?, ?>) controller.keywordSourceData(index, null).getData()).keySet());
    }

    @Test
    void onlyToolsIndexesAreWrittenAndOnlyWhenEnabled() throws Exception {
        RecallWriteVO agentIndex = JSON.parseObject("{\"indexName\":\"1234\",\"recallWrites\":[]}", RecallWriteVO.class);
        // While writing is enabled, an index name without the tools_ prefix is still refused for
        // both writes and deletes.
        assertEquals("非法的索引名称", assertThrows(KDBizException.class, () -> controller.writeKeyword(agentIndex)).getMessage());
        assertEquals("非法的索引名称", assertThrows(KDBizException.class, () -> controller.deleteKeyword("1234")).getMessage());
        setToolsIndex("false");
        try {
            RecallWriteVO toolsIndex = JSON.parseObject("{\"indexName\":\"tools_x\",\"recallWrites\":[]}", RecallWriteVO.class);
            assertEquals("不支持写入索引数据", assertThrows(KDBizException.class, () -> controller.writeKeyword(toolsIndex)).getMessage());
            assertEquals("不支持删除索引数据", assertThrows(KDBizException.class, () -> controller.deleteKeyword("tools_x")).getMessage());
        } finally {
            setToolsIndex("true");
        }
    }

    @Test
    void unknownTypesAndOperationsAreRejected() {
        for (String write : new String[]{"{\"type\":\"unknown\",\"operationType\":\"INIT\"}", "{\"type\":\"nameConfig\",\"operationType\":\"MERGE\"}"}) {
            RecallWriteVO vo = JSON.parseObject("{\"indexName\":\"tools_bad\",\"recallWrites\":[" + write + "]}", RecallWriteVO.class);
            // Both an unknown write type and the unknown operation MERGE fail with code 100001,
            // and so does a recall limited to an unknown type.
            assertEquals("100001", assertThrows(KDBizException.class, () -> controller.writeKeyword(vo)).getErrorCode().getCode());
        }
        KDBizException e = assertThrows(KDBizException.class,
                () -> controller.recallKeyword("tools_bad", "营业额", Collections.singletonList("unknown"), false, null, null, null, null, null, null));
        assertEquals("100001", e.getErrorCode().getCode());
    }

    /** Two measures and one dimension, each with an alias, in a fresh tools_ index. */
    private String writeMeasures() throws Exception {
        // A new id on each call keeps each test's index apart from the others.
        String index = "tools_" + ID.genLongId();
        String body = "{\"indexName\":\"" + index + "\",\"recallWrites\":[{\"type\":\"nameConfig\",\"operationType\":\"INIT\",\"value\":["
                + "{\"valueType\":\"measure\",\"content\":[{\"id\":\"1\",\"keyword\":\"销售额\",\"alias\":\"营业额\"},{\"id\":\"2\",\"keyword\":\"利润总额\",\"alias\":\"净利\"}]},"
                + "{\"valueType\":\"dimension\",\"content\":[{\"id\":\"3\",\"keyword\":\"地区\",\"alias\":\"区域\"}]}]}]}";
        // INIT on nameConfig writes two measures and one dimension, and the write must report
        // true.
        assertTrue(controller.writeKeyword(JSON.parseObject(body, RecallWriteVO.class)).getData());
        return index;
    }

    /** "keyword text start-end" per matched content, in order. */
    private static List<String> describe(List<MatchResultDTO> matches) {
        // systemConfig matches are left out, and sorting makes the result independent of match
        // order.
        return matches.stream().filter(m -> !"systemConfig".equals(m.getType()))
                .flatMap(m -> m.getValue().stream()).flatMap(v -> v.getContent().stream())
                .map(c -> c.getKeyword() + " " + c.getText() + " " + c.getStartIndex() + "-" + c.getEndIndex())
                .sorted().collect(Collectors.toList());
    }

    private static void setToolsIndex(String value) {
        // Deleting before inserting leaves exactly one row for the code.
        DB.execute(CBIConstant.DB_ROUTE, "delete from t_cbi_config where fcode = 'cbi_write_tools_index'");
        DB.execute(CBIConstant.DB_ROUTE, "insert into t_cbi_config (fid, fcode, fenable, ftype, fvalue) values (?, 'cbi_write_tools_index', '1', '1', ?)",
                new Object[]{ID.genLongId(), value});
    }
}
