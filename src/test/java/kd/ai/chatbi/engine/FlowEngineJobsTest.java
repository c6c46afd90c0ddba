/*
 * Drives the workflow engine from end to end on YAML workflows loaded from test resources into
 * t_cbi_workflow. It covers chat through FlowAiChatService, the event stream of the open runner,
 * direct FlowEngineRunner runs, push nodes, the LLM callback route, internal API, LLM and code
 * nodes, sub-workflow tools and the preset workflows seeded at start. Streamed output is collected
 * by draining a ChatBiSSEIterator fed through an SSEPrintWriter. Node results are read back from
 * t_cbi_workflow_log, which is written asynchronously and so is polled with awaitRows.
 */
package kd.ai.chatbi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.enums.ChatServiceEnum;
import kd.ai.chatbi.common.help.AiChatCacheHelper;
import kd.ai.chatbi.common.sse.ChatBiSSEIterator;
import kd.ai.chatbi.common.sse.SSEPrintWriter;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.engine.aicc.model.LLMCallbackMessage;
import kd.ai.chatbi.engine.aicc.util.LocalCacheUtil;
import kd.ai.chatbi.service.chat.impl.FlowAiChatService;
import kd.ai.chatbi.utils.CacheUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.launcher.Launcher;

/**
 * The workflow jobs, run through the runners on workflows (src/test/resources/flowjobs)
 * and rows made here. The LLM platform stand-in answers with the last user message.
 */
class FlowEngineJobsTest {
    /**
     * These are the ids of the workflow rows stored once in setUp and shared by all tests; each is
     * also reachable by the number T- followed by the id.
     */
    private static long chatFlow, codeFlow, failFlow, pushFlow;

    @BeforeAll
    static void setUp() throws Exception {
        DB.applySchema();
        // Deleting first leaves one default LLM number row, even when the schema has kept rows
        // from earlier runs.
        DB.execute(CBIConstant.DB_ROUTE, "delete from t_cbi_config where fcode = 'cbi_aicc_llm_default_number'");
        DB.execute(CBIConstant.DB_ROUTE, "insert into t_cbi_config (fid, fcode, fenable, ftype, fvalue) values (?, 'cbi_aicc_llm_default_number', '1', '1', 'aicc-default')",
                new Object[]{ID.genLongId()});
        chatFlow = workflow("chat.yml");
        codeFlow = workflow("code_tool.yml");
        failFlow = workflow("failing.yml");
        pushFlow = workflow("push.yml");
        // Binds node c3 of code_tool.yml to a stored echo_tool workflow as a tool of type
        // workflow. The tool row takes the parent workflow's id as fid, plus a fresh entry id.
        DB.execute(CBIConstant.DB_ROUTE, "insert into t_cbi_workflow_tool (fid, fentryid, fseq, ftool_nodeid, ftool_model, ftool_type) values (?, ?, 1, 'c3', ?, 'workflow')",
                new Object[]{codeFlow, ID.genLongId(), workflow("echo_tool.yml")});
    }

    @Test
    void flowChatStreamsTheAnswerAndTheNextTurnSeesTheConversationVariable() throws Exception {
        // A fresh session per test keeps the conversation variables of other tests out of the
        // lookup.
        String session = "s-" + ID.genLongId();
        AiChatMessageVO first = vo(session, "本月销售额", chatFlow);
        chat(first);
        // The first turn has no earlier value, shown as 无, and its internal API call answered 200.
        assertEquals("答：本月销售额（上次：无）|接口：200", text(first));
        // The conversation variable is stored asynchronously, so the test waits for its row before
        // the next turn, which must read it back as 本月销售额.
        awaitRows("select count(*) from t_cbi_workflow_conversation where fconversationid = ?", session, 1);
        // the next turn names its workflow by number
        AiChatMessageVO next = byNumber(vo(session, "上月呢", chatFlow), "T-" + chatFlow);
        chat(next);
        assertEquals("答：上月呢（上次：本月销售额）|接口：200", text(next));
        // an unknown workflow number runs nothing
        AiChatMessageVO unknown = byNumber(vo(session, "本月销售额", chatFlow), "WF-none");
        // Nothing is streamed and isError stays false, so an unknown number is not reported as a
        // failure.
        assertTrue(chat(unknown).isEmpty() && !unknown.isError());
    }

