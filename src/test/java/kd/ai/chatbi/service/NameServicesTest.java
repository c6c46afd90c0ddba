/*
 * Calls chatbi services by name as the start's service route does, through DispatchServiceHelper
 * with JSON-array arguments, and checks the results against database rows. Each test gets a
 * freshly generated user id on a new request context. That id is reused in config codes, document
 * codes, secrets, agent ids and data set ids, so rows from other tests or earlier runs cannot
 * match. call turns the JSON text into the argument array, and config inserts t_cbi_config rows
 * for tests that need configuration. Some services are named by factory name and others by class
 * name; one test starts its own server through Launcher to answer HTTP calls.
 */
package kd.ai.chatbi.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import org.apache.commons.codec.digest.DigestUtils;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.service.assistant.AgentAssistantSynService;
import kd.ai.chatbi.common.vo.wechat.WechatJsSdkConfigVO;
import kd.ai.chatbi.utils.CacheUtils;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.DispatchServiceHelper;

/** Services the host's pages reach by name (or by class), called as the start's service route calls them. */
class NameServicesTest {
    /**
     * The current user of the running test, replaced before each test.
     */
    private long user;

    @BeforeAll
    static void schema() {
        DB.applySchema();
    }

    @BeforeEach
    void newUser() {
        // A generated id keeps every row this test writes apart from rows left by other tests and
        // earlier runs.
        user = ID.genLongId();
        RequestContext.create().setCurrUserId(user);
    }

    /** The route's call: JSON arguments, the service by its ServiceFactory name or its class name. */
    private static <T> T call(String service, String method, String jsonArgs) {
        // The app and cloud are fixed to ai and chatbi. The parsed array's elements become the
        // method's arguments in order, and the result is cast to whatever type the caller expects.
        return DispatchServiceHelper.invokeBizService("ai", "chatbi", service, method, JSON.parseArray(jsonArgs).toArray());
    }

    private static void config(String code, String enable, String value) {
        // Every row gets a new generated id and ftype '1'; enable is the text "1" or "0".
        DB.execute(CBIConstant.DB_ROUTE, "INSERT INTO t_cbi_config (fid, fcode, fenable, ftype, fvalue) VALUES (?, ?, ?, '1', ?)",
                new Object[]{ID.genLongId(), code, enable, value});
    }

    @Test
    void globalConfigAnswersTheEnabledAppGlobalRowsOnly() {
        // The AppGlobal_ prefix is expected to select the rows, and the user id suffix keeps them
        // unique.
        String code = "AppGlobal_" + user;
        config(code + "_on", "1", "蓝色");
        config(code + "_off", "0", "红色");
        Map<String, Object> answer = call(GlobalConfigService.class.getName(), "getAppGlobalConfig", "[]");
        assertEquals("蓝色", answer.get(code + "_on"));
        // The disabled row must be absent altogether, not present with a null value.
        assertFalse(answer.containsKey(code + "_off"));
    }

    @Test
    void userDefinedKeepsTheLargeFontModeAndIgnoresUnknownTypes() {
        String service = UserDefinedService.class.getName();
        assertTrue((Boolean) call(service, "userDefined", "[{\"type\":\"largefont_mode\",\"value\":\"true\"}]"));
        assertTrue((Boolean) call(service, "userDefined", "[{\"type\":\"largefont_mode\",\"value\":\"false\"}]"));
        // An unknown type is still answered true.
        assertTrue((Boolean) call(service, "userDefined", "[{\"type\":\"unknown\",\"value\":\"x\"}]"));
        Map<String, Object> answer = call(service, "getUserDefined", "[]");
        // The later false replaces true, and only one row exists for the user. So the second call
        // updates instead of inserting, and the unknown type writes nothing.
        assertEquals("false", answer.get("largefont_mode"));
        assertEquals(Integer.valueOf(1), DB.query(CBIConstant.DB_ROUTE, "SELECT COUNT(*) FROM t_cbi_userdefined WHERE fuid = ?",
                new Object[]{String.valueOf(user)}, rs -> rs.next() ? rs.getInt(1) : 0));
    }

