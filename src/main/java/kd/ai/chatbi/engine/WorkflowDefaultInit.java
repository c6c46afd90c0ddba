/*
 * Writes the preset workflows from the classpath configuration into stored workflow records and
 * links the main workflow to the default ChatBI assistant record. init runs reload only when a
 * cache flag is absent and then sets the flag, so repeated calls within the flag's lifetime do
 * nothing. reload saves each tool workflow record, then the main workflow record, then the
 * assistant connection, and finally clears metadata caches for every preset id. Tool rows on a
 * workflow record are rebuilt from the tool nodes found in that workflow's YAML graph, each
 * matched to a configured tool by code to record the tool's workflow id.
 */
package kd.ai.chatbi.engine;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;

import kd.ai.chatbi.common.utils.YmlFormatUtil;
import kd.ai.chatbi.engine.model.MainWorkflow;
import kd.ai.chatbi.engine.model.ToolConfig;
import kd.ai.chatbi.engine.model.WorkflowConfigData;
import kd.ai.chatbi.utils.CacheUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 默认工作流初始化类
 */
public class WorkflowDefaultInit {

    private static final Log logger = LogFactory.getLog(WorkflowDefaultInit.class);

    /**
     * Form ids of the stored workflow records and of the assistant record that holds connection
     * entries.
     */
    private static final String WORKFLOW_FORM = "chatbi_workflow";
    private static final String CHATBI_ASSISTANT_FORM = "chatbi_assistant";

    /**
     * Node type that marks a graph node as a tool; the ENTITY_ keys double as the property names
     * on the tool entry rows and as the keys of the JSON objects built by getToolArray.
     */
    private static final String NODETYPE_TOOL = "tool";
    private static final String ENTITY_TOOL_NODEID = "tool_nodeid";
    private static final String ENTITY_TOOL_TYPE = "tool_type";
    private static final String ENTITY_TOOL_NAME = "tool_name";
    private static final String ENTITY_TOOL_TITLE = "tool_title";
    private static final String ENTITY_TOOL_DESC = "tool_desc";
    private static final String ENTITY_TOOL_MODEL = "tool_model"; //关联的工具工作流ID

    private static final String INIT_CACHE_TYPE = "workflow";
    private static final String INIT_CACHE_KEY = "workflow_init_cache";

    public static void init() {
        logger.info("=====初始化工作流配置======");
        // reload runs before the flag is set, so if reload throws the flag stays unset and the
        // next init tries again; the flag is stored with 60*60*3 = 10800 as its expiry argument.
        String initFlag = CacheUtils.get(INIT_CACHE_TYPE, INIT_CACHE_KEY);
        if(initFlag == null){
            reload();
            CacheUtils.set(INIT_CACHE_TYPE, INIT_CACHE_KEY, "1",60*60*3);
        }else{
            logger.info("工作流配置已初始化");
        }
    }

    public static void reload(){
        WorkflowConfigData configData =  WorkflowConfig.getInstance().getConfigData();
        // Without loaded config or a main workflow nothing is written; this is also where a failed
        // config load shows up, because WorkflowConfig is created on this call.
        if(configData == null || configData.getMainworkflow() == null){
            return;
        }
        //初始化预置工作流
        initDefaulelWorkflowConfig(configData.getMainworkflow());
        //初始化预置工作流关联配置
        initDefaultLinkConfig(configData.getMainworkflow());
        //清除元数据缓存
        WorkflowMetaDataService.clearMetaDataCache(configData.getMainworkflow().getId());
        // Caches are cleared only after all records are saved, for the main id and each tool id,
        // so later metadata reads pick up the saved records.
        for(ToolConfig tool : configData.getMainworkflow().getTools()){
            WorkflowMetaDataService.clearMetaDataCache(tool.getId());
        }
    }

    /**
     * Tool workflows are saved before the main workflow, so by the time the main record's tool
     * rows are written the tool records they point to already exist.
     */
    private static void initDefaulelWorkflowConfig(MainWorkflow mainworkflow) {
        //工具工作流
        if(mainworkflow.getTools() != null && !mainworkflow.getTools().isEmpty()){
            initWorkflowTools(mainworkflow.getTools());
        }
        //主工作流
        initWorkflowMain(mainworkflow);

    }

