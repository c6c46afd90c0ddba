// Stands in for the host platform's selected list row (UI).
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    /**
     * Nothing sets these fields here, so both getters always return null.
     */
    private Object primaryKeyValue;
    private String name;

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getName() {
        return name;
    }
}
