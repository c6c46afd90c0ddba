/*
 * Drives ChatServiceFactory and the chat services it hands out against a local start that Launcher
 * serves on a free port, which the tests expect to echo each question back as the streamed answer.
 * setUp registers three agents, AGENT, DIFY and FLOW. Each gets a connection row of type agent,
 * dify or workflowengine pointing at that server, with FLOW given no domain, plus a link row;
 * tearDown stops the server. Tests build turns with message and run them either directly or over
 * HTTP through postToSseRoute. They rebuild the answer text with answer and poll the record tables
 * with waitForRows, since the records may not exist yet when a turn returns.
 */
package kd.ai.chatbi.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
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
import kd.ai.chatbi.common.help.AiChatCacheHelper;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.service.chat.AiChatService;
import kd.ai.chatbi.service.chat.AiChatServiceFactory;
import kd.ai.chatbi.service.chat.ChatFeedbacksService;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.launcher.Launcher;
import kd.sys.xkbase.servicehelper.BizMetricsServiceHelper;

/**
 * A chat turn through each remote back end (agent platform, Dify) of the start, its records and refusals; new session, stop
 * and feedback for each back end (agent platform, Dify, workflow); the content check.
 */
class ChatServiceFactoryTest {

    /**
     * Each id serves at once as agent id, connection entry id and link id, so one value names a
     * whole back end.
     */
    private static final long AGENT = 9100L, DIFY = 9200L, FLOW = 9300L;
    /**
     * Started once for the class; its port feeds both the connection domains and the content-check
     * config.
     */
    private static HttpServer start;

    @BeforeAll
    static void setUp() throws Exception {
        DB.applySchema();
        // Port 0 lets the system pick a free port, which is read back below to build the domain.
        start = Launcher.serve(0);
        String domain = "http://localhost:" + start.getAddress().getPort();
        // Rows left with the same ids are removed first so the inserts below don't collide on
        // reruns.
        DB.execute(CBIConstant.DB_ROUTE, "delete from t_cbi_agent_base where fid in (?, ?, ?)", new Object[]{AGENT, DIFY, FLOW});
        DB.execute(CBIConstant.DB_ROUTE, "delete from t_gai_cbi_assistant_conn where fentryid in (?, ?, ?)", new Object[]{AGENT, DIFY, FLOW});
        DB.execute(CBIConstant.DB_ROUTE, "delete from t_gai_cbi_assistant_agent where fentryid in (?, ?, ?)", new Object[]{AGENT, DIFY, FLOW});
        for (long id : new long[]{AGENT, DIFY, FLOW}) {
            DB.execute(CBIConstant.DB_ROUTE, "insert into t_cbi_agent_base (fid, fname, fnumber, fstatus) values (?, ?, ?, 'announced')", new Object[]{id, "agent" + id, "a" + id});
            // The connection type is chosen by id, and FLOW alone gets a null domain; the key,
            // phone, app, account, assistant and workflow values are fixed fixtures.
            DB.execute(CBIConstant.DB_ROUTE, "insert into t_gai_cbi_assistant_conn (fid, fentryid, fadapt, fenable, ftype, fdomain, fapikey, fphone, fappid, faccountid, fassistantnumber, fworkflowid)"
                    + " values (?, ?, 'agent', '1', ?, ?, 'key', '13800000000', 'cbi', '1', 'as1', '10001')", new Object[]{id, id, id == AGENT ? "agent" : id == DIFY ? "dify" : "workflowengine", id == FLOW ? null : domain});
            DB.execute(CBIConstant.DB_ROUTE, "insert into t_gai_cbi_assistant_agent (fpkid, fentryid, fbasedataid) values (?, ?, ?)", new Object[]{id, id, id});
        }
    }

    @AfterAll
    static void tearDown() {
        // A delay of 0 closes the server at once after the last test.
        start.stop(0);
    }

