// Stands in for the host's kd.bos.dataentity.entity.LocaleString: a text with one language.
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
