/*
 * Holds one preset question of a data set together with the SQL expected for it, identified by an
 * id and an entry id. It offers an empty constructor paired with setters, a full constructor, and
 * a toString that prints every field.
 */
package kd.ai.chatbi.common.entity;

/**
 * 数据集预置提问
 **/
public class DataCaseSetEntryDTO {
    private Long id;
    private Long entryId;
    private String question;
    private String expectedSql;

    public DataCaseSetEntryDTO() {}

    public DataCaseSetEntryDTO(Long id,Long entryId, String question, String expectedSql) {
        this.id = id;
        this.entryId = entryId;
        this.question = question;
        this.expectedSql = expectedSql;
    }

    // Getters and setters
    public Long getId() { return id; }
    public void setId(Long id) { this.id = id;}
    public Long getEntryId() { return entryId; }
    public void setEntryId(Long entryId) { this.entryId = entryId; }
    public String getQuestion() { return question; }
    public void setQuestion(String question) { this.question = question; }
    public String getExpectedSql() { return expectedSql; }
    public void setExpectedSql(String expectedSql) { this.expectedSql = expectedSql; }

    @Override
    public String toString() {
        // Text fields are wrapped in single quotes and null prints as null. An id of 1, entryId 2,
        // question q and no SQL give DataCaseSetEntryDTO{id=1, entryId=2, question='q',
        // expectedSql='null'}.
        return "DataCaseSetEntryDTO{" +
                "id=" + id +
                ", entryId=" + entryId +
                ", question='" + question + '\'' +
                ", expectedSql='" + expectedSql + '\'' +
                '}';
    }

}
