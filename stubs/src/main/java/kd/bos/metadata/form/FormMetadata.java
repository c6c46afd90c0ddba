// Stands in for the host's kd.bos.metadata.form.FormMetadata: a form's design metadata.
package kd.bos.metadata.form;

public class FormMetadata {
    private String entityId;

    public FormMetadata(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }
}
