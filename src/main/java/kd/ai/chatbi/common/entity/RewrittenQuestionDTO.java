/*
 * Plain bean for one row that pairs a question phrase with its rewriting phrase, with ids,
 * sequence and parent entry id as Long and the enable flag as text.
 */
package kd.ai.chatbi.common.entity;

public class RewrittenQuestionDTO {
    private Long fid;
    private Long fentryid;
    /**
     * Boxed Long, so an unset sequence is null, and ordering by it must allow for that.
     */
    private Long fseq;
    private Long fparententryid;
    private String fquestionphrase;
    private String frewritingphrase;
    /**
     * Kept as a String with no conversion to boolean, so checks must compare against the text
     * actually stored.
     */
    private String frewritingenable;
    // getters and setters

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public Long getFentryid() {
        return fentryid;
    }

    public void setFentryid(Long fentryid) {
        this.fentryid = fentryid;
    }

    public Long getFseq() {
        return fseq;
    }

    public void setFseq(Long fseq) {
        this.fseq = fseq;
    }

    public Long getFparententryid() {
        return fparententryid;
    }

    public void setFparententryid(Long fparententryid) {
        this.fparententryid = fparententryid;
    }

    public String getFquestionphrase() {
        return fquestionphrase;
    }

    public void setFquestionphrase(String fquestionphrase) {
        this.fquestionphrase = fquestionphrase;
    }

    public String getFrewritingphrase() {
        return frewritingphrase;
    }

    public void setFrewritingphrase(String frewritingphrase) {
        this.frewritingphrase = frewritingphrase;
    }

    public String getFrewritingenable() {
        return frewritingenable;
    }

    public void setFrewritingenable(String frewritingenable) {
        this.frewritingenable = frewritingenable;
    }
}
