package kd.ai.chatbi.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.launcher.Launcher;

/** A chat turn through each remote back end (agent platform, Dify) of the start, and its refusals. */
class ChatServiceFactoryTest {

    private static final long AGENT = 9100L, DIFY = 9200L;
    private static HttpServer start;

    @BeforeAll
    static void setUp() throws Exception {
        DB.applySchema();
        start = Launcher.serve(0);
        String domain = "http://localhost:" + start.getAddress().getPort();
        DB.execute(CBIConstant.DB_ROUTE, "delete from t_cbi_agent_base where fid in (?, ?)", new Object[]{AGENT, DIFY});
        DB.execute(CBIConstant.DB_ROUTE, "delete from t_gai_cbi_assistant_conn where fentryid in (?, ?)", new Object[]{AGENT, DIFY});
        DB.execute(CBIConstant.DB_ROUTE, "delete from t_gai_cbi_assistant_agent where fentryid in (?, ?)", new Object[]{AGENT, DIFY});
        for (long id : new long[]{AGENT, DIFY}) {
            DB.execute(CBIConstant.DB_ROUTE, "insert into t_cbi_agent_base (fid, fname, fnumber, fstatus) values (?, ?, ?, 'announced')", new Object[]{id, "agent" + id, "a" + id});
            DB.execute(CBIConstant.DB_ROUTE, "insert into t_gai_cbi_assistant_conn (fid, fentryid, fadapt, fenable, ftype, fdomain, fapikey, fphone, fappid, faccountid, fassistantnumber)"
                    + " values (?, ?, 'agent', '1', ?, ?, 'key', '13800000000', 'cbi', '1', 'as1')", new Object[]{id, id, id == AGENT ? "agent" : "dify", domain});
            DB.execute(CBIConstant.DB_ROUTE, "insert into t_gai_cbi_assistant_agent (fentryid, fbasedataid) values (?, ?)", new Object[]{id, id});
        }
    }

    @AfterAll
    static void tearDown() {
        start.stop(0);
    }

    @ParameterizedTest
    @ValueSource(longs = {AGENT, DIFY})
    void chatTurnStreamsTheEchoAndLeavesItsRecords(long agentId) throws Exception {
        AiChatMessageVO vo = message(agentId, "how many orders in May?");
        StringWriter out = new StringWriter();
        ChatServiceFactory.chat(vo, new PrintWriter(out));
        assertEquals("how many orders in May?", answer(out.toString()));
        assertEquals(1L, waitForRows("t_cbi_chat_record", vo.getRequestId(), 1));
        assertEquals(2L, waitForRows("t_cbi_chat_record_ts", vo.getRequestId(), 2));

        AiChatMessageVO again = message(agentId, "again");
        again.setRequestId(vo.getRequestId());
        KDBizException refused = assertThrows(KDBizException.class, () -> ChatServiceFactory.chat(again, new PrintWriter(new StringWriter())));
        assertEquals("不能重复请求！", refused.getMessage());
    }

    @Test
    void userWithoutViewRightOnTheAgentIsRefused() {
        System.setProperty("chatbi.viewDeniedUsers", "424242");
        RequestContext.get().setCurrUserId(424242L);
        try {
            KDBizException refused = assertThrows(KDBizException.class,
                    () -> ChatServiceFactory.chat(message(AGENT, "orders?"), new PrintWriter(new StringWriter())));
            assertEquals(CBIErrorEnum.USER_AUTH_ERROR.getErrorCode(), refused.getErrorCode().getCode());
        } finally {
            RequestContext.get().setCurrUserId(1L);
            System.clearProperty("chatbi.viewDeniedUsers");
        }
    }

    private static AiChatMessageVO message(long agentId, String question) {
        AiChatMessageVO vo = new AiChatMessageVO();
        vo.setRequestId(UUID.randomUUID().toString());
        vo.setSessionId(UUID.randomUUID().toString());
        vo.setTopicId(String.valueOf(agentId));
        vo.setType("agent");
        vo.setContent(Base64.getEncoder().encodeToString(question.getBytes(StandardCharsets.UTF_8)));
        Map<String, Object> extend = new HashMap<>();
        extend.put("messageInputType", "text");
        vo.setExtend(extend);
        return vo;
    }

    /** The streamed message contents, joined. */
    private static String answer(String stream) {
        StringBuilder answer = new StringBuilder();
        for (String line : stream.split("\r?\n")) {
            if (line.startsWith("data: ")) {
                answer.append(JSONObject.parseObject(line.substring(6)).getJSONObject("messageContent").getString("content"));
            }
        }
        return answer.toString();
    }

    private static long waitForRows(String table, String requestId, long expected) throws InterruptedException {
        long rows = 0;
        for (int i = 0; i < 50 && rows < expected; i++) {
            Thread.sleep(100);
            rows = DB.query(CBIConstant.DB_ROUTE, "select count(*) from " + table + " where frequest_id = ?", new Object[]{requestId},
                    rs -> rs.next() ? rs.getLong(1) : 0L);
        }
        return rows;
    }
}
