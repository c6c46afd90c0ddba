/*
 * Describes one entry of a dataset with its number, name, indicator marker and sequence. The long
 * fields default to 0 when not set, so entries with no seq all share the value 0.
 */
package kd.ai.chatbi.common.entity;

/**
 * 数据集分录
 */
public class DataSetEntryDTO {

    private long entryId;
    private String number;
    private String name;
    private String indicator;
    private long seq;

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIndicator() {
        return indicator;
    }

    public void setIndicator(String indicator) {
        this.indicator = indicator;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }
}
