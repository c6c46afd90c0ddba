package kd.ai.chatbi.common.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 取数结果 / 图表数据
 */
public class SearchData implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String title;
    private String sql;
    private Map<String, Object> sqls;
    private String dsl;
    private String format;
    private String tableName;
    private List<Field> fields;
    private List<SearchFilter> filters;
    private List<SearchFilter> havings;
    private List<Map<String, Object>> values;
    private Map<String, Object> extra;
    private String message;
    private boolean success;
    private List<Map<String, String>> thinkNodes;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public Map<String, Object> getSqls() {
        return sqls;
    }

    public void setSqls(Map<String, Object> sqls) {
        this.sqls = sqls;
    }

    public String getDsl() {
        return dsl;
    }

    public void setDsl(String dsl) {
        this.dsl = dsl;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<Field> getFields() {
        return fields;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields;
    }

    public List<SearchFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<SearchFilter> filters) {
        this.filters = filters;
    }

    public List<SearchFilter> getHavings() {
        return havings;
    }

    public void setHavings(List<SearchFilter> havings) {
        this.havings = havings;
    }

    public List<Map<String, Object>> getValues() {
        return values;
    }

    public void setValues(List<Map<String, Object>> values) {
        this.values = values;
    }

    public Map<String, Object> getExtra() {
        return extra;
    }

    public void setExtra(Map<String, Object> extra) {
        this.extra = extra;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Map<String, String>> getThinkNodes() {
        return thinkNodes;
    }

    public void setThinkNodes(List<Map<String, String>> thinkNodes) {
        this.thinkNodes = thinkNodes;
    }
}
