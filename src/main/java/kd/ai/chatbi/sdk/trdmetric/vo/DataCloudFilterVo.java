package kd.ai.chatbi.sdk.trdmetric.vo;

import java.io.Serializable;
import java.util.List;

/**
 * A filter of a data-cloud table read.
 */
public class DataCloudFilterVo implements Serializable {

    private String fieldCode;
    private String op;
    private List<Object> values;

    public String getFieldCode() {
        return fieldCode;
    }

    public void setFieldCode(String fieldCode) {
        this.fieldCode = fieldCode;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public List<Object> getValues() {
        return values;
    }

    public void setValues(List<Object> values) {
        this.values = values;
    }
}
