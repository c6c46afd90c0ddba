/*
 * A serializable request for an analysis that carries a dsl string, an agent id marked required in
 * its annotation, an id, and a queryAnalysis flag. The required marking is metadata only, and
 * nothing in the class enforces it.
 */
package kd.ai.chatbi.common.vo;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class QueryAnalysisVO implements Serializable {

    @ApiParam("dsl")
    private String dsl;

    @ApiParam(value = "智能体id", required = true)
    private String agentId;

    @ApiParam("分析报告id")
    private String id;

    /**
     * Primitive boolean that defaults to false, so an unset flag reads false and never null.
     */
    private boolean queryAnalysis = false;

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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean getQueryAnalysis() {
        return queryAnalysis;
    }

    public void setQueryAnalysis(boolean queryAnalysis) {
        this.queryAnalysis = queryAnalysis;
    }
}
