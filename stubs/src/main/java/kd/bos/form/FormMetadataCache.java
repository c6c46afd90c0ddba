// Stands in for the host platform's form metadata cache.
package kd.bos.form;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(formId);
    }
}
