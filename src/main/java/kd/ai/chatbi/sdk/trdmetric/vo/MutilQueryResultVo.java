/*
 * Holds a table-shaped answer: a status flag and message, plus a Data part whose rows are lists
 * aligned by position with the column list.
 */
package kd.ai.chatbi.sdk.trdmetric.vo;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of the third-party metric service for a table: rows by position of showFields.
 */
public class MutilQueryResultVo implements Serializable {

    /**
     * A primitive, so it reads false until set.
     */
    private boolean status;
    private String message;
    private Data data;

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * The columns and the rows of the answer.
     */
    public static class Data implements Serializable {

        private List<String> showFields;
        /**
         * Each inner list is one row, and its i-th element belongs to showFields.get(i): a row [a,
         * 10] under fields [region, amount] means region a, amount 10.
         */
        private List<List<Object>> values;

        public List<String> getShowFields() {
            return showFields;
        }

        public void setShowFields(List<String> showFields) {
            this.showFields = showFields;
        }

        public List<List<Object>> getValues() {
            return values;
        }

        public void setValues(List<List<Object>> values) {
            this.values = values;
        }
    }
}