    @Test
    void aVariableSetBeforeTwentyLaterWritesIsStillSeen() throws Exception {
        String session = "s-" + ID.genLongId();
        chat(vo(session, "本月销售额", chatFlow));
        awaitRows("select count(*) from t_cbi_workflow_conversation where fconversationid = ?", session, 1);
        // Twenty rows of another variable, each stamped one more minute into the future, come
        // after the stored one. The lookup must still find the earlier variable among them.
        for (int i = 1; i <= 20; i++) {
            DB.execute(CBIConstant.DB_ROUTE, "INSERT INTO t_cbi_workflow_conversation (fid, fconversationid, fvariableid, fcontent, fcreatetime) VALUES (?, ?, 'cv-other', ?, ?)",
                    new Object[]{ID.genLongId(), session, "{\"id\":\"cv-other\",\"name\":\"other\",\"value\":" + i + "}", new Timestamp(System.currentTimeMillis() + 60000L * i)});
        }
        AiChatMessageVO next = vo(session, "上月呢", chatFlow);
        chat(next);
        assertEquals("答：上月呢（上次：本月销售额）|接口：200", text(next));
    }

    @Test
    void openRunWritesMessageEventsThenMessageEnd() throws Exception {
        // agentBoundTo links an agent to the workflow id through a connection row and an agent
        // row; the open runner finds the workflow from agentId.
        long agent = agentBoundTo(String.valueOf(chatFlow));
        List<String> events = open("{\"inputs\":{\"requestId\":\"o-" + agent + "\",\"agentId\":" + agent + ",\"chatType\":\"askData\",\"topic_id\":\"5\"},\"query\":\"各区域利润\"}");
        // The last event must be message_end. It is removed, so answers sees only message events
        // and can require every one of them to be a message.
        assertEquals("message_end", JSONObject.parseObject(events.remove(events.size() - 1)).getString("event"));
        assertEquals("答：各区域利润（上次：无）|接口：200", answers(events));
        // a failing node: an error event, and no other message (the code error is not a missing python3)
        long failing = agentBoundTo(String.valueOf(failFlow));
        List<String> failed = open("{\"inputs\":{\"requestId\":\"o-" + failing + "\",\"agentId\":" + failing + "},\"query\":\"x\"}");
        List<String> names = new ArrayList<>();
        failed.forEach(f -> names.add(JSONObject.parseObject(f).getString("event")));
        // The order is fixed: the failed run still emits one message, then the error, then
        // message_end.
        assertEquals("[message, error, message_end]", names.toString());
        assertTrue(JSONObject.parseObject(failed.get(1)).getString("message").startsWith("Node 出错代码 run failed: Code run failed: Traceback"));
        // the events echo the request's inputs, not the session token and gateway auth added to them
        assertFalse(JSONObject.parseObject(failed.get(1)).getJSONObject("inputs").containsKey("chatSessionId"), failed.get(1));
        assertFalse(JSONObject.parseObject(failed.get(2)).getJSONObject("inputs").containsKey("access_token"), failed.get(2));
        // A workflow id without a workflow row makes the open runner throw KDBizException instead
        // of streaming an error event.
        long unbound = agentBoundTo(String.valueOf(ID.genLongId()));
        KDBizException e = assertThrows(KDBizException.class, () -> open("{\"inputs\":{\"requestId\":\"o-" + unbound + "\",\"agentId\":" + unbound + "},\"query\":\"利润\"}"));
        assertEquals("load difyYamlFile from database error: empty", e.getMessage());
    }

