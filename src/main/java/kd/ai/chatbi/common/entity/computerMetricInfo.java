/*
 * Holds one computed-metric row as a serializable bean: an entry id plus a name, a code and an
 * indicator-computer string, each read and written only through its plain getter and setter with
 * no validation or defaulting.
 */
package kd.ai.chatbi.common.entity;

import java.io.Serializable;

public class computerMetricInfo implements Serializable {
    /**
     * A boxed Long, so an unset entry id stays null rather than 0.
     */
    private Long entryId;
    private String computerName;
    private String indicatorComputer;
    private String computerCode;

    public String getComputerCode() {
        return computerCode;
    }

    public void setComputerCode(String computerCode) {
        this.computerCode = computerCode;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getComputerName(){
        return computerName;
    }

    public void setComputerName(String computerName){
        this.computerName = computerName;
    }

    public String getIndicatorComputer(){
        return indicatorComputer;
    }

    public void setIndicatorComputer(String indicatorCompyter){
        this.indicatorComputer = indicatorCompyter;
    }
}
