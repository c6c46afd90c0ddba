/*
 * Calls the agent-side services the way the service route does, through DispatchServiceHelper with
 * the arguments given as a JSON array and the service named either by its ServiceFactory name or
 * by its class name. Each test seeds its own rows in the shared database, with ids from
 * ID.genLongId and names suffixed with those ids, then calls one or more service methods and
 * checks the returned objects or the rows written. Some tests work through the same helpers: call
 * to invoke, execute and one to write and read single values, and assertScriptsRestoreTheirRows
 * with snapshot to prove that exported SQL scripts recreate exactly the rows they came from. Tests
 * that touch global rows, such as the photo switch or the assistant, remove what they added.
 */
package kd.ai.chatbi.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.constants.ChatBiConstant;
import kd.ai.chatbi.common.entity.DataThemeDTO;
import kd.ai.chatbi.common.entity.DataThemeFieldEntryDTO;
import kd.ai.chatbi.common.vo.AnalysisInfoVO;
import kd.ai.chatbi.common.vo.UserTopicVO;
import kd.ai.chatbi.common.vo.assistant.AssistantVO;
import kd.ai.chatbi.servicehelper.ModelServiceFactory;
import kd.ai.chatbi.utils.PathUtil;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.id.ID;
import kd.bos.servicehelper.DispatchServiceHelper;

/** Agent-side services the host's pages reach by name or by class, called as the start's service route calls them. */
class AgentNameServicesTest {

    @BeforeAll
    static void schema() {
        DB.applySchema();
        // The same test-only customer table as the sync tests, created if absent and shared across
        // runs.
        execute("CREATE TABLE IF NOT EXISTS t_cbi_test_customer (fid BIGINT PRIMARY KEY, fnumber VARCHAR, fname VARCHAR, famount NUMERIC, fmodifytime TIMESTAMP)");
    }

    /** The route's call: JSON arguments, the service by its ServiceFactory name or its class name. */
    private static <T> T call(String service, String method, String jsonArgs) {
        // JSON.parseArray turns the text into positional arguments, so fastjson picks each value's
        // Java type (an int-range number arrives as Integer, a larger one as Long). The result is
        // cast unchecked to whatever the caller assigns it to.
        return DispatchServiceHelper.invokeBizService("ai", "chatbi", service, method, JSON.parseArray(jsonArgs).toArray());
    }

    private static void execute(String sql, Object... params) {
        DB.execute(CBIConstant.DB_ROUTE, sql, params);
    }

    private static String one(String sql, Object... params) {
        // Returns the first column of the first row as text, or null when the query yields no row.
        return DB.query(CBIConstant.DB_ROUTE, sql, params, rs -> rs.next() ? rs.getString(1) : null);
    }