    @Test
    void pushNodeWritesToTheWriterCachedForTheRequestAndReportsAnUnknownOne() throws Exception {
        StringWriter pushed = new StringWriter();
        AiChatMessageVO target = new AiChatMessageVO();
        target.setRequestId("push-" + ID.genLongId());
        // Caches a writer and a VO under one request id; the push node finds them through its
        // pushTo input.
        AiChatCacheHelper.cachePrintWriter(target.getRequestId(), new PrintWriter(pushed));
        AiChatCacheHelper.cacheAiChatVo(target.getRequestId(), target);

        // 推送：200 shows that the push node's call answered 200.
        assertEquals("推送：200", text(run(pushFlow, "库存", "pushTo", target.getRequestId())));
        assertTrue(pushed.toString().contains("\"content\":\"正在查询库存\""), pushed.toString());
        AiChatMessageVO unknown = run(pushFlow, "库存", "pushTo", "no-such-request");
        assertEquals("推送：", text(unknown));
        // With no cached context the push node ends in exception at retry 0, while the run itself
        // completes with an empty push result.
        assertTrue(logs(unknown, 3).get("p2").startsWith("exception 0 未找到请求id对应的上下文"));
    }

    @Test
    void llmCallbackThroughTheServiceRouteFeedsTheTaskQueue() throws Exception {
        // The queue is registered in the local cache under the task id, and the callback puts the
        // results on it in the order they arrive.
        LinkedBlockingQueue<LLMCallbackMessage> queue = new LinkedBlockingQueue<>();
        String task = "task-" + ID.genLongId();
        LocalCacheUtil.putLocalCache(task, queue);
        HttpServer server = Launcher.serve(0);
        try {
            // The body is a list of lists of callback messages, each holding the task id and an
            // SSE data line as its result. The inner quotes are escaped twice, once for the JSON
            // and once for Java.
            String body = "[[{\"id\":\"" + task + "\",\"status\":\"success\",\"result\":\"data: {\\\"choices\\\":[{\\\"delta\\\":{\\\"content\\\":\\\"你好\\\"}}]}\"},"
                    + "{\"id\":\"" + task + "\",\"status\":\"success\",\"result\":\"data: [DONE]\"}]]";
            post("http://127.0.0.1:" + server.getAddress().getPort() + "/kapi/v2/service/ai/chatbi/CbiCallbackService/llmCallback", body);
        } finally {
            // post has already waited for the 200 answer, so the queue holds both results before
            // the server stops and the cache entry is removed.
            server.stop(0);
            LocalCacheUtil.removeLocalCache(task);
        }
        assertEquals("data: {\"choices\":[{\"delta\":{\"content\":\"你好\"}}]}", queue.poll().getResult());
        assertEquals("data: [DONE]", queue.poll().getResult());
    }

    @Test
    void internalApiNodeAnswersWithTheApiResultAndDoesNotRetryABusinessFailure() throws Exception {
        // Waits for five log rows of the run, then reads the row of node http1.
        Map<String, String> ok = logs(run(chatFlow, "利润", "topic_id", "7"), 5);
        assertTrue(ok.get("http1").startsWith("succeeded 0 {"), ok.get("http1"));
        assertTrue(ok.get("http1").contains("\"status_code\":200"), ok.get("http1"));
        // no topic id: the API refuses, and the node ends EXCEPTION at once although it has retries
        Map<String, String> refused = logs(run(chatFlow, "利润", "topic_id", ""), 5);
        assertTrue(refused.get("http1").startsWith("exception 0 Request failed with status code 500"), refused.get("http1"));
        assertTrue(refused.get("http1").contains("主题不能为空"), refused.get("http1"));
    }

    @Test
    void llmNodeUsesTheModelBoundToItsNodeAndFailsWhenThePlatformRefuses() throws Exception {
        long flow = workflow("chat.yml"), service = ID.genLongId();
        // A service row with its own configured model is bound to node llm1 of a new copy of
        // chat.yml, so only that copy uses it.
        DB.execute(CBIConstant.DB_ROUTE, "insert into t_aicc_service (fid, fnumber, fconfigmodel) values (?, ?, 'node-model')", new Object[]{service, "aicc-" + service});
        DB.execute(CBIConstant.DB_ROUTE, "insert into t_cbi_workflow_model (fid, fentryid, fseq, fmodel_nodeid, fmodel_number, fbasedatamodel) values (?, ?, 1, 'llm1', ?, ?)",
                new Object[]{flow, ID.genLongId(), "aicc-" + service, service});
        String llm = logs(run(flow, "毛利率", "topic_id", "7"), 5).get("llm1");
        // The llm1 log row shows the node's own service number and its configured model, not the
        // default number from setUp.
        assertTrue(llm.contains("\"model_mode\":\"node-model\"") && llm.contains("\"model_name\":\"aicc-" + service + "\""), llm);

        // Pointing aicc.reply.file at a missing file makes the LLM call fail. The property is
        // cleared in finally, so later tests get answers again.
        System.setProperty("aicc.reply.file", "/nonexistent/reply.txt");
        try {
            AiChatMessageVO vo = run(chatFlow, "毛利率", "topic_id", "7");
            assertTrue(vo.isError() && vo.getContent().contains("AICC服务调用失败"), vo.getContent());
        } finally {
            System.clearProperty("aicc.reply.file");
        }
    }

