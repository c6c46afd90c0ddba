/*
 * A serializable pair of strings, a refuse-answer template and a recommended question, exposed
 * through plain getters and setters. Both start null.
 */
package kd.ai.chatbi.common.vo;

import java.io.Serializable;

public class TopicShowVo implements Serializable {

    /**
     * A fixed serialVersionUID keeps the stream class identity stable when methods change.
     */
    private static final long serialVersionUID = 1L;

    private String refuseAnswerTemplate;

    private String recomQuestion;

    public String getRefuseAnswerTemplate() {
        return refuseAnswerTemplate;
    }

    public void setRefuseAnswerTemplate(String refuseAnswerTemplate) {
        this.refuseAnswerTemplate = refuseAnswerTemplate;
    }

    public String getRecomQuestion() {
        return recomQuestion;
    }

    public void setRecomQuestion(String recomQuestion) {
        this.recomQuestion = recomQuestion;
    }
}
