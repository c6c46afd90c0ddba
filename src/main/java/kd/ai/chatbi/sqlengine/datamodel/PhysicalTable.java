/*
 * Describes one data source: its name, its features such as date granularity, and its stored
 * columns. DataModelUtils searches these columns by name when a logical mapping points at this
 * table.
 */
package kd.ai.chatbi.sqlengine.datamodel;

import java.util.List;

/**
 * A data source; its name is the data source id.
 */
public class PhysicalTable {

    private String name;
    private Features features;
    private List<PhysicalColumn> columns;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Features getFeatures() {
        return features;
    }

    public void setFeatures(Features features) {
        this.features = features;
    }

    public List<PhysicalColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<PhysicalColumn> columns) {
        this.columns = columns;
    }
}
