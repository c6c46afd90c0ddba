/*
 * Holds one query as mutable state between parsing and execution. It keeps the source DSL, the
 * logical table, the selected fields and functions, the filter text and its fields, the
 * aggregation level, a display-to-English name map, virtual metrics and their valid mapping, the
 * naFields list, and a description. buildSQL renders the query for logs, and clone gives each
 * handler its own copies of the collections.
 */
package kd.ai.chatbi.dslengine.chatdsl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.dslengine.chatdsl.model.VMetric;

/**
 * One ChatDSL query: QUERY fields and functions, FILTER text and the fields it tests, AGGREGATE
 * level; names are display names until the rule engine maps them with fieldEnMap. The split
 * handlers work on clones, so clone() copies every list and map.
 */
public class BusinessQueryModel implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private String originalDsl;
    private String logicalTableName;
    /**
     * clone() copies fields, functions, filterConditionFields, vMetrics and naFields with new
     * ArrayList<>(...), which throws NullPointerException on null, so these lists start empty and
     * setFields and setFunctions must not be given null.
     */
    private List<String> fields = new ArrayList<>(4);
    private List<String> functions = new ArrayList<>(2);
    private String filterCondition;
    /**
     * There is no setter; callers fill this list through the one getFilterConditionFields returns.
     */
    private List<String> filterConditionFields = new ArrayList<>(4);
    private String queryAggLevel;
    /**
     * The only collection clone() keeps as null: a null map stays null in the copy.
     */
    private Map<String, String> fieldEnMap = new HashMap<>(4);
    /**
     * There is no setter; the list is filled through getvMetrics().
     */
    private List<VMetric> vMetrics = new ArrayList<>(2);
    /**
     * May be set to null, and a clone then gets an empty map in its place.
     */
    private Map<String, List<String>> validVmetricMap = new HashMap<>(4);
    private List<String> naFields = new ArrayList<>(2);
    private String description;

    public String getOriginalDsl() {
        return originalDsl;
    }

    public void setOriginalDsl(String originalDsl) {
        this.originalDsl = originalDsl;
    }

    public String getLogicalTableName() {
        return logicalTableName;
    }

    public void setLogicalTableName(String logicalTableName) {
        this.logicalTableName = logicalTableName;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public List<String> getFunctions() {
        return functions;
    }

    public void setFunctions(List<String> functions) {
        this.functions = functions;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(String filterCondition) {
        this.filterCondition = filterCondition;
    }

    public List<String> getFilterConditionFields() {
        return filterConditionFields;
    }

    /**
     * The QueryAggLevel name of the AGGREGATE part, MONTH when the DSL has none.
     */
    public String getQueryAggLevel() {
        return queryAggLevel;
    }

    public void setQueryAggLevel(String queryAggLevel) {
        this.queryAggLevel = queryAggLevel;
    }

    public Map<String, String> getFieldEnMap() {
        return fieldEnMap;
    }

    public void setFieldEnMap(Map<String, String> fieldEnMap) {
        this.fieldEnMap = fieldEnMap;
    }

    public List<VMetric> getvMetrics() {
        return vMetrics;
    }

    public Map<String, List<String>> getValidVmetricMap() {
        return validVmetricMap;
    }

    public void setValidVmetricMap(Map<String, List<String>> validVmetricMap) {
        this.validVmetricMap = validVmetricMap;
    }

    public List<String> getNaFields() {
        return naFields;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The query in display names, for logs: SELECT fields and functions FROM the table WHERE the
     * filter text.
     */
    public String buildSQL() {
        // Starts from a copy of fields, so appending functions leaves the model unchanged.
        // Example: fields [区域], functions [SUM(收入)], table T and filter " 数量 > 10 " give "SELECT
        // 区域, SUM(收入) FROM T WHERE 数量 > 10". With neither fields nor functions, the select list is
        // empty.
        List<String> items = new ArrayList<>(fields);
        items.addAll(functions);
        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", items))
                .append(" FROM ").append(logicalTableName);
        // A null, empty or blank filter adds no WHERE clause; any other filter is trimmed and
        // appended as it is.
        if (filterCondition != null && !filterCondition.trim().isEmpty()) {
            sql.append(" WHERE ").append(filterCondition.trim());
        }
        return sql.toString();
    }

    @Override
    public BusinessQueryModel clone() {
        BusinessQueryModel copy;
        try {
            // super.clone() copies every field reference, which is enough for the immutable
            // strings; the lines below replace the shared collections.
            copy = (BusinessQueryModel) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen, because the class implements Cloneable; wrapping the exception
            // keeps clone() free of a checked exception.
            throw new IllegalStateException(e);
        }
        copy.fields = new ArrayList<>(fields);
        copy.functions = new ArrayList<>(functions);
        copy.filterConditionFields = new ArrayList<>(filterConditionFields);
        copy.fieldEnMap = fieldEnMap == null ? null : new HashMap<>(fieldEnMap);
        // Only the list is new; the VMetric objects inside it are shared with the original.
        copy.vMetrics = new ArrayList<>(vMetrics);
        copy.validVmetricMap = new HashMap<>();
        if (validVmetricMap != null) {
            // Copied one level deeper than the other collections: each value list is a new
            // ArrayList, so a handler that edits one key's list leaves the original's list
            // untouched.
            validVmetricMap.forEach((k, v) -> copy.validVmetricMap.put(k, new ArrayList<>(v)));
        }
        copy.naFields = new ArrayList<>(naFields);
        return copy;
    }
}