    @Test
    void nodeRunsAreLoggedWithRetriesAndAFailedNodeEndsTheRunWithAnError() throws Exception {
        AiChatMessageVO vo = run(failFlow, "x");
        Map<String, String> rows = logs(vo, 4);
        // The TreeMap sorts the node ids; for this input f3 writes no row at all.
        assertEquals("[f1, f2, f4, f5]", rows.keySet().toString());
        // f2 ends in exception at retry index 2, so it was tried again before giving up.
        assertTrue(rows.get("f2").startsWith("exception 2 "), rows.get("f2"));
        assertTrue(rows.get("f5").startsWith("failed 0 Code run failed: Traceback"), rows.get("f5"));
        // The failed code node ends the whole run with an error whose text names the node.
        assertTrue(vo.isError() && vo.getContent().startsWith("Node 出错代码 run failed"), vo.getContent());
        // The history keeps only what was streamed before the failing code node.
        assertEquals("接口失败，", vo.getHistory().toString());
    }

    @Test
    void codeNodeAndSubWorkflowToolRunAndTheToolNodesAreLoggedUnderTheTool() throws Exception {
        AiChatMessageVO vo = run(codeFlow, "abc");
        assertEquals("长度3；子流程收到 ABC", text(vo));
        // Lists the tool-type log rows as node:type:has-provider, sorted by node id; each tool
        // node must carry a non-empty provider id.
        String tool = DB.query(CBIConstant.DB_ROUTE, "select string_agg(fnodeid || ':' || fworkflowtype || ':' || (fproviderid <> ''), ',' order by fnodeid) from t_cbi_workflow_log where fconversationid = ? and fworkflowtype = 'tool'",
                new Object[]{vo.getRequestId()}, rs -> rs.next() ? rs.getString(1) : null);
        assertEquals("t1:tool:true,t2:tool:true,t3:tool:true", tool);
    }

