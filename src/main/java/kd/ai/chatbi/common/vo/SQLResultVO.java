/*
 * Reports the result of processing one SQL text: the input text, the resulting text, and a flag
 * saying whether it changed.
 */
package kd.ai.chatbi.common.vo;

/**
 * SQL 处理结果
 */
public class SQLResultVO {

    private String sql;
    private String newSql;
    /**
     * Set on its own and false by default; nothing compares sql with newSql to derive it.
     */
    private boolean change;

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getNewSql() {
        return newSql;
    }

    public void setNewSql(String newSql) {
        this.newSql = newSql;
    }

    public boolean isChange() {
        return change;
    }

    public void setChange(boolean change) {
        this.change = change;
    }
}
