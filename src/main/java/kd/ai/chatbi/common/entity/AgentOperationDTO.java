/*
 * Plain data carrier for one usage statistics row per user and agent. It holds how often the agent
 * was used, how many uses succeeded or failed, the counting granularity and the date. It has no
 * logic. The counts are boxed Long, so an unset count stays null instead of reading as zero.
 */
package kd.ai.chatbi.common.entity;

import java.time.LocalDate;

/**
 * 智能体使用情况统计（t_cbi_operation_manage）
 */
public class AgentOperationDTO {

    private String userName;
    private String userId;
    private String agentName;
    private String agentId;
    /**
     * A boxed Long, so null means not filled in, which differs from a count of zero. Callers that
     * add these counts must check for null before unboxing, or they get a NullPointerException.
     */
    private Long useCount;
    // 统计粒度，如 day
    private String countGranularity;
    private Long successNum;
    private Long errorNum;
    /**
     * A LocalDate has no time of day and no zone, so this row carries only the calendar day.
     */
    private LocalDate computerTime;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public Long getUseCount() {
        return useCount;
    }

    public void setUseCount(Long useCount) {
        this.useCount = useCount;
    }

    public String getCountGranularity() {
        return countGranularity;
    }

    public void setCountGranularity(String countGranularity) {
        this.countGranularity = countGranularity;
    }

    public Long getSuccessNum() {
        return successNum;
    }

    public void setSuccessNum(Long successNum) {
        this.successNum = successNum;
    }

    public Long getErrorNum() {
        return errorNum;
    }

    public void setErrorNum(Long errorNum) {
        this.errorNum = errorNum;
    }

    public LocalDate getComputerTime() {
        return computerTime;
    }

    public void setComputerTime(LocalDate computerTime) {
        this.computerTime = computerTime;
    }
}
