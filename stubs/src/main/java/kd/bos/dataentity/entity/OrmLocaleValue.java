// Stands in for the host's kd.bos.dataentity.entity.OrmLocaleValue: the multi-language value of a text property.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    public OrmLocaleValue(String value) {
        super(value);
    }

    public boolean isEmpty() {
        return getLocaleValue() == null || getLocaleValue().isEmpty();
    }
}
