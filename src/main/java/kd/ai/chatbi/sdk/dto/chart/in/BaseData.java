/*
 * Common base of the chart and card inputs in this package, carrying the source SQL statements,
 * the returnCosmic switch and a free map of extra values.
 */
package kd.ai.chatbi.sdk.dto.chart.in;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Input of a chart or card renderer. returnCosmic false asks for the chart as a JSON object string.
 */
public class BaseData implements Serializable {

    private List<String> sql;
    /**
     * Defaults to true, so only an explicit false changes the output form; being a Boolean, it can
     * also be set to null.
     */
    private Boolean returnCosmic = true;
    private Map<String, Object> extra;

    public List<String> getSql() {
        return sql;
    }

    public void setSql(List<String> sql) {
        this.sql = sql;
    }

    public Boolean getReturnCosmic() {
        return returnCosmic;
    }

    public void setReturnCosmic(Boolean returnCosmic) {
        this.returnCosmic = returnCosmic;
    }

    public Map<String, Object> getExtra() {
        return extra;
    }

    public void setExtra(Map<String, Object> extra) {
        this.extra = extra;
    }
}