    @Test
    void startSeedsThePresetWorkflowsAndTheyRun() throws Exception {
        // Clears the workflow init cache entry before appStarted, so the seeding is not skipped
        // because of an earlier start in this process.
        CacheUtils.remove("workflow", "workflow_init_cache");
        // One second of slack: only the fmodifydate of 10001 is compared with this time, showing
        // that seeding rewrote that row during this start.
        Timestamp started = new Timestamp(System.currentTimeMillis() - 1000);
        Launcher.appStarted();
        assertEquals("10001 WF-chatbi_assistant true,10002 WF-topic_query,10004 WF-followup_question", DB.query(CBIConstant.DB_ROUTE,
                "select string_agg(fid || ' ' || fnumber || case when fid = 10001 then ' ' || (fmodifydate >= ?) else '' end, ',' order by fid) from t_cbi_workflow where fid in (10001, 10002, 10004) and fispreset = '1'",
                new Object[]{started}, rs -> rs.next() ? rs.getString(1) : null));
        // the preset connection is of the type that selects the flow chat
        assertEquals(ChatServiceEnum.FLOW.getType() + " 10001", DB.query(CBIConstant.DB_ROUTE, "select c.ftype || ' ' || c.fworkflowid from t_gai_cbi_assistant_conn c join t_cbi_assistant a on a.fid = c.fid where a.fnumber = 'ChatBI-001' and c.fispreset = '1'",
                null, rs -> rs.next() ? rs.getString(1) : null));
        // the preset LLM nodes take the general model of the LLM settings
        DB.execute(CBIConstant.DB_ROUTE, "delete from t_aicc_service where fnumber = 'aicc-general'");
        DB.execute(CBIConstant.DB_ROUTE, "insert into t_aicc_service (fid, fnumber, fconfigmodel) values (?, 'aicc-general', 'general-model')", new Object[]{ID.genLongId()});
        // Updates the settings row if one exists and inserts one otherwise, so the general model
        // is set either way.
        if (DB.update(CBIConstant.DB_ROUTE, "update t_gai_cbi_config set fgeneralllm = 'aicc-general'", null) == 0) {
            DB.execute(CBIConstant.DB_ROUTE, "insert into t_gai_cbi_config (fid, fgeneralllm) values (?, 'aicc-general')", new Object[]{ID.genLongId()});
        }
        // Runs preset 10001 through the open runner; its answer echoes the query.
        long agent = agentBoundTo("10001");
        List<String> events = open("{\"inputs\":{\"requestId\":\"p-" + agent + "\",\"agentId\":" + agent + ",\"chatType\":\"askData\"},\"query\":\"有哪些主题\"}");
        assertEquals("message_end", JSONObject.parseObject(events.remove(events.size() - 1)).getString("event"));
        assertEquals("有哪些主题", answers(events));
        // the tool's sub-workflow called the topic API (its answer depends on the topics there are)
        Map<String, String> tool = logs("p-" + agent, 7);
        // The row of the tool's sub-workflow is keyed by its numeric node id from the preset YAML.
        assertTrue(tool.get("1720000001002").contains("/kapi/v2/cbi/cbi/getallUserfulTopic"), tool.get("1720000001002"));
        // the follow-up preset, through the in-process runner
        assertEquals("上月呢", text(run(10004L, "上月呢")));
    }

    // ---- helpers

