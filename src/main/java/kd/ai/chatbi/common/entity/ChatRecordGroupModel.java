/*
 * Mutable bean for one conversation group: its title, owner, source, creation and update times,
 * the group, assistant and session it belongs to, and the decoded authorization config as a JSON
 * string. All identifiers here are strings, unlike the Long ids in ChatDataModel, so callers must
 * convert between them.
 */
package kd.ai.chatbi.common.entity;

import java.util.Date;

/**
 * 会话分组
 */
public class ChatRecordGroupModel {

    private String id;
    private String title;
    private String userId;
    private String source;
    private Date createTime;
    /**
     * Separate from createTime. Nothing in this class keeps it current, so callers must set it
     * whenever the group changes.
     */
    private Date updateTime;
    private String groupId;
    private String assistantId;
    // 解码后的授权配置 JSON
    private String config;
    private String sessionId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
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

    public String getConfig() {
        return config;
    }

    /**
     * Stores whatever text is passed without checking it, so callers must decode the config first,
     * as the field note requires.
     */
    public void setConfig(String config) {
        this.config = config;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
