// Stands in for the host platform's form configuration: a form is its entity, captioned by its number.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {

    private final String formId;

    FormConfig(String formId) {
        this.formId = formId;
    }

    public String getEntityTypeId() {
        return formId;
    }

    public LocaleString getCaption() {
        return new LocaleString(formId);
    }
}
