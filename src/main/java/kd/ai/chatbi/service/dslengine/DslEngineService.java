/*
 * Turns chat DSL text for an agent into converted query details ready for SQL output. The agent's
 * first logical table supplies an alias map and the base date is fixed. The DSL is then
 * preprocessed and parsed into a BusinessQueryModel, measure filters are added to the selected
 * fields, computed metrics are handled, and the model is split into a plan. Each model in the plan
 * is rewritten under the agent's enabled rules, copied into a ChatDslConvertDetailVo, stored, and
 * returned. Progress is pushed along the way as think-node messages through ChatMessageHelper.
 */
package kd.ai.chatbi.service.dslengine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.enums.ChatThinkNodeEnum;
import kd.ai.chatbi.common.utils.SNUtil;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.dao.DslEngineMapper;
import kd.ai.chatbi.dslengine.chatdsl.BusinessQueryModel;
import kd.ai.chatbi.dslengine.chatdsl.DslParseHelper;
import kd.ai.chatbi.dslengine.dslrule.RuleRewriteEngine;
import kd.ai.chatbi.dslengine.dslrule.datamodel.BusinessRule;
import kd.ai.chatbi.dslengine.dslrule.datamodel.ProcessResult;
import kd.ai.chatbi.dslengine.dslrule.datamodel.ProcessResultTarget;
import kd.ai.chatbi.dslengine.dslrule.datamodel.Rule;
import kd.ai.chatbi.dslengine.utils.DateParseUtil;
import kd.ai.chatbi.service.agent.AgentService;
import kd.ai.chatbi.service.dslengine.dto.ChatDslConvertDetailVo;
import kd.ai.chatbi.service.dslengine.dto.ChatDslConvertTarget;
import kd.ai.chatbi.service.dslengine.split.BusinessQueryPlan;
import kd.ai.chatbi.service.dslengine.split.SplitContext;
import kd.ai.chatbi.service.dslengine.split.SplitDslParseHelper;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.ai.chatbi.sqlengine.datamodel.DataModel;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DslEngineService {
    private final static Log log = LogFactory.getLog(DslEngineService.class);

    /**
     * Converts each DSL on its own with the same topic id and base date and joins the results in
     * input order. Null or empty input gives an empty list, and each element gets its own serial
     * number from the single-DSL overload.
     */
    public List<ChatDslConvertDetailVo> chatDslToQueryDsl(String topicId, List<String> chatDslList, String baseDate) {
        if (chatDslList == null || chatDslList.isEmpty()) {
            return Collections.emptyList();
        }
        List<ChatDslConvertDetailVo> list = new ArrayList<>(chatDslList.size());

        for (String chatDsl : chatDslList) {
            List<ChatDslConvertDetailVo> vos = chatDslToQueryDsl(topicId, chatDsl, baseDate);
            list.addAll(vos);
        }

        return list;
    }

    /**
     * The agent id must be numeric, because it is parsed as a long when loading the data model and
     * again when loading the rules; a non-numeric value throws NumberFormatException.
     */
    public List<ChatDslConvertDetailVo> chatDslToQueryDsl(String agentId, String chatDsl, String baseDate) {

        Map<String, String> fieldEnMap = getFieldEnMapByAgentId(agentId);

        // Null when the agent has no logical table, since the map is then empty.
        String tableName = fieldEnMap.get("logical_table_name");

        List<ChatDslConvertDetailVo> vos = new ArrayList<>();

        // Set before the DSL is preprocessed and parsed, so date handling later in this call uses
        // today, the given base date or the configured one.
        setBaseLocalDate(baseDate, agentId);

        log.info("【chatbi-dslEngine】输入dsl:{}", chatDsl);

        String dslNew = DslHandler.beforeOperationDsl(chatDsl, agentId);

        log.info("【chatbi-dslEngine】日期条件和聚合条件补全后dsl:{}", dslNew);
        //dsl字符串到QueryModel模型
        BusinessQueryModel queryModel = DslParseHelper.parseToQueryModel(dslNew, tableName);

        queryModel.setFieldEnMap(fieldEnMap);

        String columnType = "columnType_";

        // A filter on a measure column also makes that column a selected field, without
        // duplicates. Example: filter fields [amount, region] with columnType_amount = MEASURE and
        // columnType_region = DIMENSION append only amount, and only if fields does not already
        // hold it.
        queryModel.getFilterConditionFields().forEach(t -> {
            String s = fieldEnMap.get(columnType + t);
            if ("MEASURE".equals(s)) {
                if (!queryModel.getFields().contains(t)) {
                    queryModel.getFields().add(t);
                }
            }
        });

        sendExecuteNodeFilterMsg(queryModel.getFilterCondition());

        //计算字段处理
        PostRewriteRuleService postRewriteRuleService = new PostRewriteRuleService(agentId);
        // Runs on the whole model before it is split, and the same service instance is handed to
        // every rewrite engine below.
        postRewriteRuleService.vmetricProcess(queryModel);
        //拆分为查询计划
        BusinessQueryPlan plan = SplitDslParseHelper.execute(queryModel, new SplitContext(agentId));
        // One serial number is shared by every detail produced from this DSL, so the stored rows
        // of one call can be grouped.
        String sn = SNUtil.getSN();

        //规则加载
        BusinessRule rules = getBusinessRules(agentId);

        sendExecuteNodeMsg(rules);

        // Each model of the plan is rewritten and converted separately with the same rules and the
        // same preprocessed DSL. A failed insert is only logged, and its detail is still returned.
        for (BusinessQueryModel queryModelt : plan.getAllBusinessQueryModel()) {
            if (queryModelt != null) {
                //规则应用(Dsl口径调整)
                RuleRewriteEngine ruleRewriteEngine = new RuleRewriteEngine(dslNew, queryModelt, rules.getRules(),
                        postRewriteRuleService,
                                        new ExecuteNodeMsgImpl());
                //规则结果已应用到QueryModel模型，现转成SQL模型输出
                ProcessResult result = ruleRewriteEngine.process();
                // agentId is passed as the topic, so it ends up as the detail's topic id.
                ChatDslConvertDetailVo vo = convertToDetail(result, sn, dslNew, agentId);
                vos.add(vo);
                try {
                    DslEngineMapper.insert(Collections.singletonList(vo));
                } catch (Exception e) {
                    log.error("保存查询结果失败:{}", e.getMessage(), e);
                }
            }
        }
        // Sent once after all models, listing each main target SQL numbered from 1 in plan order.
        sendChildExecuteNodeMsg(vos);

        return vos;
    }

    // 解析过滤条件
    private void sendExecuteNodeFilterMsg(String filterCondition) {
        if (!StringUtils.isBlank(filterCondition)) {
            String title = "AI正在解析过滤条件";
            String content = "已解析到过滤条件: " + filterCondition;
            ChatMessageHelper.pushThinkNodeMsg(ChatThinkNodeEnum.THINK_NODE_4, title, content,
                    ChatThinkNodeEnum.NodeStatus.SUCCESS);
        }

    }

    // 生成SQL子节点消息
    private void sendChildExecuteNodeMsg(List<ChatDslConvertDetailVo> vos) {
        // Nothing is pushed when no model produced a detail.
        if (vos == null || vos.isEmpty()) {
            return;
        }
        String title = "AI正在生成查询语句";
        StringBuilder content = new StringBuilder();
        int i = 1;
        for (ChatDslConvertDetailVo vo : vos) {
            content.append(String.format("查询语句%s：%s \n", i, vo.getMainTarget().getTargetSql()));
            i++;
        }

        ChatMessageHelper.pushThinkNodeMsg(ChatThinkNodeEnum.THINK_NODE_7, title, content.toString(),
                        ChatThinkNodeEnum.NodeStatus.SUCCESS);

    }

    private static <T> void sendExecuteNode(T vos) {
    }

    /**
     * The count message is pushed only when rules exist; the second message is pushed every time,
     * even with zero rules.
     */
    private static void sendExecuteNodeMsg(BusinessRule rules) {
        String title = "AI正在获取管理员配置";
        List<Rule> rulesList = rules.getRules();
        if (rulesList != null && !rulesList.isEmpty()) {
            String content = String.format("获取管理员配置共%s条。", rulesList.size());
            ChatMessageHelper.pushThinkNodeMsg(ChatThinkNodeEnum.THINK_NODE_6, title, content,
                    ChatThinkNodeEnum.NodeStatus.SUCCESS);
        }
        ChatMessageHelper.pushThinkNodeMsg(ChatThinkNodeEnum.THINK_NODE_6, "AI正在理解管理员配置", " ",
                        ChatThinkNodeEnum.NodeStatus.SUCCESS);
    }

    /**
     * Today is set first and kept whenever no override applies or parsing fails. A non-blank
     * baseDate wins; otherwise the basedate_config value is read as a JSON object keyed by agent
     * id. Both must be in yyyy-MM-dd form.
     */
    private void setBaseLocalDate(String baseDate, String agentId) {
        // 设置日期条件解析的基准日期，主要用在如今天昨天本月等条件
        DateParseUtil.setBaseDate(LocalDate.now());
        if (StringUtils.isBlank(baseDate)) {
            String basedateConfig = ChatBiConfig.getConfigValue("basedate_config");
            if (!StringUtils.isBlank(basedateConfig)) {
                JSONObject jsonObject = JSON.parseObject(basedateConfig);
                String agentDate = jsonObject.getString(agentId);
                if (!StringUtils.isBlank(agentDate)) {
                    try {
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                        DateParseUtil.setBaseDate(LocalDate.parse(agentDate, formatter));
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            try {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                DateParseUtil.setBaseDate(LocalDate.parse(baseDate, formatter));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Copies the rewrite result field by field into transport objects. Sub-targets are copied in
     * order and set only when the result has at least one; otherwise the detail keeps its default.
     */
    private ChatDslConvertDetailVo convertToDetail(ProcessResult processResult, String sn, String chatDsl,
                                                   String topic) {
        ChatDslConvertDetailVo vo = new ChatDslConvertDetailVo();
        vo.setSn(sn);
        vo.setStatus(processResult.getStatus());
        vo.setErrorMsg(processResult.getErrorMsg());
        vo.setChatDsl(chatDsl);
        vo.setCountFields(processResult.getCountFields());

        ChatDslConvertTarget mainTarget = new ChatDslConvertTarget();
        mainTarget.setDescription(processResult.getMainTarget().getDescription());
        mainTarget.setQueryAggLevel(processResult.getMainTarget().getQueryAggLevel());
        mainTarget.setTargetSql(processResult.getMainTarget().getTargetSql());
        mainTarget.setTargetSqlEn(processResult.getMainTarget().getTargetSqlEn());

        vo.setMainTarget(mainTarget);
        vo.setCalculateColumns(processResult.getCalculateColumns());
        vo.setDataSetAfterProcess(processResult.getDataSetAfterProcess());

        if (processResult.getSubTargets() != null && !processResult.getSubTargets().isEmpty()) {
            vo.setSubTargets(new ArrayList<>(processResult.getSubTargets().size()));
            for (ProcessResultTarget subTarget : processResult.getSubTargets()) {
                ChatDslConvertTarget subTargetVo = new ChatDslConvertTarget();
                subTargetVo.setDescription(subTarget.getDescription());
                subTargetVo.setQueryAggLevel(subTarget.getQueryAggLevel());
                subTargetVo.setTargetSql(subTarget.getTargetSql());
                subTargetVo.setTargetSqlEn(subTarget.getTargetSqlEn());

                vo.getSubTargets().add(subTargetVo);
            }

        }
        vo.setProcessData(processResult.getProcessData());
        vo.setTopicId(topic);
        vo.setQueryAggLevel(processResult.getQueryAggLevel());
        return vo;
    }

    /**
     * Loads only the agent's enabled rules, ordered by fseq ascending, so the rule list follows
     * the configured sequence.
     */
    private BusinessRule getBusinessRules(String agentId) {
        String sql = "select fid,frulename,fseq,fagentid,fruletype,fenable,fruledetail "
                     + "from t_cbi_agent_rule where fagentId = ? and fenable = '1' order by fseq asc ";
        BusinessRule business = new BusinessRule();
        business.setVersion("1.0");
        business.setDescription("智能体规则配置(" + agentId + ")");
        List<Rule> rules = new ArrayList<>(8);
        long agentIdLong = Long.parseLong(agentId);
        DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{agentIdLong}, (ResultSet resultSet) -> {
            while (resultSet.next()) {
                String json = resultSet.getString("fruledetail");
                // id, name and order are set from the row after parsing, so they override any
                // values in the JSON and are present even when the JSON could not be parsed.
                Rule rule = parseToRule(json);
                rule.setId(resultSet.getString("fid"));
                rule.setName(resultSet.getString("frulename"));
                rule.setOrder(resultSet.getInt("fseq"));
                rules.add(rule);
            }
            return null;
        });
        business.setRules(rules);
        return business;
    }

    /**
     * Any parse failure yields an empty Rule instead of an exception, so one bad row does not stop
     * the rest from loading.
     */
    private Rule parseToRule(String json) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.readValue(json, Rule.class);
        } catch (Exception e) {
            return new Rule();
        }
    }

    /**
     * Builds the map from the first logical table only. It maps each column alias to its name and
     * "columnType_" plus the alias to its kind, "aggregationType_" plus the alias to its aggregation
     * type. The table name is under "logical_table_name".
     */
    private Map<String, String> getFieldEnMapByAgentId(String agentId) {
        Map<String, String> fieldEnMap = new HashMap<>(16);
        JSONArray jsonArray = getLogicalTables(agentId);
        log.info("agentId:{} , logical_table:{} ", agentId, JSON.toJSONString(jsonArray));
        // With no logical table the map stays empty, so the caller gets no table name and no
        // column types.
        if (jsonArray == null || jsonArray.isEmpty()) {
            return fieldEnMap;
        }
        JSONObject logicalTable = jsonArray.getJSONObject(0);
        fieldEnMap.put("logical_table_name", logicalTable.getString("name"));
        JSONArray columns = logicalTable.getJSONArray("columns");
        String columnType = "columnType_";

        // Columns that share an alias overwrite earlier entries, so the last one wins.
        columns.forEach(column -> {
            JSONObject columnObj = (JSONObject) column;
            fieldEnMap.put(columnObj.getString("alias"), columnObj.getString("name"));
            fieldEnMap.put(columnType + columnObj.getString("alias"), columnObj.getString("kind"));
            fieldEnMap.put("aggregationType_" + columnObj.getString("alias"), columnObj.getString("aggregationType"));
        });
        return fieldEnMap;
    }

    /**
     * Serialises the logical tables and parses them back, so the caller can read them as generic
     * JSON objects whatever their class.
     */
    private JSONArray getLogicalTables(String agentId) {
        AgentService agentService = (AgentService) ServiceFactory.getService("AgentService");
        DataModel dataModel = agentService.getDataModel(Long.parseLong(agentId), "");
        return JSONArray.parseArray(JSONArray.toJSONString(dataModel.getLogicalTables()));

    }

}
