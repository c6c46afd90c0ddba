/*
 * Holds a row-oriented answer: a status flag, a message and the rows as maps from field code to
 * value.
 */
package kd.ai.chatbi.sdk.trdmetric.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Answer of the third-party metric service: rows keyed by field code.
 */
public class QueryResultVo implements Serializable {

    private boolean status;
    private String message;
    /**
     * Each map is one row; unlike MutilQueryResultVo, a column is found by its field code rather
     * than by its position.
     */
    private List<Map<String, Object>> data;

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

    public List<Map<String, Object>> getData() {
        return data;
    }

    public void setData(List<Map<String, Object>> data) {
        this.data = data;
    }
}
