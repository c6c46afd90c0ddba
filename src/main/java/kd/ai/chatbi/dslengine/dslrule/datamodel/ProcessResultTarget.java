/*
 * Carries the two SQL texts of one target with its description and aggregation level. Every field
 * is null until its setter runs, and nothing here keeps targetSql and targetSqlEn in step, so each
 * is set on its own.
 */
package kd.ai.chatbi.dslengine.dslrule.datamodel;

import java.io.Serializable;

/**
 * One logical SQL produced from a query model: with display names (targetSql) and with column
 * codes (targetSqlEn).
 */
public class ProcessResultTarget implements Serializable {

    private static final long serialVersionUID = 1L;

    private String description;
    /**
     * Independent of ProcessResult's own queryAggLevel.
     */
    private String queryAggLevel;
    private String targetSql;
    private String targetSqlEn;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getQueryAggLevel() {
        return queryAggLevel;
    }

    public void setQueryAggLevel(String queryAggLevel) {
        this.queryAggLevel = queryAggLevel;
    }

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
}
