// Stands in for the host's kd.bos.entity.RefEntityType: the type of a referenced base-data entity.
package kd.bos.entity;

public class RefEntityType extends EntityType {

    public RefEntityType(String name) {
        super(name, null, "fid", null);
    }

    public String getNameProperty() {
        return "name";
    }

    public String getNumberProperty() {
        return "number";
    }
}