    @Test
    void privacyStateAsksForANewSignatureWhenTheDocumentVersionChanged() {
        String code = "privacy_" + user;
        // The document requires agreement and stands at version '2'.
        DB.execute(CBIConstant.DB_ROUTE, "INSERT INTO t_cbi_legal_document (fid, fcode, fishistorical, fname, fneeduseragree, forder, fversion) "
                + "VALUES (?, ?, 'A', '隐私政策', '1', 1, '2')", new Object[]{ID.genLongId(), code});
        Map<String, Object> before = call("PrivacyManagementService", "checkPrivacyPolicyState", "[\"" + code + "\"]");
        assertEquals(false, before.get("hadSign"));

        // Signing the older version 1 leaves the document listed for signing, because the stored
        // version is 2.
        assertTrue((Boolean) call("PrivacyManagementService", "signPrivacyPolicy",
                "[{\"isAgree\":true,\"privacyPolicys\":[{\"code\":\"" + code + "\",\"version\":\"1\"}]}]"));
        assertTrue(toSign(code));

        // Signing the current version 2 takes it off the list.
        assertTrue((Boolean) call("PrivacyManagementService", "signPrivacyPolicy",
                "[{\"isAgree\":true,\"privacyPolicys\":[{\"code\":\"" + code + "\",\"version\":\"2\"}]}]"));
        assertFalse(toSign(code));
    }

    /** Whether the state lists the document for signing (documents of other runs may be listed too). */
    private static boolean toSign(String code) {
        Map<String, Object> state = call("PrivacyManagementService", "checkPrivacyPolicyState", "[\"" + code + "\"]");
        // Each update entry is a map, and only its code is compared, not its version.
        return ((List<?>) state.get("update")).stream().anyMatch(m -> code.equals(((Map<?, ?>) m).get("code")));
    }

    @Test
    void userCheckCreatesTheUserOnceAndRefusesAnEmptyName() {
        String service = ChatBiUserOrgRoleService.class.getName();
        String mail = user + "@example.com";
        // The arguments are the type Email, the address, the name and the user id; the answer is
        // the user's id as a Number.
        long created = ((Number) call(service, "checkUser", "[\"Email\",\"" + mail + "\",\"张三\",\"" + user + "\"]")).longValue();
        // A second call with the same address returns the same id rather than creating another
        // user.
        assertEquals(created, ((Number) call(service, "checkUser", "[\"Email\",\"" + mail + "\",\"张三\",\"" + user + "\"]")).longValue());
        // An empty address yields 0, meaning no user.
        assertEquals(0L, ((Number) call(service, "checkUser", "[\"Email\",\"\",\"张三\",\"" + user + "\"]")).longValue());
        assertTrue((Boolean) call(service, "checkUserExpRole", "[" + created + "]"));
        // Id 0 never has the role.
        assertFalse((Boolean) call(service, "checkUserExpRole", "[0]"));
    }

    @Test
    void wechatSignatureSignsTheCachedTicketAndNeedsTheConfig() {
        // Removing the row first ensures the missing-config refusal is reached.
        DB.execute(CBIConstant.DB_ROUTE, "DELETE FROM t_cbi_config WHERE fcode = 'wechat_js_sdk_config'", null);
        String url = "https://h5.example/chat";
        KDBizException missing = assertThrows(KDBizException.class, () -> call("WechatJsSdkService", "generateJsSdkConfig", "[\"" + url + "\"]"));
        // The message joins the code and the text with a comma.
        assertEquals("CONFIG_MISSING,未配置微信配置，请联系管理员配置", missing.getMessage());

        // A secret unique to this user gives a cache key that no other run shares.
        config("wechat_js_sdk_config", "1", "{\"WeChatAppId\":\"wx1\",\"WeChatAppSec\":\"sec" + user + "\"}");
        // the ticket as an earlier call to the WeChat API left it in the cache (that address can't be reached here)
        CacheUtils.set("jsapiTicket", "WebChat_jsapi_ticket_sec" + user, "TICKET", 7000);
        // The cache key is the fixed prefix plus the secret, so the service is expected to use
        // this ticket without calling the WeChat API.
        WechatJsSdkConfigVO vo = call("WechatJsSdkService", "generateJsSdkConfig", "[\"" + url + "\"]");
        assertEquals("wx1", vo.getAppId());
        // The expected signature is the SHA-1 hex of jsapi_ticket, noncestr, timestamp and url,
        // joined as query pairs in that order, using the nonce and timestamp the service returned.
        assertEquals(DigestUtils.sha1Hex("jsapi_ticket=TICKET&noncestr=" + vo.getNonceStr() + "&timestamp=" + vo.getTimestamp() + "&url=" + url),
                vo.getSignature());
    }

