// Stands in for the host platform's form data model (UI).
package kd.bos.entity.datamodel;

public interface IDataModel {

    Object getValue(String key);

    void setValue(String key, Object v);
}