    @ParameterizedTest
    @ValueSource(longs = {AGENT, DIFY})
    void chatTurnStreamsTheEchoAndLeavesItsRecords(long agentId) throws Exception {
        AiChatMessageVO vo = message(agentId, "how many orders in May?");
        StringWriter out = new StringWriter();
        // The StringWriter captures the whole event stream so that answer can rebuild the text.
        ChatServiceFactory.chat(vo, new PrintWriter(out));
        assertEquals("how many orders in May?", answer(out.toString()));
        // One t_cbi_chat_record row and two t_cbi_chat_record_ts rows are expected per request;
        // waitForRows polls because they may still be missing when chat returns.
        assertEquals(1L, waitForRows("t_cbi_chat_record", vo.getRequestId(), 1));
        assertEquals(2L, waitForRows("t_cbi_chat_record_ts", vo.getRequestId(), 2));
        // Exactly one group row is expected for the turn's session id.
        assertEquals(1L, (long) DB.query(CBIConstant.DB_ROUTE, "select count(*) from t_cbi_chat_record_group where fsessionid = ?",
                new Object[]{vo.getSessionId()}, rs -> rs.next() ? rs.getLong(1) : 0L));
        // The metrics helper should have logged the question against the agent's seeded name,
        // "agent" followed by the id.
        assertTrue(BizMetricsServiceHelper.records().stream().anyMatch(m -> m.get("question").equals("how many orders in May?")
                && m.get("agent_name").equals("agent" + agentId)));

        AiChatMessageVO again = message(agentId, "again");
        // Reusing the request id of a finished turn must be refused with the duplicate-request
        // message rather than answered.
        again.setRequestId(vo.getRequestId());
        KDBizException refused = assertThrows(KDBizException.class, () -> ChatServiceFactory.chat(again, new PrintWriter(new StringWriter())));
        assertEquals("不能重复请求！", refused.getMessage());
    }

    @Test
    void chatTurnStreamsThroughTheStartsSseRoute() throws Exception {
        assertEquals("sales by region?", answer(postToSseRoute(message(AGENT, "sales by region?"))));
        // Agent 9999 was never seeded, so the route answers with a single refusal event instead of
        // a stream.
        String refusal = postToSseRoute(message(9999L, "sales?")).trim();
        // substring(6) drops the six-character "data: " prefix, leaving the JSON that carries
        // errorCode.
        assertEquals(CBIErrorEnum.CHAT_TOPIC_ERROR.getErrorCode(), JSONObject.parseObject(refusal.substring(6)).getString("errorCode"));
    }

    @ParameterizedTest
    @ValueSource(longs = {AGENT, DIFY, FLOW})
    void newSessionAnswersAndChatStopMarksTheRequestStopped(long agentId) {
        AiChatMessageVO vo = message(agentId, "stop");
        vo.setStop(true);
        // The factory picks the service from the message, so each parameter exercises a different
        // back end's newSession and chatStop.
        AiChatService service = AiChatServiceFactory.getAiChatService(vo);
        assertNotNull(((Map<?, ?>) service.newSession(vo)).get("sessionId"));
        service.chatStop(vo);
        // The stop is checked through the shared cache by request id, not through the service.
        assertTrue(AiChatCacheHelper.isRequestStop(vo.getRequestId()));
    }

    @ParameterizedTest
    @ValueSource(longs = {AGENT, DIFY, FLOW})
    void feedbackIsKeptOnTheChatRecord(long agentId) throws Exception {
        AiChatMessageVO vo = message(agentId, "orders by month?");
        ChatServiceFactory.chat(vo, new PrintWriter(new StringWriter()));
        // The feedback needs the turn's chat record to attach to, so the turn's rows are awaited
        // first.
        waitForRows("t_cbi_chat_record_ts", vo.getRequestId(), 2);
        Map<String, Object> feedback = new HashMap<>();
        feedback.put("requestId", vo.getRequestId());
        feedback.put("type", "1");
        feedback.put("content", "wrong month");
        feedback.put("contentType", "1");
        feedback.put("bizType", "agent");
        // The feedback names the turn only by its request id.
        new ChatFeedbacksService().feedbacks(feedback);
        // Feedback type "1" is expected to show as 2 on the chat record, with the text landing in
        // t_cbi_chat_feedback, joined through fimrecordid.
        assertEquals("2 wrong month", DB.query(CBIConstant.DB_ROUTE, "select r.ffeedbacktype, f.fcontent from t_cbi_chat_record r"
                + " join t_cbi_chat_feedback f on f.fimrecordid = r.fid where r.frequest_id = ?", new Object[]{vo.getRequestId()},
                rs -> rs.next() ? rs.getString(1) + " " + rs.getString(2) : null));
    }

