/*
 * Describes one filter condition as plain bean properties, plus a fluent builder that fills the
 * same three fields.
 */
package kd.ai.chatbi.sdk.trdmetric.vo;

import java.io.Serializable;
import java.util.List;

/**
 * A filter sent to the third-party metric service: field code, operator ("=", "in", ...) and
 * values.
 */
public class FilterVo implements Serializable {

    private String fieldCode;
    private String op;
    /**
     * Held as Object so numbers and texts can be mixed; the list is stored as given, not copied.
     */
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

    public static class Builder {

        /**
         * The builder fills one instance directly and build returns that same instance, so a
         * setter called after build changes the object already handed out, and a second build
         * returns it again.
         */
        private final FilterVo target = new FilterVo();

        public Builder setFieldCode(String fieldCode) {
            target.fieldCode = fieldCode;
            return this;
        }

        public Builder setOp(String op) {
            target.op = op;
            return this;
        }

        public Builder setValues(List<Object> values) {
            target.values = values;
            return this;
        }

        public FilterVo build() {
            return target;
        }
    }
}
