/*
 * Holds one chat record: question or answer text, the asking user, session and request ids,
 * assistant, topic and timing. The two cost getters derive durations from the timestamps on every
 * call, so the stored cost fields follow whatever times were set last. filterFields turns a record
 * into JSON through fastjson and drops the auth, session and extend entries from that copy. Many
 * string fields start as empty strings or fixed codes rather than null, so they survive fastjson
 * serialization, which by default omits null values.
 */
package kd.ai.chatbi.common.entity;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

public class ChatRecordModel {

    private Long id;

    private String groupId;

    private String type;

    private String userId;

    private String userName;

    private String sessionId;

    private String content;

    // 履历记录中的回答
    private String ansContent;

    private String source;

    /**
     * Starts empty rather than null, so it is present in serialized output even when never set.
     */
    private String recommendQuestion = "";

    private Date createTime;

    private Date askTime;

    private Date answerBeginTime;

    private Date answerEndTime;

    /**
     * Overwritten by getStartAnswerCostTime on each read, so a value set through its setter is
     * never returned.
     */
    private Long startAnswerCostTime;

    /**
     * Likewise recomputed by getAnswerCostTime on each read.
     */
    private Long answerCostTime;

    private String messageInputType;

    private String extend;


    private String requestId;

    private String assistantId;

    private String assistantName = "";

    private String aiSessionId = "";

    /**
     * Defaults to the code 0; like repeatRequest below, it is a text code rather than a boolean.
     */
    private String askOrAnswer = "0";

    private String repeatRequest = "0";
    //重新查询id
    private String requeryId = "";

    //停止请求
    private String stopRequest = "";

    // 提问类型 text 文字提问 start 快捷提问 click点击单数据联想问
    private String dialogueType = "text";

    private String traceId = "";


    private String aitaskId;

    private String aimessageId;

    // 提问时 的主题名称
    private String topicName = "";

    private String topicId;

    private String authConfig = "";

    /**
     * Boxed Boolean starting at false; setIsError(null) makes getIsError return null.
     */
    private Boolean isError = false;

    private String serviceType;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessageInputType() {
        return messageInputType;
    }

    public void setMessageInputType(String messageInputType) {
        this.messageInputType = messageInputType;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public Boolean getIsError() {
        return isError;
    }

    public void setIsError(Boolean isError) {
        this.isError = isError;
    }

    public String getAuthConfig() {
        return authConfig;
    }

    public void setAuthConfig(String authConfig) {
        this.authConfig = authConfig;
    }

    public String getAnsContent() {
        return ansContent;
    }

    public void setAnsContent(String ansContent) {
        this.ansContent = ansContent;
    }

    /**
     * Milliseconds from ask to answer start, recomputed and stored in the field on each call. An
     * ask time of 1000 ms and a begin time of 1500 ms return 500; if either time is missing the
     * result is 0.
     */
    public Long getStartAnswerCostTime() {
        if(getAskTime() != null && getAnswerBeginTime() != null){
            startAnswerCostTime = getAnswerBeginTime().getTime() - getAskTime().getTime();
        }else{
            startAnswerCostTime = 0L;
        }
        return startAnswerCostTime;
    }

    /**
     * Milliseconds from answer begin to answer end, by the same rule: begin 1500 and end 4000 give
     * 2500, and a missing time gives 0.
     */
    public Long getAnswerCostTime() {
        if(getAnswerBeginTime() != null && getAnswerEndTime() != null){
            answerCostTime = getAnswerEndTime().getTime() - getAnswerBeginTime().getTime();
        }else{
            answerCostTime = 0L;
        }
        return answerCostTime;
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

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Requires createTime to be set; a null createTime throws NullPointerException here.
     */
    public Long getCreateTimeLong(){
        return createTime.getTime();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getRecommendQuestion() {
        return recommendQuestion;
    }

    public void setRecommendQuestion(String recommendQuestion) {
        this.recommendQuestion = recommendQuestion;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getAskTime() {
        return askTime;
    }

    public void setAskTime(Date askTime) {
        this.askTime = askTime;
    }

    public Date getAnswerBeginTime() {
        return answerBeginTime;
    }

    public void setAnswerBeginTime(Date answerBeginTime) {
        this.answerBeginTime = answerBeginTime;
    }

    public Date getAnswerEndTime() {
        return answerEndTime;
    }

    public void setAnswerEndTime(Date answerEndTime) {
        this.answerEndTime = answerEndTime;
    }

    public void setStartAnswerCostTime(Long startAnswerCostTime) {
        this.startAnswerCostTime = startAnswerCostTime;
    }

    public void setAnswerCostTime(Long answerCostTime) {
        this.answerCostTime = answerCostTime;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(String assistantId) {
        this.assistantId = assistantId;
    }

    public String getAssistantName() {
        return assistantName;
    }

    public void setAssistantName(String assistantName) {
        this.assistantName = assistantName;
    }

    public String getAiSessionId() {
        return aiSessionId;
    }

    public void setAiSessionId(String aiSessionId) {
        this.aiSessionId = aiSessionId;
    }

    public String getAskOrAnswer() {
        return askOrAnswer;
    }

    public void setAskOrAnswer(String askOrAnswer) {
        this.askOrAnswer = askOrAnswer;
    }

    public String getRepeatRequest() {
        return repeatRequest;
    }

    public void setRepeatRequest(String repeatRequest) {
        this.repeatRequest = repeatRequest;
    }

    public String getRequeryId() {
        return requeryId;
    }

    public void setRequeryId(String requeryId) {
        this.requeryId = requeryId;
    }

    public String getStopRequest() {
        return stopRequest;
    }

    public void setStopRequest(String stopRequest) {
        this.stopRequest = stopRequest;
    }

    public String getDialogueType() {
        return dialogueType;
    }

    public void setDialogueType(String dialogueType) {
        this.dialogueType = dialogueType;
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
     * fastjson serializes through getters, so the result includes the recomputed costs and
     * createTimeLong, which in turn requires createTime to be set. The four keys are then removed
     * only from the parsed copy, and the model itself is left unchanged.
     */
    public static JSONObject filterFields(ChatRecordModel chatRecordModel) {
        JSONObject content = JSONObject.parseObject(JSONObject.toJSONString(chatRecordModel));
        content.remove("authConfig");
        content.remove("sessionId");
        content.remove("aiSessionId");
        content.remove("extend");
        return content;
    }
}
