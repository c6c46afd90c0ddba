/*
 * A bean of one model entry with three text fields, each null until its setter runs; nothing here
 * checks them or links them.
 */
package kd.ai.chatbi.engine.model;

/**
 * An entry of the models list in workflow_config.yaml.
 */
public class ModelConfig {
    private String code;
    private String number;
    private String model;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