    private static void initWorkflowTools(List<ToolConfig> tools) {
        for(ToolConfig tool : tools){
            // Ids in the config must be numeric strings; anything else fails with
            // NumberFormatException and stops the remaining tools.
            long id = Long.parseLong(tool.getId());
            boolean exists = QueryServiceHelper.exists(WORKFLOW_FORM, Long.valueOf(id));
            DynamicObject dynamicObject = null;
            // A new record gets the id from the config, so the stored id matches the one used for
            // preset lookups; an existing record is loaded and its name, number, status and preset
            // flag are overwritten.
            if(exists == false){
                dynamicObject = BusinessDataServiceHelper.newDynamicObject(WORKFLOW_FORM);
                dynamicObject.set("id", id);
                dynamicObject.set("name", tool.getName());
                dynamicObject.set("number", "WF-"+tool.getCode());
                dynamicObject.set("status", "1");//启用
                dynamicObject.set("ispreset", "1");
            }else{
                dynamicObject = BusinessDataServiceHelper.loadSingle(id, WORKFLOW_FORM);
                dynamicObject.set("id", id);
                dynamicObject.set("name", tool.getName());
                dynamicObject.set("number","WF-"+tool.getCode());
                dynamicObject.set("status", "1");//启用
                dynamicObject.set("ispreset", "1");
                dynamicObject.set("createdate", new Date());
            }
            //如果是追问工具，需要子工作流关联关系
            if("followup_question".equals(tool.getCode())){
               // Only the followup_question tool has its own graph scanned, because it calls other
               // tool workflows; its content must be YAML text or parsing fails.
               JSONObject object = YmlFormatUtil.convertYamlStringToJson(tool.getContent());
               JSONArray modelRequestList = getToolArray(object);
               // Existing tool rows are cleared only when the graph has at least one tool node;
               // with none, the stored rows are left as they were.
               if(!modelRequestList.isEmpty()){
                   DynamicObjectCollection entryentityTool = dynamicObject.getDynamicObjectCollection("entryentity_tool");
                   entryentityTool.clear();
                   for (int i = 0; i < modelRequestList.size(); i++) {
                       JSONObject jsonObject = modelRequestList.getJSONObject(i);
                       // Each tool node is matched to the first configured tool whose code equals
                       // the node's tool_name; a node with no match adds no row. For example, node
                       // "n1" whose tool_name equals a tool code "x" gives a row with tool_nodeid
                       // "n1" and tool_model set to tool x's id.
                       for(ToolConfig toolTmp : tools){ //按 tool_name 匹配
                           if(toolTmp.getCode().equals(jsonObject.getString("tool_name"))){
                               DynamicObject toolObj = entryentityTool.addNew();
                               toolObj.set(ENTITY_TOOL_NODEID, jsonObject.getString(ENTITY_TOOL_NODEID));
                               toolObj.set(ENTITY_TOOL_TITLE, jsonObject.getString("tool_title"));
                               toolObj.set(ENTITY_TOOL_DESC, jsonObject.getString("tool_desc"));
                               toolObj.set(ENTITY_TOOL_TYPE, jsonObject.getString(ENTITY_TOOL_TYPE));
                               toolObj.set(ENTITY_TOOL_MODEL, toolTmp.getId()); //关联的工作流ID
                               break;
                           }
                       }
                   }
               }
            }
            // Each tool record is saved on its own, so a failure on a later tool leaves earlier
            // tools already saved.
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }

    private static void initWorkflowMain(MainWorkflow mainworkflow) {
        // The main workflow record is created or updated the same way as tool records, with number
        // built as "WF-" plus the code.
        long id = Long.parseLong(mainworkflow.getId());
        boolean exists = QueryServiceHelper.exists(WORKFLOW_FORM, Long.valueOf(id));
        DynamicObject dynamicObject = null;
        if(exists == true) {
            dynamicObject = BusinessDataServiceHelper.loadSingle(id, WORKFLOW_FORM);
            dynamicObject.set("name", mainworkflow.getName());
            dynamicObject.set("number", "WF-"+mainworkflow.getCode());
            dynamicObject.set("status", "1");//启用
            dynamicObject.set("ispreset", "1");
        }else{
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(WORKFLOW_FORM);
            dynamicObject.set("id", id);
            dynamicObject.set("name", mainworkflow.getName());
            dynamicObject.set("number", "WF-"+mainworkflow.getCode());
            dynamicObject.set("status", "1");//启用
            dynamicObject.set("ispreset", "1");
            dynamicObject.set("createdate", new Date());
        }
        // modifydate is refreshed on every reload, whether the record was new or existing.
        dynamicObject.set("modifydate", new Date());
        // The main workflow's YAML graph is scanned for tool nodes so each stored tool row can
        // point at the workflow id of the tool it calls.
        JSONObject object = YmlFormatUtil.convertYamlStringToJson(mainworkflow.getContent());
        JSONArray modelRequestList = getToolArray(object);
        //设置工具节点ID
        if(!modelRequestList.isEmpty()){
            DynamicObjectCollection entryentityTool = dynamicObject.getDynamicObjectCollection("entryentity_tool");
            // Rows are rebuilt from scratch only when tool nodes exist; matching by tool_name
            // against configured tool codes works as in initWorkflowTools.
            entryentityTool.clear();
            List<ToolConfig> tools = mainworkflow.getTools();
            for (int i = 0; i < modelRequestList.size(); i++) {
                JSONObject jsonObject = modelRequestList.getJSONObject(i);
                for (ToolConfig tool : tools) {
                    if (tool.getCode().equals(jsonObject.getString("tool_name"))) {
                        DynamicObject toolObj = entryentityTool.addNew();
                        toolObj.set(ENTITY_TOOL_NODEID, jsonObject.getString(ENTITY_TOOL_NODEID));
                        toolObj.set(ENTITY_TOOL_TITLE, jsonObject.getString("tool_title"));
                        toolObj.set(ENTITY_TOOL_DESC, jsonObject.getString("tool_desc"));
                        toolObj.set(ENTITY_TOOL_TYPE, jsonObject.getString(ENTITY_TOOL_TYPE));
                        toolObj.set(ENTITY_TOOL_MODEL, tool.getId());
                        break;
                    }
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    private static void initDefaultLinkConfig(MainWorkflow mainworkflow) {
        // The default assistant is found by its number "ChatBI-001"; when it is missing it is
        // created with the fixed id 10000.
        boolean exists = QueryServiceHelper.exists(CHATBI_ASSISTANT_FORM, new QFilter[]{new QFilter("number", "=", "ChatBI-001")});
        DynamicObject dynamicObject = null;
        if(exists == true){
            dynamicObject = BusinessDataServiceHelper.loadSingle(CHATBI_ASSISTANT_FORM, new QFilter[]{new QFilter("number", "=", "ChatBI-001")});
            DynamicObjectCollection entryentityTool = dynamicObject.getDynamicObjectCollection("entryentity");
            boolean existPreset=false;
            //number=Connect_PRESET 或者 ispreset=1 已经存在 更新
            for(DynamicObject entry : entryentityTool){
               // The first entry flagged preset or numbered "Connect_PRESET" is overwritten in
               // place and the search stops, so at most one entry is rewritten and any further
               // matches are left untouched.
               if("1".equals(entry.getString("conn_ispreset")) || "Connect_PRESET".equals(entry.getString("conn_number"))){
                      buildDefaultConn(mainworkflow,  entry);
                      existPreset=true;
                      break;
                }
            }
            // With no preset entry found, a new connection entry is appended and existing entries
            // are kept.
            if(!existPreset){
                //新增
                DynamicObject toolObj = entryentityTool.addNew();
                buildDefaultConn(mainworkflow,  toolObj);
            }
        }else{
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(CHATBI_ASSISTANT_FORM);
            dynamicObject.set("id", 10000);
            dynamicObject.set("number", "ChatBI-001");
            dynamicObject.set("name", "ChatBI");
            dynamicObject.set("enable", "1");
            dynamicObject.set("voice", "false");
            DynamicObjectCollection entryentityTool = dynamicObject.getDynamicObjectCollection("entryentity");
            //新增
            DynamicObject toolObj = entryentityTool.addNew();
            buildDefaultConn(mainworkflow,  toolObj);
        }
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * Fills a connection entry that points at the main workflow through the workflow engine; every
     * call writes the same fixed values except the workflow id.
     */
    private static void buildDefaultConn(MainWorkflow mainworkflow, DynamicObject entry) {
        entry.set("conn_number", "Connect_PRESET");
        entry.set("conn_name", "预置连接");
        entry.set("conn_type", "workflowengine");
        entry.set("conn_adapt", "agents");
        // The main workflow id is stored as a long, so it must be a numeric string.
        entry.set("conn_workflowid", Long.parseLong(mainworkflow.getId()));
        entry.set("conn_enable", "true");
        entry.set("conn_ispreset", "1");
    }

    /**
     * Collects the tool nodes of a workflow graph into flat JSON objects keyed by the ENTITY_
     * names; the parsed object must contain workflow.graph, and missing nodes give an empty array.
     */
    private static JSONArray getToolArray(JSONObject object) {
        JSONArray array = new JSONArray();
        JSONArray nodes =  object.getJSONObject("workflow").getJSONObject("graph").getJSONArray("nodes");
        if(nodes != null && !nodes.isEmpty()){
            for (int i = 0; i < nodes.size(); i++) {
                JSONObject node = nodes.getJSONObject(i);
                String type = node.getJSONObject("data").getString("type");
                // The type check ignores case, so "Tool" and "TOOL" also count; each node needs a
                // data object.
                if(NODETYPE_TOOL.equalsIgnoreCase(type)){
                    JSONObject toolnode = new JSONObject();
                    toolnode.put(ENTITY_TOOL_NODEID, node.getString("id"));
                    // provider_type is stored as tool_type and tool_description as tool_desc,
                    // while id, title and tool_name keep their meaning under the tool_ keys.
                    toolnode.put(ENTITY_TOOL_TYPE, node.getJSONObject("data").getString("provider_type"));
                    toolnode.put(ENTITY_TOOL_TITLE, node.getJSONObject("data").getString("title"));
                    toolnode.put(ENTITY_TOOL_NAME, node.getJSONObject("data").getString("tool_name"));
                    toolnode.put(ENTITY_TOOL_DESC, node.getJSONObject("data").getString("tool_description"));
                    array.add(toolnode);
                }
            }
        }
        return array;
    }

}