    @Test
    void agentInfoListsTheAgentWithItsQuestionsAnalysisAndRewrites() {
        long agent = ID.genLongId(), biz = ID.genLongId(), baseInfo = ID.genLongId(), adv = ID.genLongId();
        long measure = ID.genLongId(), dimension = ID.genLongId(), rule = ID.genLongId(), analysis = ID.genLongId();
        String name = "销售助手" + agent;
        // The agent's name carries its id, so the lookup by name below can match only this agent.
        execute("INSERT INTO t_cbi_agent_base (fid, fname, fstatus, fdatamodel, finitstatus, fpicturefield) VALUES (?, ?, 'announced', ?, '1', '/a.png')",
                agent, name, ID.genLongId());
        execute("INSERT INTO t_cbi_agent_baseinfo (fid, fagentbaseid, fdialogprompttext) VALUES (?, ?, '问我销售')", baseInfo, agent);
        // Recommended queries hang off the base-info row's id, not the agent's.
        execute("INSERT INTO t_cbi_recommend_queries (fid, fseq, frecommendedqueries) VALUES (?, 1, '本月销售额')", baseInfo);
        execute("INSERT INTO t_cbi_agent_bizdata (fid, fagentbaseid) VALUES (?, ?)", biz, agent);
        // The entry ids of the measure and dimension rows are what the analysis entry below refers
        // to.
        execute("INSERT INTO t_cbi_agent_biz_namecf (fid, fentryid, fseq, findextype, findexfield) VALUES (?, ?, 1, 'measure', '销售额')", biz, measure);
        execute("INSERT INTO t_cbi_agent_biz_namecf (fid, fentryid, fseq, findextype, findexfield) VALUES (?, ?, 2, 'dimension', '组织')", biz, dimension);
        execute("INSERT INTO t_cbi_agent_analysis (fid, fagentbaseid, fstatus, fname) VALUES (?, ?, '1', '经营分析')", analysis, agent);
        // fmeasure holds the measure entry id, and fdimension a comma list mixing the token
        // "default" with the dimension entry id.
        execute("INSERT INTO t_cbi_agent_analysisentry (fid, fentryid, fseq, ftitle, ftype, fmeasure, fdimension) VALUES (?, ?, 1, '趋势', 'analysis', ?, ?)",
                analysis, ID.genLongId(), String.valueOf(measure), "default," + dimension);
        execute("INSERT INTO t_cbi_advanced_settings (fid, fagentbaseid) VALUES (?, ?)", adv, agent);
        // A top-level rewrite (parent 0) and a child rule under it, both enabled.
        execute("INSERT INTO t_cbi_question_rewriting (fid, fentryid, fseq, fparententryid, fquestionphrase, frewritingphrase, frewritingenable) "
                + "VALUES (?, ?, 1, 0, '上月', '2025年11月', '1')", adv, rule);
        execute("INSERT INTO t_cbi_question_rewriting (fid, fentryid, fseq, fparententryid, fquestionphrase, frewritingphrase, frewritingenable) "
                + "VALUES (?, ?, 2, ?, '销量', '销售数量', '1')", adv, ID.genLongId(), rule);

        // an agent without a date aggregation config is listed with no date type
        List<UserTopicVO> agents = call("AgentInfoService", "getAllAgentInfo", "[\"" + name + "\"]");
        // Exactly one agent matches the name, with the base info's prompt as its input tip and the
        // recommended query as its first question.
        assertEquals(1, agents.size());
        assertNull(agents.get(0).getAggDateType());
        assertEquals("问我销售 本月销售额", agents.get(0).getInputTips() + " " + agents.get(0).getQuestions().get(0).getQuestion());
        // An unknown name yields an empty list rather than null.
        assertEquals(Collections.emptyList(), call("AgentInfoService", "getAllAgentInfo", "[\"无此助手" + agent + "\"]"));

        List<AnalysisInfoVO> infos = call("AgentInfoService", "queryAnalysisInfo", "[{\"agentId\":\"" + agent + "\",\"queryAnalysis\":true}]");
        AnalysisInfoVO.AnalysisVo entry = infos.get(0).getAnalysiss().get(0);
        // The measure id resolves to its field name and the dimension list to "[空], 组织": the
        // "default" token becomes 空 and the id becomes 组织.
        assertEquals("[销售额] [[空], 组织]", entry.getMeasures() + " " + entry.getDimensions());

        // Both the top rule and its child are applied to the question, so "上月" and "销量" are both
        // replaced.
        assertEquals("2025年11月销售数量多少", call("AgentInfoService", "getRewrittenQuestion", "[" + agent + ",\"上月销量多少\"]",
                Map.class).get("rewrittenQuestion"));

        // the analysis configs are seeded once, from the resource, switched off
        long fresh = ID.genLongId();
        // The second call must add nothing. The query expects one analysis config, status 0 on all
        // its rows, and three entries.
        call("AgentInfoService", "initialAnalysisConfig", "[" + fresh + "]");
        call("AgentInfoService", "initialAnalysisConfig", "[" + fresh + "]");
        assertEquals("1 0 3", one("SELECT COUNT(DISTINCT a.fid) || ' ' || MIN(a.fstatus) || ' ' || COUNT(e.fentryid) FROM t_cbi_agent_analysis a "
                + "JOIN t_cbi_agent_analysisentry e ON e.fid = a.fid WHERE a.fagentbaseid = ?", fresh));
    }

