// Stands in for the host's kd.bos.entity.property.BasedataProp: a reference to a row of another entity, stored as its id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.RefEntityType;

public class BasedataProp extends FieldProp {
    private String refEntity;

    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    public IDataEntityProperty getRefIdProp() {
        LongProp id = new LongProp();
        id.init("id", getAlias(), java.sql.Types.BIGINT);
        return id;
    }

    /**
     * This builds a new type with no table or properties on every call, unlike the host's
     * referenced entity type.
     */
    public DynamicObjectType getDynamicComplexPropertyType() {
        return new RefEntityType(refEntity);
    }
}