    private static long workflow(String file) throws Exception {
        // Reads the YAML resource as UTF-8 and stores it with fstatus '1' and the number T- plus
        // the id.
        long id = ID.genLongId();
        String content;
        try (InputStream in = FlowEngineJobsTest.class.getResourceAsStream("/flowjobs/" + file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // read returns -1 at the end of the stream; with a non-empty buffer it never returns
            // 0, so the loop ends only at the end of the stream.
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
            content = new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
        DB.execute(CBIConstant.DB_ROUTE, "insert into t_cbi_workflow (fid, fnumber, fname, fstatus, fcontent) values (?, ?, ?, '1', ?)",
                new Object[]{id, "T-" + id, file, content});
        return id;
    }

    private static long agentBoundTo(String workflowId) {
        long agent = ID.genLongId(), entry = ID.genLongId();
        // The connection row's entry id is reused as both fpkid and fentryid of the agent row,
        // which links the two. The agent id returned is its fbasedataid, the value passed as
        // agentId.
        DB.execute(CBIConstant.DB_ROUTE, "insert into t_gai_cbi_assistant_conn (fid, fentryid, fadapt, fenable, ftype, fworkflowid) values (?, ?, 'agent', '1', 'workflowengine', ?)",
                new Object[]{ID.genLongId(), entry, workflowId});
        DB.execute(CBIConstant.DB_ROUTE, "insert into t_gai_cbi_assistant_agent (fpkid, fentryid, fbasedataid) values (?, ?, ?)", new Object[]{entry, entry, agent});
        return agent;
    }

    private static AiChatMessageVO vo(String session, String query, long workflowId) {
        // Every VO names its workflow by id in authConfig, with type workflowengine. extend marks
        // the input as text and later receives the start-node inputs.
        AiChatMessageVO vo = new AiChatMessageVO();
        vo.setRequestId("rq-" + ID.genLongId());
        vo.setSessionId(session);
        vo.setContent(query);
        vo.setTopicId("999");
        vo.setHistory(new StringBuilder());
        Map<String, Object> extend = new HashMap<>();
        extend.put("messageInputType", "text");
        vo.setExtend(extend);
        JSONObject auth = new JSONObject();
        auth.put("workflowid", String.valueOf(workflowId));
        auth.put("type", "workflowengine");
        vo.setAuthConfig(auth);
        return vo;
    }

    private static AiChatMessageVO byNumber(AiChatMessageVO vo, String workflowNumber) {
        // Swaps the id for a number, so the service has to find the workflow by its number.
        vo.getAuthConfig().remove("workflowid");
        vo.getAuthConfig().put("workflowNumber", workflowNumber);
        return vo;
    }

    /** FlowAiChatService.chat; the streamed contents are kept in the VO's history. */
    private static List<String> chat(AiChatMessageVO vo) {
        ChatBiSSEIterator it = new ChatBiSSEIterator(200);
        new FlowAiChatService().chat(vo, new SSEPrintWriter(it));
        return drain(it);
    }

    /** FlowEngineRunner.start with the given start-node inputs. */
    private static AiChatMessageVO run(long workflowId, String query, String... inputs) throws Exception {
        AiChatMessageVO vo = vo("s-" + ID.genLongId(), query, workflowId);
        // inputs come as name and value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the missing value.
        for (int i = 0; i < inputs.length; i += 2) {
            vo.getExtend().put(inputs[i], inputs[i + 1]);
        }
        ChatBiSSEIterator it = new ChatBiSSEIterator(200);
        new FlowEngineRunner(vo, new SSEPrintWriter(it), query, vo.getExtend(), new HashMap<>(), "", String.valueOf(workflowId)).start();
        // The stream is read to its end before the VO, with its history and error flag, is
        // returned.
        drain(it);
        return vo;
    }

    private static List<String> open(String params) throws Exception {
        ChatBiSSEIterator it = new ChatBiSSEIterator(200);
        new FlowEngineOpenRunner().start(params, new SSEPrintWriter(it));
        return drain(it);
    }

    /** The answers of the message events, joined; every event must be a message. */
    private static String answers(List<String> events) {
        StringBuilder answer = new StringBuilder();
        for (String e : events) {
            // Any event that is not a message fails the test, with the event text as the message.
            assertEquals("message", JSONObject.parseObject(e).getString("event"), e);
            answer.append(JSONObject.parseObject(e).getString("answer"));
        }
        return answer.toString();
    }

    private static String text(AiChatMessageVO vo) {
        return vo.getHistory().toString();
    }

    private static List<String> drain(ChatBiSSEIterator it) {
        List<String> out = new ArrayList<>();
        while (it.hasNext()) {
            out.add(it.next());
        }
        return out;
    }

    private static Map<String, String> logs(AiChatMessageVO vo, int count) throws InterruptedException {
        return logs(vo.getRequestId(), count);
    }

    /** The run's main-flow log rows (written asynchronously) by node: "status retryIndex error-or-outputs". */
    private static Map<String, String> logs(String requestId, int count) throws InterruptedException {
        String sql = "select count(*) from t_cbi_workflow_log where fconversationid = ?";
        awaitRows(sql, requestId, count);
        // Each row becomes status, retry index, error or else outputs, then outputs and process
        // data, keyed by node id in sorted order. A check on the start of the string therefore
        // sees the error when there is one and the outputs otherwise.
        return DB.query(CBIConstant.DB_ROUTE, "select fnodeid, fstatus, fretryindex, ferror, foutputs, fprocessdata from t_cbi_workflow_log where fconversationid = ?",
                new Object[]{requestId}, rs -> {
                    Map<String, String> rows = new TreeMap<>();
                    while (rs.next()) {
                        rows.put(rs.getString(1), rs.getString(2) + " " + rs.getInt(3) + " "
                                + (rs.getString(4) != null ? rs.getString(4) : rs.getString(5)) + " " + rs.getString(5) + " " + rs.getString(6));
                    }
                    return rows;
                });
    }

    private static void awaitRows(String countSql, String key, int count) throws InterruptedException {
        // Polls up to 50 times, 100 ms apart, for about five seconds. On timeout it returns
        // quietly and leaves the failure to the caller's assertions.
        for (int i = 0; i < 50 && DB.query(CBIConstant.DB_ROUTE, countSql, new Object[]{key}, rs -> rs.next() ? rs.getInt(1) : 0) < count; i++) {
            Thread.sleep(100);
        }
    }

    private static void post(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode waits for the server's answer, so the callback has been answered before
        // the caller goes on.
        assertEquals(200, c.getResponseCode());
    }
}
