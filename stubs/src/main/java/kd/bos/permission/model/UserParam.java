// Stands in for the host platform's user-maintenance parameter.
package kd.bos.permission.model;

import java.util.Map;

public class UserParam {

    private long customUserId;
    private Map<String, Object> dataMap;

    public long getCustomUserId() {
        return customUserId;
    }

    public void setCustomUserId(long id) {
        this.customUserId = id;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, Object> m) {
        this.dataMap = m;
    }
}
