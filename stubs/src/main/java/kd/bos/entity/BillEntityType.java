// Stands in for the host's kd.bos.entity.BillEntityType: the type of a bill (document) entity.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name, String table) {
        super(name, table);
    }
}
