/*
 * Carries the inputs of one data fetch: a logical SQL text, a DSL text, a business id and a
 * request id, each stored exactly as given.
 */
package kd.ai.chatbi.common.vo;

/**
 * 取数参数
 */
public class QueryDataParamVo {

    /**
     * logicalSql and dsl are independent; the class neither requires one of them nor keeps the two
     * in step.
     */
    private String logicalSql;
    private String bizId;
    private String dsl;
    private String requestId;

    public String getLogicalSql() {
        return logicalSql;
    }

    public void setLogicalSql(String logicalSql) {
        this.logicalSql = logicalSql;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getDsl() {
        return dsl;
    }

    public void setDsl(String dsl) {
        this.dsl = dsl;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
