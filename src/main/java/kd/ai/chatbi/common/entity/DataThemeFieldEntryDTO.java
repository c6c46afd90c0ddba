/*
 * Describes one field of a data theme. It keeps both the original name and the theme's own name,
 * the underlying field id, an indicator marker, a number, a status and a synonyms string. It is a
 * plain bean, and its ids and seq are primitive longs that read 0 when unset.
 */
package kd.ai.chatbi.common.entity;

/**
 * 主题字段分录
 */
public class DataThemeFieldEntryDTO {

    private long id;
    /**
     * Separate from id. Both are long, so the compiler does not catch passing one where the other
     * is expected.
     */
    private long entryId;
    private long seq;
    private String originName;
    private String name;
    private long fieldId;
    private String indicator;
    private String number;
    private String status;
    /**
     * Held as one string. Nothing here sets how several synonyms are separated, so the code that
     * writes them and the code that reads them must agree on it.
     */
    private String synonyms;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public String getOriginName() {
        return originName;
    }

    public void setOriginName(String originName) {
        this.originName = originName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getFieldId() {
        return fieldId;
    }

    public void setFieldId(long fieldId) {
        this.fieldId = fieldId;
    }

    public String getIndicator() {
        return indicator;
    }

    public void setIndicator(String indicator) {
        this.indicator = indicator;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSynonyms() {
        return synonyms;
    }

    public void setSynonyms(String synonyms) {
        this.synonyms = synonyms;
    }
}
