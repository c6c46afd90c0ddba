// Stands in for the host platform's save-operation validator base; error messages are collected per data entity.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;

    private final List<String> errorMessages = new ArrayList<>();

    public abstract void validate();

    /**
     * The entity is ignored here, while the host ties each message to it.
     */
    public void addErrorMessage(ExtendedDataEntity e, String msg) {
        errorMessages.add(msg);
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }
}
