/*
 * Serializable holder for a converted target: SQL text in two string fields, an aggregation level
 * kept as a plain string, and a description. Each is exposed through plain getters and setters
 * with no validation.
 */
package kd.ai.chatbi.service.dslengine.dto;

import java.io.Serializable;

public class ChatDslConvertTarget implements Serializable {

    private String targetSql;

    private String targetSqlEn;

    /**
     * Held as text; nothing here checks it against a level enum.
     */
    private String queryAggLevel;

    private String description;



    public String getTargetSql() {
        return targetSql;
    }

    public void setTargetSql(String targetSql) {
        this.targetSql = targetSql;
    }

    public String getTargetSqlEn() {
        return targetSqlEn;
    }

    public void setTargetSqlEn(String targetSqlEn) {
        this.targetSqlEn = targetSqlEn;
    }

    public String getQueryAggLevel() {
        return queryAggLevel;
    }

    public void setQueryAggLevel(String queryAggLevel) {
        this.queryAggLevel = queryAggLevel;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
