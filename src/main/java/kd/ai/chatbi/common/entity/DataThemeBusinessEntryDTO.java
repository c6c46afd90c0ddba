/*
 * Holds one business term row: its id, the owning entry id, the business definition name, a
 * synonyms string and a status string. It can be built empty and filled by setters, or filled in
 * one call by the five-argument constructor. No field is checked or defaulted.
 */
package kd.ai.chatbi.common.entity;

/**
 * 业务术语分录实体类
 */
public class DataThemeBusinessEntryDTO {
    /**
     * Both ids are boxed Longs, so they are null until set, and unboxing them to long throws
     * NullPointerException.
     */
    private Long id;
    private Long entryId;
    // 业务口径
    private String businessName;
    // 同义词
    private String synonyms;
    // 状态
    private String businesstermstatus;

    public DataThemeBusinessEntryDTO() {
    }

    /**
     * The three trailing parameters are all Strings in the order name, synonyms, status; passing
     * them out of order compiles without error.
     */
    public DataThemeBusinessEntryDTO(Long id, Long entryId, String businessName, String synonyms, String businesstermstatus) {
        this.id = id;
        this.entryId = entryId;
        this.businessName = businessName;
        this.synonyms = synonyms;
        this.businesstermstatus = businesstermstatus;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getSynonyms() {
        return synonyms;
    }

    /**
     * Synonyms stay a single String; nothing here splits it into separate terms.
     */
    public void setSynonyms(String synonyms) {
        this.synonyms = synonyms;
    }

    public String getBusinesstermstatus() {
        return businesstermstatus;
    }

    public void setBusinesstermstatus(String businesstermstatus) {
        this.businesstermstatus = businesstermstatus;
    }
}