    @Test
    void riskWarningRatesThisMonthsMeasuresAgainstTheirThresholds() {
        String table = "t_cbi_test_risk_sales";
        // The risk table is created once and emptied on each run, so the totals below come from
        // these two rows only.
        execute("CREATE TABLE IF NOT EXISTS " + table + " (fdate DATE, fregion VARCHAR, famount NUMERIC, fcost NUMERIC)");
        long agent = ID.genLongId(), model = ID.genLongId(), aggr = ID.genLongId(), source = ID.genLongId(), dims = ID.genLongId(), metrics = ID.genLongId();
        execute("DELETE FROM " + table);
        // Both rows fall in the current month: amounts total 150, costs total 80.
        execute("INSERT INTO " + table + " VALUES (CURRENT_DATE, '华东', 100, 60), (CURRENT_DATE, '华南', 50, 20)");
        execute("INSERT INTO t_cbi_agent_base (fid, fdatamodel, fname) VALUES (?, ?, '风险助手')", agent, model);
        execute("INSERT INTO t_cbi_datamodel (fid, fname) VALUES (?, '风险模型')", model);
        // The data model aggregates by month, and the date comes from column fdate of this
        // datasource.
        execute("INSERT INTO t_cbi_aggr_date_config (fid, faggregationdatetype, faggdateformat, fdatamodelid) VALUES (?, 'MONTH', ' ', ?)", aggr, model);
        execute("INSERT INTO t_cbi_datasource_config (fentryid, fid, fdatasourceid, fdatefieldkey, fdateformat, fseq) VALUES (?, ?, ?, 'fdate', 'yyyy-MM-dd', 1)",
                ID.genLongId(), aggr, source);
        execute("INSERT INTO t_cbi_datasource (fid, fsourcetype, ftablename, fname) VALUES (?, '2', ?, '销售表')", source, table);
        // Each column becomes a meta row with its type and its role as dimension or metric.
        for (String[] m : new String[][]{{"fdate", "DATE", "DIMENSION"}, {"fregion", "TEXT", "DIMENSION"}, {"famount", "NUM", "METRIC"}, {"fcost", "NUM", "METRIC"}}) {
            execute("INSERT INTO t_cbi_datasource_meta (fentryid, fid, fcode, ffieldcode, ffieldname, ffieldtype, findextype) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    ID.genLongId(), source, m[0], m[0], m[0], m[1], m[2]);
        }
        execute("INSERT INTO t_cbi_dimension_config (fid, fdatamodelid) VALUES (?, ?)", dims, model);
        execute("INSERT INTO t_cbi_datamodel_semcnf (fid, fdatamodelid) VALUES (?, ?)", metrics, model);
        // Both metrics have risk warning switched on with fixed thresholds: low, mid, high values
        // plus a display format.
        String cnfd = "INSERT INTO t_cbi_datamodel_cnfd (fentryid, fid, findicator_name, findicatorkey, findextype, fmeasuretype, factivateriskwarn, "
                + "fwarningmethod, fevaluation_method, flowriskvalue, fmidriskvalue, fhighriskvalue, fdisplayformatstr) "
                + "VALUES (?, ?, ?, ?, 'NUM', 'basic', '1', 'FIXED', ?, ?, ?, ?, '#,##0.00')";
        // The join config links each metric entry to the source column it sums.
        String join = "INSERT INTO t_cbi_join_message_cnf (fdetailid, fentryid, fdatasourceid, fmetricfieldcode, fpriority) VALUES (?, ?, ?, ?, 1)";
        long sales = ID.genLongId(), cost = ID.genLongId();
        // Sales thresholds rise 100, 120, 200 and cost thresholds fall 100, 90, 80.
        execute(cnfd, sales, metrics, "销售额", "sales", "2", "100", "120", "200");
        execute(cnfd, cost, metrics, "成本额", "cost", "1", "100", "90", "80");
        execute(join, ID.genLongId(), sales, source, "famount");
        execute(join, ID.genLongId(), cost, source, "fcost");

        JSONObject risk = call("AgentInfoService", "getAgentRiskWarningInfo", "[" + agent + "]");
        // The filter is the current month in yyyy-MM form, matching YearMonth.toString.
        assertEquals(Collections.singletonList(java.time.YearMonth.now().toString()), risk.getJSONArray("filter").getJSONObject(0).getJSONArray("values"));
        // Sorting removes any dependence on item order. Sales total 150, between 120 and 200 on
        // its rising scale, is rated M. Cost total 80, reaching the high value 80 on its falling
        // scale, is rated H; values come back as plain numbers, not in the display format.
        assertEquals("成本额 80 H, 销售额 150 M", risk.getJSONArray("riskItem").stream().map(o -> (JSONObject) o)
                .map(i -> i.getString("fieldalias") + " " + i.getString("value") + " " + i.getString("level")).sorted().collect(Collectors.joining(", ")));
        // An agent id with no rows yields an empty JSON object, not null.
        assertEquals(new JSONObject(), call("AgentInfoService", "getAgentRiskWarningInfo", "[" + (agent + 1) + "]"));
    }

    @Test
    void departmentTreeClimbsToTheMappedParentValue() {
        long model = ID.genLongId(), aggr = ID.genLongId(), source = ID.genLongId(), dims = ID.genLongId(), root = ID.genLongId(), map = ID.genLongId();
        String province = "浙江" + model;
        execute("INSERT INTO t_cbi_aggr_date_config (fid, fdatamodelid) VALUES (?, ?)", aggr, model);
        // The model reaches its datasource through the date aggregation config's datasource
        // entries.
        execute("INSERT INTO t_cbi_datasource_config (fid, fentryid, fdatasourceid) VALUES (?, ?, ?)", aggr, ID.genLongId(), source);
        execute("INSERT INTO t_cbi_datasource (fid, fsourcetype, ftablename) VALUES (?, '2', 't_cbi_test_customer')", source);
        execute("INSERT INTO t_cbi_datasource_meta (fid, fentryid, fdisplayname, ffieldcode) VALUES (?, ?, '大区', 'fnumber')", source, ID.genLongId());
        // Value mapping for this datasource: an original fnumber of 'EAST' is shown as '华东大区'.
        execute("INSERT INTO t_cbi_dsvalue_mapping (fid, fdatasourceid) VALUES (?, ?)", map, source);
        execute("INSERT INTO t_cbi_dsvalue_mapping_cf (fid, fentryid, fdimensionfieldcode, foriginalvalue, fmappingvalue) VALUES (?, ?, 'fnumber', 'EAST', '华东大区')",
                map, ID.genLongId());
        execute("INSERT INTO t_cbi_dimension_config (fid, fdatamodelid) VALUES (?, ?)", dims, model);
        // The dimension tree has 大区 at the root (parent 0) and 省份 beneath it.
        execute("INSERT INTO t_cbi_dimension_conf_tree (fid, fentryid, fparententryid, fdimensiontreename) VALUES (?, ?, 0, '大区')", dims, root);
        execute("INSERT INTO t_cbi_dimension_conf_tree (fid, fentryid, fparententryid, fdimensiontreename) VALUES (?, ?, ?, '省份')", dims, ID.genLongId(), root);
        String bill = "INSERT INTO t_cbi_dimension_bill (fid, fentryid, fdimensionname, fjoindataset, fdimensionkey) VALUES (?, ?, ?, ?, ?)";
        // The bill binds 省份 to column fname and 大区 to column fnumber of the same source.
        execute(bill, dims, ID.genLongId(), "省份", source, "fname");
        execute(bill, dims, ID.genLongId(), "大区", source, "fnumber");
        execute("INSERT INTO t_cbi_test_customer (fid, fnumber, fname) VALUES (?, 'EAST', ?)", ID.genLongId(), province);

        // The province's row holds fnumber 'EAST', so the parent value is found in that row and
        // then mapped to 华东大区.
        assertEquals("{\"dimensionName\":\"省份\",\"dimensionValue\":\"" + province + "\",\"parent\":{\"dimensionName\":\"大区\",\"dimensionValue\":\"华东大区\"}}",
                JSON.toJSONString(call("AgentInfoService", "buildUserDepartmentTree", "[" + model + ",\"省份\",\"" + province + "\"]")));
        // a value the source does not hold has no parent value
        assertEquals("{\"dimensionName\":\"省份\",\"dimensionValue\":\"无此省\",\"parent\":{\"dimensionName\":\"大区\",\"dimensionValue\":\"\"}}",
                JSON.toJSONString(call("AgentInfoService", "buildUserDepartmentTree", "[" + model + ",\"省份\",\"无此省\"]")));
    }

    private static <T> T call(String service, String method, String jsonArgs, Class<T> type) {
        // Casting to an explicit type lets a result be used inline, where the generic T would
        // otherwise be inferred as Object.
        return type.cast(call(service, method, jsonArgs));
    }

    @Test
    void chatDataRebuildsTheStoredChartAndNeedsAChartType() {
        long data = ID.genLongId();
        // The stored search result lists its fields (organisation text, amount metric) and its
        // rows, keyed by valueField.
        execute("INSERT INTO t_cbi_chat_data (fid, fsearchdata, ftype) VALUES (?, ?, 'topic')", data,
                "{\"success\":true,\"fields\":[{\"fieldName\":\"组织\",\"valueField\":\"forg\",\"fieldType\":\"STRING\"},"
                        + "{\"fieldName\":\"销售额\",\"valueField\":\"famount\",\"fieldType\":\"NUMBER\",\"metric\":true}],"
                        + "\"values\":[{\"forg\":\"华东\",\"famount\":12.5},{\"forg\":\"华南\",\"famount\":8}]}");
        // The query object is left unclosed, so it can be finished with or without a chartType.
        String query = "{\"history\":true,\"dataId\":\"" + data + "\",\"dataType\":\"table\"";
        JSONObject chart = JSON.parseObject(call("ChatDataService", "getChatData", "[" + query + ",\"chartType\":\"table\"}]"));
        assertEquals("table", chart.getJSONObject("data").getString("chartType"));
        // Each row becomes an array in field order: organisation, then amount, with numbers kept
        // as stored.
        assertEquals("[[\"华东\",12.5],[\"华南\",8]]", chart.getJSONObject("data").getJSONArray("fieldValues").toJSONString());

        // An unknown dataId yields null.
        assertNull(call("ChatDataService", "getChatData", "[{\"history\":true,\"dataId\":\"" + (data + 1) + "\",\"chartType\":\"table\"}]"));
        // The same history query without chartType throws KDBizException.
        assertThrows(KDBizException.class, () -> call("ChatDataService", "getChatData", "[" + query + "}]"));

        // clarifyInfo is JSON nested as a string; the options come from its key named by
        // clarifyInputField.
        JSONObject clarify = JSON.parseObject(call("ChatDataService", "getQueryClarifyData",
                "[{\"clarifyChartType\":\"IDClarify\",\"clarifyInputField\":\"组织\",\"clarifyInfo\":\"{\\\"组织\\\":[\\\"华东一区\\\",\\\"华东二区\\\"]}\"}]"));
        assertEquals(Arrays.asList("华东一区", "华东二区"), clarify.getJSONObject("data").getJSONArray("data").getJSONObject(0)
                .getJSONArray("optionItemDTOs").stream().map(o -> ((JSONObject) o).getString("name")).collect(Collectors.toList()));
    }

    @Test
    void formModelSourceListsTheBillsFieldsAndFillsTheModel() {
        // The action id selects the form-source model service.
        IModelService service = ModelServiceFactory.newBuilder().buildWithActionId("formSource_closedCallBackId");
        // Fields are listed in column order with the f prefix dropped: bigint and numeric read as
        // NUM, varchar as TEXT, timestamp as DATE.
        assertEquals(Arrays.asList("id NUM", "number TEXT", "name TEXT", "amount NUM", "modifytime DATE"),
                service.getIndexFieldMeta("cbi_test_customer").stream().map(m -> m.getId() + " " + m.getDataType()).collect(Collectors.toList()));
        // An unknown form yields an empty list.
        assertEquals(Collections.emptyList(), service.getIndexFieldMeta("cbi_no_such_form"));

        Map<String, Object> values = new HashMap<>();
        // The name is set beforehand and must survive the callback.
        values.put("name", new OrmLocaleValue("客户指标"));
        // A map-backed model and a view whose methods do nothing are enough for the callback to
        // read and write values.
        service.closedCallBack(new IDataModel() {
            public Object getValue(String key) {
                return values.get(key);
            }

            public void setValue(String key, Object v) {
                values.put(key, v);
            }
        }, new IFormView() {
            public void setVisible(Boolean b, String... keys) {
            }

            public void setEnable(Boolean b, String... keys) {
            }

            public void setEnable(Boolean b, int row, String... keys) {
            }

            public void updateView() {
            }

            public void showForm(FormShowParameter p) {
            }
        }, Collections.singletonMap("cache_sel_formnum", "cbi_test_customer"));
        // The name is kept, and both source and modelid take the form number from the
        // cache_sel_formnum entry of the callback's map.
        assertEquals("客户指标 cbi_test_customer cbi_test_customer", values.get("name") + " " + values.get("source") + " " + values.get("modelid"));
    }

    @Test
    void masterDataKnowledgeKeepsTheTextFieldsOnceAndIndexesTheirValues() {
        String form = "cbi_test_customer";
        // Stored knowledge for the form is removed before each run, the field rows first, since
        // they are found through their parent's fid.
        execute("DELETE FROM t_cbi_basedata_field WHERE fid IN (SELECT fid FROM t_cbi_basedata_know WHERE fnumber = ?)", form);
        execute("DELETE FROM t_cbi_basedata_know WHERE fnumber = ?", form);
        String mark = String.valueOf(ID.genLongId());
        // A fresh customer whose number and name both carry the mark, so the index check below
        // sees only this run's values.
        execute("INSERT INTO t_cbi_test_customer (fid, fnumber, fname) VALUES (?, ?, ?)", ID.genLongId(), "C" + mark, "客户" + mark);

        String service = BasedataKnowService.class.getName();
        // The first write stores fields and reports true; amount is not kept, as only name and
        // number end up stored.
        assertTrue((Boolean) call(service, "writeBasedataKnow", "[\"" + form + "\",[\"name\",\"amount\"]]"));
        // Writing name again adds nothing and reports false; number is new and reports true; an
        // empty form name reports false.
        assertFalse((Boolean) call(service, "writeBasedataKnow", "[\"" + form + "\",[\"name\"]]"));
        assertTrue((Boolean) call(service, "writeBasedataKnow", "[\"" + form + "\",[\"number\"]]"));
        assertFalse((Boolean) call(service, "writeBasedataKnow", "[\"\",[\"number\"]]"));

        // The stored fields, in seq order, show each text field once: name, then number.
        assertEquals("name,number", one("SELECT string_agg(f.ffieldcode, ',' ORDER BY f.fseq) FROM t_cbi_basedata_field f "
                + "JOIN t_cbi_basedata_know k ON k.fid = f.fid WHERE k.fnumber = ?", form));
        // The recall index keyed by the form number holds values of both stored fields.
        Map<String, List<Map<String, Object>>> index = call("RecallService", "sourceData", "[\"" + form + "\"]");
        List<Object> keywords = index.get("dimensionValue").stream().map(m -> m.get("keyword")).collect(Collectors.toList());
        assertTrue(keywords.contains("客户" + mark) && keywords.contains("C" + mark), keywords::toString);
    }

    @Test
    void agentPhotosAreReadIntoTheTableAndIndexedWithTheFirstAsDefault() {
        long switchRow = ID.genLongId();
        // This config row switches photo initialisation on; the finally block removes it so other
        // tests never see it.
        execute("INSERT INTO t_cbi_config (fid, fcode, fenable, ftype, fvalue) VALUES (?, 'cbi_enabled_init_agent_photo', '1', '1', 'true')", switchRow);
        try {
            String photo = call("kd.ai.chatbi.service.agent.impl.AgentPhotoService", "initAgentPhoto", "[]");
            // The returned URL is that of 0.png, the photo marked default.
            assertEquals("/kingdee/chatbi/images/pc/agent/0.png", photo);
            // 0.png is stored as default and 1.png as custom, ordered by URL.
            assertEquals("0.png default,1.png custom", one("SELECT string_agg(fdesc || ' ' || ftype, ',' ORDER BY furl) FROM t_cbi_agent_photo"));
            // The photo index is keyed by AGENT_PHOTO_INDEX_ID, and its keywords are the photo
            // numbers 0 and 1.
            Map<String, List<Map<String, Object>>> index = call("RecallService", "sourceData", "[\"" + ChatBiConstant.AGENT_PHOTO_INDEX_ID + "\"]");
            assertEquals(Arrays.asList("0", "1"), index.get("agentPhoto").stream().map(m -> m.get("keyword")).sorted().collect(Collectors.toList()));
        } finally {
            execute("DELETE FROM t_cbi_config WHERE fid = ?", switchRow);
        }
    }

    @Test
    void assistantInfoDescribesTheEnabledAssistant() {
        long mine = ID.genLongId();
        // An enabled assistant is added so at least one is available to be chosen.
        execute("INSERT INTO t_cbi_assistant (fid, fname, fnumber, fenable, fpicture) VALUES (?, ?, ?, '1', '/assistant.png')", mine, "助手" + mine, "A" + mine);
        AssistantVO vo = call("AssistantService", "getAssistantInfo", "[]");
        // the assistant shown is an enabled one (the shared database may hold others); its fields are that row's
        assertEquals(vo.getName() + " " + vo.getNumber() + " " + PathUtil.getImageFullUrl(one("SELECT fpicture FROM t_cbi_assistant WHERE fid = ?",
                        Long.parseLong(vo.getId()))),
                one("SELECT fname || ' ' || fnumber FROM t_cbi_assistant WHERE fid = ? AND fenable = '1'", Long.parseLong(vo.getId())) + " "
                        + vo.getIcon());
        // Only the row added here is removed.
        execute("DELETE FROM t_cbi_assistant WHERE fid = ?", mine);
    }

    @Test
    void agentScriptExportsTheAgentItsModelSourcesAndRules() throws Exception {
        long agent = ID.genLongId(), model = ID.genLongId(), aggr = ID.genLongId(), source = ID.genLongId(), biz = ID.genLongId();
        // a description of over 3,000 characters is one long literal in the agent's script
        execute("INSERT INTO t_cbi_agent_base (fid, fname, fstatus, fdatamodel, fdesc) VALUES (?, '销售''助手', 'announced', ?, ?)", agent, model,
                String.join("", Collections.nCopies(1600, "口径")));
        execute("INSERT INTO t_cbi_agent_bizdata (fid, fagentbaseid) VALUES (?, ?)", biz, agent);
        execute("INSERT INTO t_cbi_agent_biz_namecf (fid, fentryid, findextype, findexfield) VALUES (?, ?, 'measure', '销售额')", biz, ID.genLongId());
        execute("INSERT INTO t_cbi_datamodel (fid, fname) VALUES (?, '销售模型')", model);
        long metrics = ID.genLongId(), metric = ID.genLongId();
        execute("INSERT INTO t_cbi_datamodel_semcnf (fid, fdatamodelid) VALUES (?, ?)", metrics, model);
        // The metric entry is joined to the source through column famount.
        execute("INSERT INTO t_cbi_datamodel_cnfd (fid, fentryid, findicator_name) VALUES (?, ?, '销售额')", metrics, metric);
        execute("INSERT INTO t_cbi_join_message_cnf (fdetailid, fentryid, fdatasourceid, fmetricfieldcode) VALUES (?, ?, ?, 'famount')",
                ID.genLongId(), metric, source);
        execute("INSERT INTO t_cbi_aggr_date_config (fid, fdatamodelid, faggregationdatetype) VALUES (?, ?, 'MONTH')", aggr, model);
        execute("INSERT INTO t_cbi_datasource_config (fid, fentryid, fdatasourceid) VALUES (?, ?, ?)", aggr, ID.genLongId(), source);
        long trd = ID.genLongId(), rule = ID.genLongId();
        // The source keeps its third-party metric id as text.
        execute("INSERT INTO t_cbi_datasource (fid, fname, ftrdmetricid) VALUES (?, '销售表', ?)", source, String.valueOf(trd));
        execute("INSERT INTO t_cbi_trd_metric (fid, fname, fimplclass) VALUES (?, '三方指标', 'kd.ai.TrdMetric')", trd);
        execute("INSERT INTO t_cbi_agent_rule (fid, fagentid, fname, fruledetail) VALUES (?, ?, '规则', '{}')", rule, agent);

        String service = ScriptService.class.getName();
        // The result maps "fileNames" and "urls" to lists in the same order, one script per
        // exported object.
        Map<String, List<String>> files = call(service, "getAgentScript", "[" + agent + "]");
        // Each name is ChatBI_<kind>_<id>_<suffix>; stripping the prefix and everything after the
        // last underscore leaves kind and id, in the order agent, metric model, third-party API,
        // datasource, rule.
        assertEquals(Arrays.asList("agent_" + agent, "metricmodel_" + model, "trdapi_" + trd, "datasource_" + source, "rule_" + agent),
                files.get("fileNames").stream().map(f -> f.substring("ChatBI_".length(), f.lastIndexOf('_'))).collect(Collectors.toList()));
        // Each URL is a file URI, and the first is the agent's script.
        String agentScript = new String(Files.readAllBytes(Paths.get(new java.net.URI(files.get("urls").get(0)))), StandardCharsets.UTF_8);
        assertTrue(agentScript.contains("'销售''助手'") && agentScript.contains("insert into t_cbi_agent_biz_namecf"), agentScript);
        // An unknown agent id throws with the message checked next.
        KDBizException unknown = assertThrows(KDBizException.class, () -> call(service, "getAgentScript", "[" + (agent + 1) + "]"));
        assertEquals("智能体不存在。", unknown.getMessage());
        // Deleting these rows and running the scripts must bring every one of them back unchanged.
        assertScriptsRestoreTheirRows(files, "t_cbi_agent_base t WHERE fid = " + agent, "t_cbi_datasource t WHERE fid = " + source,
                "t_cbi_trd_metric t WHERE fid = " + trd, "t_cbi_agent_rule t WHERE fid = " + rule);
    }

    @Test
    void systemScriptExportsTheAssistantItsConnectionsAndAgents() throws Exception {
        // An existing ChatBI-001 assistant is reused; one is created only when none exists.
        String assistant = one("SELECT MIN(fid) FROM t_cbi_assistant WHERE fnumber = 'ChatBI-001'");
        if (assistant == null) {
            assistant = String.valueOf(ID.genLongId());
            execute("INSERT INTO t_cbi_assistant (fid, fname, fnumber, fenable) VALUES (?, 'ChatBI', 'ChatBI-001', '1')", Long.parseLong(assistant));
        }
        long conn = ID.genLongId(), link = ID.genLongId();
        // A connection entry under the assistant, and an agent link under that connection.
        execute("INSERT INTO t_gai_cbi_assistant_conn (fid, fentryid, ftype, fenable, fadapt) VALUES (?, ?, 'dify', '1', 'agent')", Long.parseLong(assistant), conn);
        execute("INSERT INTO t_gai_cbi_assistant_agent (fpkid, fentryid, fbasedataid) VALUES (?, ?, ?)", link, conn, ID.genLongId());
        // every connection of the assistant is chosen, as its script first deletes them all
        String entries = one("SELECT string_agg('\"' || fentryid || '\"', ',') FROM t_gai_cbi_assistant_conn WHERE fid = ?", Long.parseLong(assistant));
        // The assistant id is passed as a JSON string and the chosen connections as a list of
        // strings.
        Map<String, List<String>> files = call(ScriptService.class.getName(), "getSystemScript", "[[],[],\"" + assistant + "\",[" + entries + "]]");
        // Only the assistant_config script is produced.
        assertEquals(Collections.singletonList("assistant_config"), files.get("fileNames").stream()
                .map(f -> f.substring("ChatBI_".length(), f.lastIndexOf('_'))).collect(Collectors.toList()));
        assertScriptsRestoreTheirRows(files, "t_cbi_assistant t WHERE fnumber = 'ChatBI-001'",
                "t_gai_cbi_assistant_agent t WHERE fentryid IN (SELECT fentryid FROM t_gai_cbi_assistant_conn WHERE fid = " + assistant + ")",
                "t_gai_cbi_assistant_conn t WHERE fid = " + assistant);
    }

    /** Deletes the rows the scripts were made from ("table t WHERE ..."), runs each script through the gateway, and finds them again. */
    private static void assertScriptsRestoreTheirRows(Map<String, List<String>> files, String... rows) throws Exception {
        // The snapshot is taken before deleting, so the same query after the scripts run can be
        // compared with it.
        String before = snapshot(rows);
        for (String r : rows) {
            // Each rows string is "table t WHERE ...", which PostgreSQL accepts after DELETE FROM
            // with the alias t.
            execute("DELETE FROM " + r);
        }
        for (String url : files.get("urls")) {
            // The scripts run in the order of their URLs, each file as one statement batch.
            execute(new String(Files.readAllBytes(Paths.get(new java.net.URI(url))), StandardCharsets.UTF_8));
        }
        assertEquals(before, snapshot(rows));
    }

    private static String snapshot(String... rows) {
        // Rows are rendered by row_to_json and sorted by that text, so insertion order does not
        // matter; a table with no matching row snapshots as null in both runs.
        return Arrays.stream(rows).map(r -> one("SELECT string_agg(row_to_json(t)::text, ',' ORDER BY row_to_json(t)::text) FROM " + r))
                .collect(Collectors.joining("\n"));
    }

    @Test
    void topicServiceKeepsFieldEntriesInOrderAndMarksTheTopic() {
        long dataSet = ID.genLongId(), single = ID.genLongId(), multi = ID.genLongId();
        // The single topic names the dataset directly.
        execute("INSERT INTO t_gai_cbi_single_scheme (fid, fname, fdatasetid, fstatus) VALUES (?, '单主题', ?, '0')", single, dataSet);
        execute("INSERT INTO t_gai_cbi_single_scheme (fid, fname, fstatus) VALUES (?, '多主题', '0')", multi);
        // The multi-topic reaches the same dataset through an enabled theme-dataset entry.
        execute("INSERT INTO t_gai_cbi_theme_dataset (fid, fentryid, fdatasetid, fstatus) VALUES (?, ?, ?, 'enable')", multi, ID.genLongId(), dataSet);
        String service = SingleThemeService.class.getName();
        // The third argument is the entry's seq; the single topic gets forg at 1 and famount at 2.
        call(service, "insertEntry", "[" + single + ",11,1,\"forg\",\"组织\",\"dimension\"," + dataSet + "]");
        call(service, "insertEntry", "[" + single + ",12,2,\"famount\",\"金额\",\"measure\"," + dataSet + "]");
        call(service, "insertEntry", "[" + multi + ",13,1,\"famount\",\"金额\",\"measure\"," + dataSet + "]");
        // The status is given in upper case and is expected stored as "announced".
        call(service, "updateStatus", "[" + single + ",\"ANNOUNCED\"]");

        List<DataThemeDTO> topics = call(service, "queryByDataSet", "[" + dataSet + "]");
        // Both topics are found through the dataset, the single topic with its two entries and the
        // multi-topic with one.
        assertEquals("单主题 2, 多主题 1", topics.stream().map(t -> t.getName() + " " + t.getFieldEntryList().size()).collect(Collectors.joining(", ")));
        List<DataThemeFieldEntryDTO> fields = call(service, "querySingleFieldEntryById", "[" + single + "]");
        // Deleting the first entry (forg) leaves famount, renumbered from seq 2 to seq 1.
        call(service, "deleteFieldEntry", "[" + JSON.toJSONString(fields.subList(0, 1)) + "]");
        assertEquals("famount 1", one("SELECT fnumber || ' ' || fseq FROM t_gai_cbi_fieldconfig WHERE fid = ?", single));
        assertEquals("announced", one("SELECT fstatus FROM t_gai_cbi_single_scheme WHERE fid = ?", single));

        // the pictures of a topic whose id comes as a JSON integer
        long small = Integer.MAX_VALUE - 7;
        // The id is fixed, so a row left by an earlier run is removed first.
        execute("DELETE FROM t_gai_cbi_single_scheme WHERE fid = ?", small);
        execute("INSERT INTO t_gai_cbi_single_scheme (fid, fname, fstatus) VALUES (?, '图片主题', '0')", small);
        call(service, "setOldPicture", "[" + small + ",\"/old.png\"]");
        // setOldPicture fills only foriginpicture; fpicture stays null.
        assertEquals("null /old.png", one("SELECT COALESCE(fpicture, 'null') || ' ' || foriginpicture FROM t_gai_cbi_single_scheme WHERE fid = ?", small));
        call(service, "updatePicture", "[" + small + ",\"/new.png\",\"/origin.png\"]");
        // updatePicture sets the current and the original picture together.
        assertEquals("/new.png /origin.png", one("SELECT fpicture || ' ' || foriginpicture FROM t_gai_cbi_single_scheme WHERE fid = ?", small));
    }
}
