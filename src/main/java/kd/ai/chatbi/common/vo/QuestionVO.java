/*
 * Holds one recommended question together with a short form and an ordering number.
 */
package kd.ai.chatbi.common.vo;

/**
 * 推荐问题
 */
public class QuestionVO {

    private String question;
    private String abbreviation;
    /**
     * An Integer, so it can be null; sorting by it needs a comparator that handles null.
     */
    private Integer seq;

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }
}
