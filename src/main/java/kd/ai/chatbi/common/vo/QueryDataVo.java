/*
 * A serializable holder of four strings: dsl, agentId, baseDate and requestId. It has plain
 * getters and setters, and its fields carry no ApiParam annotations. All four start null, and
 * baseDate is kept as a String with no parsing or format check.
 */
package kd.ai.chatbi.common.vo;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;

@ApiModel
public class QueryDataVo implements Serializable {
    private String dsl;
    private String agentId;

    private String baseDate;

    private String requestId;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getDsl() {
        return dsl;
    }

    public void setDsl(String dsl) {
        this.dsl = dsl;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getBaseDate() {
        return baseDate;
    }

    public void setBaseDate(String baseDate) {
        this.baseDate = baseDate;
    }
}
