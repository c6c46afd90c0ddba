/*
 * Holds one page of field values: a total count, this page's rows as column-to-value maps, and
 * whether another page follows.
 */
package kd.ai.chatbi.common.vo;

import java.util.List;
import java.util.Map;

/**
 * 字段值分页数据
 */
public class FieldDataVO {

    /**
     * A separate int that defaults to 0; nothing ties it to values.size().
     */
    private int total;
    private List<Map<String, Object>> values;
    private boolean hasNext;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<Map<String, Object>> getValues() {
        return values;
    }

    public void setValues(List<Map<String, Object>> values) {
        this.values = values;
    }

    public boolean hasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }
}
