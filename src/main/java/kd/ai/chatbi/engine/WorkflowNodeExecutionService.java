/*
 * Reads and writes per-node execution logs of flow runs. The two query methods load stored
 * WorkflowNodeExecutionModel rows by conversation or by tool id and map them to
 * WorkflowNodeExecution objects, deriving elapsed time from the start and end times. handlerEvent
 * takes an engine event, then on the chat flow thread pool converts a NodeEndEvent into a row,
 * fills the node's title and type from WorkflowMetaDataService's cached graph, logs it and saves
 * it through WorkFlowNodeMapper.
 */
package kd.ai.chatbi.engine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.dao.WorkFlowNodeMapper;
import kd.ai.chatbi.engine.model.WorkflowNodeExecution;
import kd.ai.chatbi.engine.model.WorkflowNodeExecutionModel;
import kd.ai.chatbi.flowengine.api.ToolNodeContext;
import kd.ai.chatbi.flowengine.event.Event;
import kd.ai.chatbi.flowengine.event.NodeEndEvent;
import kd.ai.chatbi.flowengine.runtime.entities.WorkflowNodeExecutionStatus;
import kd.bos.context.RequestContext;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class WorkflowNodeExecutionService {
    public static final Log logger = LogFactory.getLog(WorkflowNodeExecutionService.class);

    /**
     * Returns the nodes logged for one conversation; the mapper's list must be non-null, rows that
     * map to null are dropped, and an empty query gives an empty list.
     */
    public List<WorkflowNodeExecution> getWorkflowNodeExecution(String conversationId){
        List<WorkflowNodeExecutionModel> list = WorkFlowNodeMapper.getWorkflowNodeExecution(conversationId);
        List<WorkflowNodeExecution> result = new ArrayList<>(16);
        if (!list.isEmpty()){
            //遍历查询出来的list
            for (WorkflowNodeExecutionModel m : list) {
                WorkflowNodeExecution domainModel = toDomainModel(m);
                if (domainModel!= null){
                    result.add(domainModel);
                }
            }
        }
        return result;
    }

    /**
     * Same conversion as getWorkflowNodeExecution, applied to the rows the mapper selects for the
     * given tool id.
     */
    public  List<WorkflowNodeExecution> getToolWorkflowNodeExecution(String toolId){
        List<WorkflowNodeExecutionModel> list = WorkFlowNodeMapper.getToolWorkflowNodeExecution(toolId);
        List<WorkflowNodeExecution> result = new ArrayList<>(16);
        if (!list.isEmpty()){
            //遍历查询出来的list
            for (WorkflowNodeExecutionModel m : list) {
                WorkflowNodeExecution domainModel = toDomainModel(m);
                if (domainModel!= null){
                    result.add(domainModel);
                }
            }
        }
        return result;
    }
    /**
     * 将数据库模型转换为实体模型
     * @param dbModel 数据库模型
     * @return 实体模型
     */
    private WorkflowNodeExecution toDomainModel(WorkflowNodeExecutionModel dbModel) {
        if (dbModel == null) {
            return null;
        }
        WorkflowNodeExecution domainModel = new WorkflowNodeExecution();
        domainModel.setId(dbModel.getId());
        domainModel.setWorkflowId(dbModel.getWorkflowId());
        domainModel.setConversationId(dbModel.getConversationId());
        domainModel.setWorkflowRunId(dbModel.getWorkflowRunId());
        domainModel.setIndex(dbModel.getIndex());
        domainModel.setNodeId(dbModel.getNodeId());
        domainModel.setNodeInstanceId(dbModel.getNodeInstanceId());
        domainModel.setNodeType(dbModel.getNodeType());
        domainModel.setTitle(dbModel.getTitle());
        domainModel.setInputs(dbModel.getInputs());
        domainModel.setProcessData(dbModel.getProcessData());
        domainModel.setOutputs(dbModel.getOutputs());
        domainModel.setStatus(dbModel.getStatus());
        domainModel.setError(dbModel.getError());
        domainModel.setStartTime(dbModel.getStartTime());
        domainModel.setEndTime(dbModel.getEndTime());
        domainModel.setPreviousNodeDefineId(dbModel.getPreviousNodeDefineId());
        domainModel.setParentNodeDefineId(dbModel.getParentNodeDefineId());
        domainModel.setIterationRunId(dbModel.getIterationRunId());
        domainModel.setIterationIndex(dbModel.getIterationIndex());
        domainModel.setRetryIndex(dbModel.getRetryIndex());
        domainModel.setExecutionMetadata(dbModel.getExecutionMatedata());
        // Elapsed time is set only when both times are positive and end is after start: start 1000
        // and end 1500 give 500, while an end of 0 leaves it unset.
        if(dbModel.getStartTime()>0 && dbModel.getEndTime()>0 && dbModel.getEndTime()>dbModel.getStartTime()){
            domainModel.setElapsedTime(dbModel.getEndTime() - dbModel.getStartTime());
        }
        return domainModel;
    }

    /**
     * 推入到线程池异步保存节点执行日志
     */
    public void handlerEvent(Event event,String requestId, ToolNodeContext toolNodeContext){
        // 异步保存节点执行日志，避免阻塞当前线程
        String toolNodeInstanceId = toolNodeContext!=null?toolNodeContext.getNodeInstanceId():"";
        // The tool node instance id is read on the calling thread before the task is queued;
        // without a tool context an empty string is used.
        FlowEngineRunner.getChatFlowThreadPool().execute(() -> {
            WorkflowNodeExecutionModel dbModel = null;
            // Conversion, logging and saving all run on the pool thread; any exception there is
            // logged with the model's JSON when it was built and does not reach the caller.
            try {
                dbModel = parseEventToDBModel(event, requestId, toolNodeContext ,toolNodeInstanceId);
                //执行数据库存储流程
                logger.info("============================================节点执行日志start================================");
                logger.info("节点执行日志:"+ dbModel.toJsonString());
                logger.info("============================================节点执行日志end================================");
                WorkFlowNodeMapper.save(dbModel);
            } catch (Exception e) {
                logger.error("节点执行日志记录异常:dbModel:{}", dbModel != null ? dbModel.toJsonString(): "",e);
            }
        });
    }

    /**
     * 将事件转换为数据库模型
     * @param event 事件
     * @return 数据库模型
     */
    private WorkflowNodeExecutionModel parseEventToDBModel(Event event, String requestId, ToolNodeContext toolNodeContext, String toolNodeInstanceId) {
        WorkflowNodeExecutionModel model = new WorkflowNodeExecutionModel();
        // Only a NodeEndEvent fills the model; any other event returns a model with no fields set,
        // which handlerEvent still logs and passes to save.
        if(event instanceof NodeEndEvent){
            NodeEndEvent nodeEndEvent = (NodeEndEvent) event;
            // Each saved row gets a freshly generated id, so handling the same event twice yields
            // two rows.
            model.setId(String.valueOf(ID.genLongId()));
            model.setAppId("chatbi");
            // RequestContext is read on the pool thread; when none is present there, a single
            // space is stored as the tenant id.
            model.setTenantId(RequestContext.get() != null ? RequestContext.get().getTenantId() :" ");
            model.setWorkflowType(nodeEndEvent.getFlowType());
            // Tool flows are filed under the sub-workflow's id with the tool node's instance id as
            // provider, so toolNodeContext must be non-null for them; other flows use the event's
            // flow id.
            if("tool".equals(nodeEndEvent.getFlowType())){
                model.setProviderId(toolNodeInstanceId);
                model.setWorkflowId(String.valueOf(toolNodeContext.getSubWorkflowId()));
            }else{
                model.setWorkflowId(nodeEndEvent.getFlowId());
            }
            model.setIndex(nodeEndEvent.getIndex());
            model.setWorkflowRunId(nodeEndEvent.getFlowInstanceId());
            model.setNodeId(nodeEndEvent.getNodeDefineId());
            model.setNodeInstanceId(nodeEndEvent.getNodeInstanceId());
            model.setInputs(JSON.toJSONString(nodeEndEvent.getInputs()));
            if(nodeEndEvent.getOutputs()!=null){
                // Without outputs, the error text is stored in outputs as well as in the error
                // column.
                model.setOutputs(JSON.toJSONString( nodeEndEvent.getOutputs()));
            }else{
                model.setOutputs(nodeEndEvent.getError());
            }
            model.setProcessData(JSON.toJSONString(nodeEndEvent.getProcessData()));
            // A missing status is recorded as SUCCEEDED.
            model.setStatus(nodeEndEvent.getStatus()!=null? nodeEndEvent.getStatus().getValue(): WorkflowNodeExecutionStatus.SUCCEEDED.getValue());
            model.setError(nodeEndEvent.getError());
            model.setConversationId(requestId);
            model.setElapsedTime(nodeEndEvent.getEndTime()-nodeEndEvent.getStartTime());
            model.setStartTime(nodeEndEvent.getStartTime());
            model.setEndTime(nodeEndEvent.getEndTime());
            model.setPreviousNodeInstanceId(nodeEndEvent.getPreviousNodeInstanceId());
            model.setPreviousNodeDefineId(nodeEndEvent.getPreviousNodeDefineId());
            model.setParentFlowInstanceId(nodeEndEvent.getParentFlowInstanceId());
            model.setParentNodeInstanceId(nodeEndEvent.getParentNodeInstanceId());
            model.setParentNodeDefineId(nodeEndEvent.getParentNodeDefineId());
            model.setIterationRunId(nodeEndEvent.getIterationRunId());
            model.setIterationIndex(nodeEndEvent.getIterationIndex());
            model.setRetryIndex(nodeEndEvent.getRetryIndex());
            Map<String, Object> executionMetadata = nodeEndEvent.getExecutionMetadata();
            // A non-blank parent node instance marks a node run inside an iteration; the parent
            // node define id, iteration run id and iteration index are added into the event's
            // metadata map, or a new one when it has none.
            if(!StringUtils.isBlank(nodeEndEvent.getParentNodeInstanceId())){
                if(executionMetadata==null){
                    executionMetadata = new HashMap<>(4);
                }
                executionMetadata.put("iteration_id",nodeEndEvent.getParentNodeDefineId());
                executionMetadata.put("parallel_mode_run_id",nodeEndEvent.getIterationRunId());
                executionMetadata.put("iteration_index",nodeEndEvent.getIterationIndex());
            }
            model.setExecutionMetadata(JSON.toJSONString(executionMetadata));
            // Title and type are looked up under the workflow id set above, so tool-flow nodes
            // resolve against the sub-workflow's graph.
            complementModel(model);
        }
        return model;
    }

    /**
     * 补全数据库模型
     * @param model 数据库模型
     */
    private void complementModel( WorkflowNodeExecutionModel model) {
        // Skipped unless both workflow and node ids are set; a node absent from the graph leaves
        // title and type unset, and a node that is found must carry a data object.
        if(model!=null && model.getWorkflowId()!=null && model.getNodeId()!=null){
            Map<String, JSONObject> allNodeData = WorkflowMetaDataService.getAllNodeDatas(model.getWorkflowId());
            JSONObject metaData = allNodeData.get(model.getNodeId());
            if(metaData!=null){
                model.setTitle(metaData.getJSONObject("data").getString("title"));
                model.setNodeType(metaData.getJSONObject("data").getString("type"));
            }
        }
    }
}
