// Stands in for the host's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: the type of a DynamicObject.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        // The type's name stands in for its display name here, where the host's type returns the
        // display name set in its metadata.
        return new LocaleString(name);
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property of that name (any case), or null. */
    public IDataEntityProperty getProperty(String name) {
        for (IDataEntityProperty p : properties) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }
}
