/*
 * Mutable, serializable carrier for one chat turn, read and written through plain getters and
 * setters. Field initializers give a new message its defaults: an ask-data follow-up in a topic,
 * text content, streaming on, nothing stopped, finished or failed, no retries and history
 * recording on. filterSensitiveFields produces a fastjson copy with authentication data and the
 * request and session ids removed.
 */
package kd.ai.chatbi.common.vo;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import kd.ai.chatbi.common.enums.ChatTypeEnum;
import kd.bos.openapi.common.custom.annotation.ApiModel;

@ApiModel
public class AiChatMessageVO implements Serializable {
    /**
     * Defaults to the type string of ChatTypeEnum.ASK_DATA, with subChatType "followUp", until a
     * setter changes them.
     */
    private String chatType = ChatTypeEnum.ASK_DATA.getType();
    private String subChatType = "followUp";

    private String parallelRunId;
    private String userId;
    private String type = "topic";
    private String topicId;
    private String topicName;
    private String userName;
    private String sessionId;
    private String source;
    private String groupId;
    private String assistantId;
    private String requestId;
    private String content;
    private String contentType = "text";
    /**
     * createTime and extend have no default and stay null until set; getExtend returns the same
     * map, so changes a caller makes to it alter this message.
     */
    private Date createTime;
    private Map<String, Object> extend;

    /**
     * Starts as an empty string rather than null, so reads need no null check unless
     * setRequeryId(null) is called.
     */
    private String requeryId = "";

    /**
     * Primitive and so false by default, unlike the boxed flags below, which can be set to null
     * through their setters.
     */
    private boolean isUserStop;
    private Boolean isStop = false; // 前端stop也要告知后端，需要停止stream类型
    private Boolean stream = true;
    private Boolean isFinish = false;
    private boolean isClarifyingNode = false; // 是否是数据意图节点，需要澄清
    private boolean isError = false; // 是否出错
    /**
     * Boxed counter starting at 0; nothing in this class increments it, so callers update it
     * through setRetry.
     */
    private Integer retry = 0;
    private boolean hasSuggest = false;
    private Boolean thinkFlag = false;

    // 关联id信息
    private String aitaskId;
    private String aimessageId;
    private String aiSessionId;

    // 记录认证信息
    private JSONObject authConfig;

    private String traceId;
    /**
     * getHistory hands out this same builder, so text a caller appends to it shows up in this
     * message's history.
     */
    private StringBuilder history;
    private String serviceType;
    private Boolean recordHistory = Boolean.TRUE;//是否记录该次的回复  true/false;
    private Date beginAskDate = null;  //提问时候的开始时间

    public String getSubChatType() {
        return subChatType;
    }

    public void setSubChatType(String subChatType) {
        this.subChatType = subChatType;
    }

    public String getChatType() {
        return chatType;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }

    public Date getBeginAskDate() {
        return beginAskDate;
    }

    public void setBeginAskDate(Date beginAskDate) {
        this.beginAskDate = beginAskDate;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getParallelRunId() {
        return parallelRunId;
    }

    public void setParallelRunId(String parallelRunId) {
        this.parallelRunId = parallelRunId;
    }

    public Boolean getRecordHistory() {
        return recordHistory;
    }

    public void setRecordHistory(Boolean recordHistory) {
        this.recordHistory = recordHistory;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public StringBuilder getHistory() {
        return history;
    }

    public void setHistory(StringBuilder history) {
        this.history = history;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }


    /**
     * Both this and getIsFinish return isFinish, so fastjson writes the flag under two keys,
     * finish and isFinish; setFinish is the one setter, and reads of either getter must allow for
     * null after setFinish(null).
     */
    public Boolean getFinish() {
        return isFinish;
    }

    public JSONObject getAuthConfig() {
        return authConfig;
    }

    public void setAuthConfig(JSONObject authConfig) {
        this.authConfig = authConfig;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(String assistantId) {
        this.assistantId = assistantId;
    }

    public String getAiSessionId() {
        return aiSessionId;
    }

    public void setAiSessionId(String aiSessionId) {
        this.aiSessionId = aiSessionId;
    }


    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Map<String, Object> getExtend() {
        return extend;
    }

    public void setExtend(Map<String, Object> extend) {
        this.extend = extend;
    }

    public String getRequeryId() {
        return requeryId;
    }

    public void setRequeryId(String requeryId) {
        this.requeryId = requeryId;
    }

    /**
     * Serialized by fastjson as userStop, the name taken from this getter rather than from the
     * field.
     */
    public boolean isUserStop() {
        return isUserStop;
    }

    public void setUserStop(boolean userStop) {
        isUserStop = userStop;
    }

    /**
     * Seen by fastjson as the property stop; returns null if setStop(null) was called.
     */
    public Boolean getStop() {
        return isStop;
    }

    public void setStop(Boolean stop) {
        isStop = stop;
    }

    public Boolean getStream() {
        return stream;
    }

    public void setStream(Boolean stream) {
        this.stream = stream;
    }

    public Boolean getIsFinish() {
        return isFinish;
    }

    public void setFinish(Boolean finish) {
        isFinish = finish;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isClarifyingNode() {
        return isClarifyingNode;
    }

    public void setClarifyingNode(boolean clarifyingNode) {
        isClarifyingNode = clarifyingNode;
    }

    public boolean isError() {
        return isError;
    }

    public void setError(boolean error) {
        isError = error;
    }

    public Integer getRetry() {
        return retry;
    }

    public void setRetry(Integer retry) {
        this.retry = retry;
    }

    public boolean isHasSuggest() {
        return hasSuggest;
    }

    public void setHasSuggest(boolean hasSuggest) {
        this.hasSuggest = hasSuggest;
    }

    public Boolean getThinkFlag() {
        return thinkFlag;
    }

    public void setThinkFlag(Boolean thinkFlag) {
        this.thinkFlag = thinkFlag;
    }

    public String getAitaskId() {
        return aitaskId;
    }

    public void setAitaskId(String aitaskId) {
        this.aitaskId = aitaskId;
    }

    public String getAimessageId() {
        return aimessageId;
    }

    public void setAimessageId(String aimessageId) {
        this.aimessageId = aimessageId;
    }

    /**
     * Works on the argument, not on this instance: it serializes filtered to JSON text through its
     * getters, parses that back into a JSONObject and drops four keys. The keys are the names
     * derived from the getters, so they match only while those getter names stay as they are;
     * properties whose value is null are already absent because fastjson skips nulls by default.
     */
    public JSONObject filterSensitiveFields(AiChatMessageVO filtered) {

        // 使用JSONObject.toJSONString将对象转换为JSON字符串
        JSONObject content = JSONObject.parseObject(JSONObject.toJSONString(filtered));

        // 移除敏感字段
        content.remove("authConfig");
        // Each remove does nothing when the key is absent, as it is when that field was null.
        content.remove("aiSessionId");
        content.remove("requestId");
        content.remove("sessionId");

        // 返回修改后的JSONObject对象
        return content;
    }

}
