/*
 * Holds one recommended question row: its id, owning entry id, sequence number, prompt name,
 * question text, apply scope and apply dataset. It is built empty and filled through setters, or
 * built with the seven-argument constructor. All values are stored as given, with no checks.
 */
package kd.ai.chatbi.common.entity;

/**
 * 推荐提问分录实体类
 */
public class DataThemePromptEntryDTO {
    private Long id;
    private Long entryId;
    // 序号
    private Integer seq;
    // 提问名称
    private String promptName;
    // 问题
    private String question;
    // 应用范围
    private String applyScale;
    // 应用数据集
    private String applyDataset;

    public DataThemePromptEntryDTO() {
    }

    /**
     * Parameter order is id, entryId, seq, promptName, question, applyScale, applyDataset; the
     * last four are all Strings, so a misordered call still compiles.
     */
    public DataThemePromptEntryDTO(Long id, Long entryId, Integer seq, String promptName, String question, String applyScale, String applyDataset) {
        this.id = id;
        this.entryId = entryId;
        this.seq = seq;
        this.promptName = promptName;
        this.question = question;
        this.applyScale = applyScale;
        this.applyDataset = applyDataset;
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

    /**
     * seq is a boxed Integer, so it returns null when unset; sorting or unboxing it to int then
     * throws NullPointerException.
     */
    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public String getPromptName() {
        return promptName;
    }

    public void setPromptName(String promptName) {
        this.promptName = promptName;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getApplyScale() {
        return applyScale;
    }

    public void setApplyScale(String applyScale) {
        this.applyScale = applyScale;
    }

    public String getApplyDataset() {
        return applyDataset;
    }

    public void setApplyDataset(String applyDataset) {
        this.applyDataset = applyDataset;
    }
}
