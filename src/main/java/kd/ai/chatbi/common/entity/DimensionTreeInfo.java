/*
 * Holds one dimension tree row: four boxed Long values (fid, fentryid, fseq, fparententryid) and a
 * parent node name. Each field is null until set, and no accessor computes or checks anything.
 */
package kd.ai.chatbi.common.entity;

import java.io.Serializable;

public class DimensionTreeInfo implements Serializable {

    private Long fid;
    private Long fentryid;
    private Long fseq;
    private Long fparententryid;

    /**
     * 维度父节点名称
     */
    private String fdimensiontreename;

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

    /**
     * fseq is a Long rather than an Integer, so compare it with equals or longValue, not ==, once
     * values fall outside the small boxed-value cache.
     */
    public Long getFseq() {
        return fseq;
    }

    public void setFseq(Long fseq) {
        this.fseq = fseq;
    }

    public Long getFparententryid() {
        return fparententryid;
    }

    /**
     * A null value is stored as is; this class makes no distinction between a root row and an
     * unset parent.
     */
    public void setFparententryid(Long fparententryid) {
        this.fparententryid = fparententryid;
    }

    public String getFdimensiontreename() {
        return fdimensiontreename;
    }

    public void setFdimensiontreename(String fdimensiontreename) {
        this.fdimensiontreename = fdimensiontreename;
    }
}
