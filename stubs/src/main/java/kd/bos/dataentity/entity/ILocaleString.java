// Stands in for the host's kd.bos.dataentity.entity.ILocaleString: a text in the current language.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
