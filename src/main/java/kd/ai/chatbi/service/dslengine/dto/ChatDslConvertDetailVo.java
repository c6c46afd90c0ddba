/*
 * Carries one converted query of a ChatDSL between storage and execution: identifiers, the source
 * DSL text, a status with its error message, a main target and optional sub targets, calculated
 * columns, after-process configurations and the query date level. It is a plain bean: setters
 * store the references they get and getters return them, so lists stay shared with whoever set
 * them.
 */
package kd.ai.chatbi.service.dslengine.dto;

import java.io.Serializable;
import java.util.List;

import kd.ai.chatbi.dslengine.chatdsl.afterprocess.BaseAfterProcessConfig;
import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;

/**
 * One converted query of a ChatDSL, as stored in t_cbi_dslconvert_detail and run by the agent.
 */
public class ChatDslConvertDetailVo implements Serializable {

    /**
     * Fixed at 1 so Java serialization does not derive its own id; every field type, including
     * LogicalColumn, BaseAfterProcessConfig and ChatDslConvertTarget, must itself be serializable
     * for a write to succeed.
     */
    private static final long serialVersionUID = 1L;

    private String sn;
    private String topicId;
    private String chatDsl;
    /**
     * Free text; nothing here checks its values, and errorMsg is set independently of it.
     */
    private String status;
    private String errorMsg;
    /**
     * Null and empty lists are both accepted; nothing here normalizes them.
     */
    private List<String> countFields;
    private ChatDslConvertTarget mainTarget;
    private List<ChatDslConvertTarget> subTargets;
    private List<LogicalColumn> calculateColumns;
    private List<BaseAfterProcessConfig> dataSetAfterProcess;
    private List<String> processData;
    /**
     * Kept as text, not as the QueryAggLevel enum; nothing here checks it against the enum's
     * names.
     */
    private String queryAggLevel;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public String getChatDsl() {
        return chatDsl;
    }

    public void setChatDsl(String chatDsl) {
        this.chatDsl = chatDsl;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public List<String> getCountFields() {
        return countFields;
    }

    public void setCountFields(List<String> countFields) {
        this.countFields = countFields;
    }

    public ChatDslConvertTarget getMainTarget() {
        return mainTarget;
    }

    public void setMainTarget(ChatDslConvertTarget mainTarget) {
        this.mainTarget = mainTarget;
    }

    public List<ChatDslConvertTarget> getSubTargets() {
        return subTargets;
    }

    public void setSubTargets(List<ChatDslConvertTarget> subTargets) {
        this.subTargets = subTargets;
    }

    public List<LogicalColumn> getCalculateColumns() {
        return calculateColumns;
    }

    public void setCalculateColumns(List<LogicalColumn> calculateColumns) {
        this.calculateColumns = calculateColumns;
    }

    public List<BaseAfterProcessConfig> getDataSetAfterProcess() {
        return dataSetAfterProcess;
    }

    public void setDataSetAfterProcess(List<BaseAfterProcessConfig> dataSetAfterProcess) {
        this.dataSetAfterProcess = dataSetAfterProcess;
    }

    public List<String> getProcessData() {
        return processData;
    }

    public void setProcessData(List<String> processData) {
        this.processData = processData;
    }

    public String getQueryAggLevel() {
        return queryAggLevel;
    }

    public void setQueryAggLevel(String queryAggLevel) {
        this.queryAggLevel = queryAggLevel;
    }
}
