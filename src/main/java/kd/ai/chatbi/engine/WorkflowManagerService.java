/*
 * Reads workflow records of the chatbi_workflow form and turns their entry rows into lookup maps
 * for the flow engine. Content comes from WorkflowConfig's preset first and from the cached record
 * otherwise. Node model rows become number/model pairs, which getLlmConfigMap wraps as LLMConfig
 * objects with a configured default timeout, then extends with two preset entries read from the
 * gai_cbi_config record. Tool rows of type workflow are resolved into ToolNodeContext objects, and
 * each sub-workflow's model configs are merged into the caller's map. All methods are static and
 * the class holds no state besides its logger.
 */
package kd.ai.chatbi.engine;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.flowengine.api.LLMConfig;
import kd.ai.chatbi.flowengine.api.ToolNodeContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class WorkflowManagerService {
    public static final Log logger = LogFactory.getLog(WorkflowManagerService.class);

    private static final String WORKFLOW_FORMID = "chatbi_workflow";

    /**
     * 获取工作流内容
     */
    public static String getWorkflowContentByWorkflowId(String workflowId){
        // A non-blank preset wins, so the id is parsed as a long and looked up only when no preset
        // exists; a non-numeric id then throws NumberFormatException, which this method does not
        // catch.
        String presetWorkflowContent = WorkflowConfig.getInstance().getPresetWorkflowContent(workflowId);
        if(StringUtils.isNotBlank(presetWorkflowContent)){
            return presetWorkflowContent;
        }else{
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(workflowId), WORKFLOW_FORMID);
            if(dynamicObject!=null){
                return dynamicObject.getString("content");
            }
        }
        // Reached when there is no preset and no record, so callers get an empty string rather
        // than null.
        return "";
    }

    /**
     * 获取工作流id
     */
    public static Long getWorkflowIdByNumber(String workflowNumber){
        QFilter[] filters = new QFilter[1];
        filters[0] = new QFilter("number", "=", workflowNumber);
        // Returns the id of the record whose number matches, or null when none loads; this uses
        // loadSingle with a filter rather than the id-based loadSingleFromCache used by the other
        // lookups.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(WORKFLOW_FORMID, filters);
        if(dynamicObject!=null){
            return dynamicObject.getLong("id");
        }
        return null;
    }

    /**
     * 根据工作流id和节点id获取工作流节点对应的模型编码
     * @param workflowId 工作流id
     * @param nodeId 节点id
     * @return 工作流节点对应的模型编码
     */
    public static String getModelNumberByWorkflowNodeId(String workflowId, String nodeId){
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(workflowId), WORKFLOW_FORMID);
        if(dynamicObject!=null){
            DynamicObjectCollection entryentityModel = (DynamicObjectCollection)dynamicObject.getDynamicObjectCollection("entryentity_model");
            // Scans the model rows in order and returns the model_number of the first row whose
            // model_nodeid equals nodeId; rows with a null node id are skipped, and an empty
            // string comes back when no row matches or the record is missing.
            for (DynamicObject dyo : entryentityModel) {
                String modelNodeid = dyo.getString("model_nodeid");
                if(modelNodeid!=null){
                    if(modelNodeid.equals(nodeId)){
                        return dyo.getString("model_number");
                    }
                }
            }
        }
        return "";
    }

    /**
     * 根据工作流id，获取节点配置的模型
     * @param workflowId 工作流id
     * @return 工作流节点的模型配置
     */
    public static Map<String, Map<String,String>> getModelNumberByWorkflowId(String workflowId){
        Map<String, Map<String,String>> map = new HashMap<>(10);
        // Any exception here, including a non-numeric workflowId, is logged and the map built so
        // far is returned, so callers may get a partial or empty map instead of an exception.
        try {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(workflowId), WORKFLOW_FORMID);
            if(dynamicObject!=null){
                DynamicObjectCollection entryentityModel = (DynamicObjectCollection)dynamicObject.getDynamicObjectCollection("entryentity_model");
                for (DynamicObject dyo : entryentityModel) {
                    String modelNodeid = dyo.getString("model_nodeid");
                    if(modelNodeid!=null){
                        DynamicObject dynamicObject1 = dyo.getDynamicObject("basedatamodel");
                        // A row needs both a node id and a linked basedatamodel record; the value
                        // holds the row's model_number under number and that record's configmodel
                        // under model, and a later row with the same node id replaces an earlier
                        // one.
                        if(dynamicObject1!=null){
                            map.put(modelNodeid, MapUtils.of("number",dyo.getString("model_number"),"model",dynamicObject1.getString("configmodel")));
                        }
                    }
                }
            }
        }catch (Exception exception){
            logger.error("获取工作流节点对应的模型失败:", exception);
        }
        return map;
    }

    /**
     * 根据工作流id，获取节点配置的工具对应的工作流
     */
    public static Map<String, ToolNodeContext> getToolWorkflowContentByWorkflowId(String workflowId, Map<String, LLMConfig> llmConfigMap){
        Map<String, Map<String,String>> contentMap = getToolByWorkflowId(workflowId);
        Map<String, ToolNodeContext> result = new HashMap<>(contentMap.size());
        // Only tool rows whose toolType is workflow are used, and among them only those with a
        // non-blank toolId, which is the sub-workflow's id.
        contentMap.entrySet().stream().filter(entry -> entry.getValue().get("toolType").equals("workflow")).forEach((entry -> {
                if(StringUtils.isNotBlank(entry.getValue().get("toolId"))){
                    String subWorkFlowId = entry.getValue().get("toolId");
                    String providerId = entry.getKey();
                    //根据工具id查询出工具对应的工作流内容和工作流id
                    ToolNodeContext context = new ToolNodeContext(providerId, Long.parseLong(subWorkFlowId),getWorkflowContentByWorkflowId(subWorkFlowId));
                    result.put(providerId, context);
                    //查询子工作流节点的模型配置
                    Map<String, LLMConfig> stringLLMConfigMap = getLlmConfigMap(subWorkFlowId);
                    if(stringLLMConfigMap!=null && !stringLLMConfigMap.isEmpty()){
                        llmConfigMap.putAll(stringLLMConfigMap);
                    }
                }

            })
        );
        return result;
    }

    public static Map<String, LLMConfig> getLlmConfigMap(String workflowId) {
        // The configured default timeout goes into every LLMConfig built here; it is parsed with
        // Long.parseLong, so a non-numeric value throws from the node-map step below, which sits
        // outside the try block.
        String defaultModelTimeout = ChatBiConfig.getConfigValue("cbi_aicc_llm_default_model_timeout", "30000");
        Map<String, Map<String, String>> aiccModel = getModelNumberByWorkflowId(workflowId);
        // Each node id from getModelNumberByWorkflowId maps to an LLMConfig of its model number
        // and config model; the source is a HashMap, so toMap meets no duplicate keys.
        Map<String, LLMConfig> llmConfigMap = aiccModel.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry ->
                        new LLMConfig(entry.getValue().get("number"), entry.getValue().get("model"),
                                Long.parseLong(defaultModelTimeout))));

        // Any exception while reading the presets is logged, and the node configs built above are
        // still returned.
        try {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle("gai_cbi_config", new QFilter[0]);
            // A blank setting becomes a single space so the in-filter still gets two values; rows
            // with a blank number are ignored below, so the space never produces a preset.
            String dslLlm = StringUtils.isBlank(bill.getString("dslllm")) ? " " : bill.getString("dslllm");
            String generalLlm = StringUtils.isBlank(bill.getString("generalllm")) ? " " : bill.getString("generalllm");
            final DynamicObject[] load = BusinessDataServiceHelper.load("aicc_service",
                    "number,configmodel", new QFilter[]{new QFilter("number", "in", new String[]{dslLlm, generalLlm})});
            // Worked cases: dslllm A and generalllm A load row A, which fills both preset keys;
            // dslllm A and generalllm B load rows A and B, which fill the DSL and general keys in
            // turn; a blank generalllm leaves the general key unset.
            for (final DynamicObject item : load) {
                final String number = item.getString("number");
                if (!StringUtils.isBlank(number) && dslLlm.equals(number)) {
                    llmConfigMap.put("presetDslAiccLLMConfig", new LLMConfig(number,
                            item.getString("configmodel"), Long.parseLong(defaultModelTimeout)));
                    if (StringUtils.equals(dslLlm, generalLlm)) {
                        llmConfigMap.put("presetGeneralAiccLLMConfig", new LLMConfig(number,
                                item.getString("configmodel"), Long.parseLong(defaultModelTimeout)));
                    }
                } else if (!StringUtils.isBlank(number) && generalLlm.equals(number)) {
                    llmConfigMap.put("presetGeneralAiccLLMConfig", new LLMConfig(number,
                            item.getString("configmodel"), Long.parseLong(defaultModelTimeout)));
                }
            }
        } catch (Exception e) {
            logger.error("获取预置模型失败", e);
        }
        return llmConfigMap;
    }


    /**
     * 根据工作流id，获取节点绑定的工具配置
     * @param workflowId 工作流id
     * @return 工作流节点绑定的工具配置
     */
    private static Map<String, Map<String,String>> getToolByWorkflowId(String workflowId){
        // Keys are tool_nodeid. Values hold toolId, the id of tool_model, and toolType. An entry
        // without tool_model is skipped.
        Map<String, Map<String,String>> map = new HashMap<>(10);
        try {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(workflowId), WORKFLOW_FORMID);
            if(dynamicObject!=null){
                DynamicObjectCollection entryentityModel = (DynamicObjectCollection)dynamicObject.getDynamicObjectCollection("entryentity_tool");
                for (DynamicObject dyo : entryentityModel) {
                    String modelNodeid = dyo.getString("tool_nodeid");
                    DynamicObject toolModel = dyo.getDynamicObject("tool_model");
                    if(modelNodeid!=null && toolModel!=null){
                        // A later row with the same tool_nodeid replaces an earlier one; the tool
                        // type is read from the row itself, not from the linked tool record.
                        map.put(modelNodeid, MapUtils.of("toolId",toolModel.getString("id"),"toolType",dyo.getString("tool_type")));
                    }
                }
            }
        }catch (Exception exception){
            // Failures, including a non-numeric workflowId, are logged and the partial or empty
            // map is returned, so getToolWorkflowContentByWorkflowId then finds fewer or no tools.
            logger.error("获取工作流节点对应的工具失败:", exception);
        }
        return map;
    }

}