    @Test
    void contentCheckRefusesWhatTheCheckServiceFlags() throws Exception {
        // The check is expected to flag text containing the single word in this file, attack.
        Path words = Files.createTempFile("words", ".txt");
        Files.write(words, Collections.singletonList("attack"));
        System.setProperty("yidun.words.file", words.toString());
        // Enables the check under the config code as it stands, pointing its protocol, server and
        // port at the local start.
        DB.execute(CBIConstant.DB_ROUTE, "insert into t_cbi_config (fid, fcode, fenable, fvalue) values (9100, 'cbi_checlLagel_word_isable', '1', ?)",
                new Object[]{"{\"protocol\":\"http\",\"server\":\"127.0.0.1\",\"port\":\"" + start.getAddress().getPort() + "\",\"appconnectionid\":\"a\",\"businessid\":\"b\"}"});
        try {
            // a text over 10000 characters is checked in parts; the flagged word is in the second
            String longText = String.join("", Collections.nCopies(1100, "plan a budget。")) + " plan an attack";
            // The short flagged question goes through both AGENT and DIFY; the long one goes
            // through DIFY alone.
            for (AiChatMessageVO vo : new AiChatMessageVO[]{message(AGENT, "plan an attack"), message(DIFY, "plan an attack"), message(DIFY, longText)}) {
                KDBizException refused = assertThrows(KDBizException.class, () -> ChatServiceFactory.chat(vo, new PrintWriter(new StringWriter())));
                assertEquals(CBIErrorEnum.CHAT_AGENT_INPUT_SENSITIVE_MSG_ERROR.getErrorCode(), refused.getErrorCode().getCode());
            }
            StringWriter out = new StringWriter();
            // A text without the word must still pass and be echoed, so the check does not refuse
            // everything.
            ChatServiceFactory.chat(message(DIFY, "plan a budget"), new PrintWriter(out));
            assertEquals("plan a budget", answer(out.toString()));
        } finally {
            // Cleanup runs even when an assertion fails, so later tests run without the check.
            DB.execute(CBIConstant.DB_ROUTE, "delete from t_cbi_config where fid = 9100", new Object[0]);
            System.clearProperty("yidun.words.file");
        }
    }

    @Test
    void userWithoutViewRightOnTheAgentIsRefused() {
        // The property lists user 424242 as denied, and the current user is switched to that id.
        System.setProperty("chatbi.viewDeniedUsers", "424242");
        RequestContext.get().setCurrUserId(424242L);
        try {
            KDBizException refused = assertThrows(KDBizException.class,
                    () -> ChatServiceFactory.chat(message(AGENT, "orders?"), new PrintWriter(new StringWriter())));
            assertEquals(CBIErrorEnum.USER_AUTH_ERROR.getErrorCode(), refused.getErrorCode().getCode());
        } finally {
            // Restores user 1 and clears the property so the other tests keep their view right.
            RequestContext.get().setCurrUserId(1L);
            System.clearProperty("chatbi.viewDeniedUsers");
        }
    }

    /**
     * Every call makes new request, session and group ids, so turns share no records unless a test
     * copies an id across.
     */
    private static AiChatMessageVO message(long agentId, String question) {
        AiChatMessageVO vo = new AiChatMessageVO();
        vo.setRequestId(UUID.randomUUID().toString());
        vo.setSessionId(UUID.randomUUID().toString());
        vo.setGroupId(UUID.randomUUID().toString());
        vo.setTopicId(String.valueOf(agentId));
        vo.setType("agent");
        // The question is sent as Base64 of its UTF-8 bytes.
        vo.setContent(Base64.getEncoder().encodeToString(question.getBytes(StandardCharsets.UTF_8)));
        Map<String, Object> extend = new HashMap<>();
        extend.put("messageInputType", "text");
        vo.setExtend(extend);
        return vo;
    }

    /** The event stream that the start's SSE route answers for a chat turn. */
    private static String postToSseRoute(AiChatMessageVO vo) throws Exception {
        // Posts the message as JSON to the SSE service route, with the SSE service class named in
        // svc.
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + start.getAddress().getPort()
                + "/kapi/v2/sse/service?svc=kd.ai.chatbi.common.sse.ChatBiChatSSEService").openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(JSONObject.toJSONString(vo).getBytes(StandardCharsets.UTF_8));
        // The route must answer as a UTF-8 event stream.
        assertEquals("text/event-stream;charset=UTF-8", http.getContentType());
        // The \A delimiter matches only at the start of input, so next() returns the whole body as
        // one token.
        return new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** The streamed message contents, joined. */
    private static String answer(String stream) {
        StringBuilder answer = new StringBuilder();
        // Lines may end in CRLF or LF. Only data lines carry JSON, and each contributes its
        // messageContent.content, so the chunks of one turn join into the full answer.
        for (String line : stream.split("\r?\n")) {
            if (line.startsWith("data: ")) {
                answer.append(JSONObject.parseObject(line.substring(6)).getJSONObject("messageContent").getString("content"));
            }
        }
        return answer.toString();
    }

    /**
     * Polls every 100 ms at most 50 times, about five seconds, and returns the last count. That
     * count may still be below expected, in which case the caller's assertion reports the
     * shortfall.
     */
    private static long waitForRows(String table, String requestId, long expected) throws InterruptedException {
        long rows = 0;
        // Sleeps before each query, and the loop ends as soon as the count reaches expected.
        for (int i = 0; i < 50 && rows < expected; i++) {
            Thread.sleep(100);
            rows = DB.query(CBIConstant.DB_ROUTE, "select count(*) from " + table + " where frequest_id = ?", new Object[]{requestId},
                    rs -> rs.next() ? rs.getLong(1) : 0L);
        }
        return rows;
    }
}