    @Test
    void assistantListComesFromTheAgentPlatformAndIsNullWhenItAnswersNoList() throws Exception {
        // A server of its own on a free port, stopped in finally.
        HttpServer server = Launcher.serve(0);
        try {
            String domain = "http://127.0.0.1:" + server.getAddress().getPort();
            String service = AgentAssistantSynService.class.getName();
            // The arguments are the domain, a token and null.
            List<Map<String, Object>> list = call(service, "getAssistantList", "[\"" + domain + "\",\"token\",null]");
            assertEquals("数据助手", list.get(0).get("name"));
            assertEquals("1001", list.get(0).get("assistantId"));
            // The /none path answers with no list, so the result is null rather than empty.
            assertNull(call(service, "getAssistantList", "[\"" + domain + "/none\",\"token\",null]"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void recommendedQuestionsAreWrittenToTheAgentsKeywordIndex() {
        // The agent id reuses the user id so that no other test's agent matches.
        long agent = user, baseInfo = ID.genLongId();
        // Links a base-info row to the agent; the recommended query hangs off that row with
        // sequence 1.
        DB.execute(CBIConstant.DB_ROUTE, "INSERT INTO t_cbi_agent_baseinfo (fid, fagentbaseid) VALUES (?, ?)", new Object[]{baseInfo, agent});
        DB.execute(CBIConstant.DB_ROUTE, "INSERT INTO t_cbi_recommend_queries (fid, fseq, frecommendedqueries) VALUES (?, 1, '本月销售额是多少')",
                new Object[]{baseInfo});
        call("RecallProxyService", "writeRcommQuestionConfigKeyword", "[" + agent + "]");
        // agent + 1 has no base-info row, so nothing is written for it.
        call("RecallProxyService", "writeRcommQuestionConfigKeyword", "[" + (agent + 1) + "]");

        Map<String, List<Map<String, Object>>> written = call("RecallService", "sourceData", "[\"" + agent + "\"]");
        assertEquals("本月销售额是多少", written.get("recommQuestion").get(0).get("keyword"));
        Map<String, List<Map<String, Object>>> none = call("RecallService", "sourceData", "[\"" + (agent + 1) + "\"]");
        // With no recommended questions the key is absent, not an empty list.
        assertNull(none.get("recommQuestion"));
    }

    @Test
    void dataSetFieldStatusReachesTheFieldsOfItsTopics() {
        // dataSet is both the meta rows' fid and the scheme's data set id.
        long dataSet = user, scheme = ID.genLongId();
        String meta = "INSERT INTO t_gai_cbi_dataset_meta (fid, fentryid, ffieldcode) VALUES (?, ?, ?)";
        DB.execute(CBIConstant.DB_ROUTE, meta, new Object[]{dataSet, ID.genLongId(), "forg"});
        DB.execute(CBIConstant.DB_ROUTE, meta, new Object[]{dataSet, ID.genLongId(), "famount"});
        DB.execute(CBIConstant.DB_ROUTE, "INSERT INTO t_gai_cbi_single_scheme (fid, fdatasetid) VALUES (?, ?)", new Object[]{scheme, dataSet});
        // Only forg has a field config row, at status '1'.
        DB.execute(CBIConstant.DB_ROUTE, "INSERT INTO t_gai_cbi_fieldconfig (fid, fentryid, fnumber, fstatus) VALUES (?, ?, 'forg', '1')",
                new Object[]{scheme, ID.genLongId()});

        String service = DataSetService.class.getName();
        call(service, "updateDataSetFieldStatus", "[" + dataSet + ",[\"forg\"],\"0\"]");
        // An empty field list must change nothing, even with status "9".
        call(service, "updateDataSetFieldStatus", "[" + dataSet + ",[],\"9\"]");

        // Descending field code puts forg before famount; famount was never named, so its status
        // stays null.
        assertEquals("forg=0 famount=null", DB.query(CBIConstant.DB_ROUTE,
                "SELECT ffieldcode, ffieldstatus FROM t_gai_cbi_dataset_meta WHERE fid = ? ORDER BY ffieldcode DESC", new Object[]{dataSet}, rs -> {
                    StringBuilder b = new StringBuilder();
                    while (rs.next()) {
                        b.append(b.length() == 0 ? "" : " ").append(rs.getString(1)).append('=').append(rs.getString(2));
                    }
                    return b.toString();
                }));
        // The status also reaches the field config of a scheme linked to the data set.
        assertEquals("0", DB.query(CBIConstant.DB_ROUTE, "SELECT fstatus FROM t_gai_cbi_fieldconfig WHERE fid = ?", new Object[]{scheme},
                rs -> rs.next() ? rs.getString(1) : null));
    }
}
