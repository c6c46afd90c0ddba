// Stands in for the host's kd.bos.dataentity.metadata.IDataEntityProperty: a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    /** The column of the property. */
    String getAlias();

    LocaleString getDisplayName();
}
