/*
 * Describes one column of a logical table: its name and alias, type, whether it is a dimension or
 * a measure, how it rolls up into date buckets, where it is stored and, for derived measures, how
 * it is computed. It is a plain bean, and LogicalTable.getColumn finds it by name.
 */
package kd.ai.chatbi.sqlengine.datamodel;

import java.util.List;

public class LogicalColumn {

    private String name;
    private String alias;
    private String type;
    private ColumnKind kind;
    /**
     * Read through isDefaultDate and written through setIsDefaultDate; false unless set.
     */
    private boolean isDefaultDate;
    private AggregateType aggregationType;
    /**
     * Candidate physical locations of the column, ranked by ColumnMapping.order.
     */
    private List<ColumnMapping> mappings;
    /**
     * The calculated-measure definition, when the column is derived from other measures.
     */
    private Calculate calculate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ColumnKind getKind() {
        return kind;
    }

    public void setKind(ColumnKind kind) {
        this.kind = kind;
    }

    public boolean isDefaultDate() {
        return isDefaultDate;
    }

    public void setIsDefaultDate(boolean isDefaultDate) {
        this.isDefaultDate = isDefaultDate;
    }

    public AggregateType getAggregationType() {
        return aggregationType;
    }

    public void setAggregationType(AggregateType aggregationType) {
        this.aggregationType = aggregationType;
    }

    public List<ColumnMapping> getMappings() {
        return mappings;
    }

    public void setMappings(List<ColumnMapping> mappings) {
        this.mappings = mappings;
    }

    public Calculate getCalculate() {
        return calculate;
    }

    public void setCalculate(Calculate calculate) {
        this.calculate = calculate;
    }
}
