/*
 * Records the outcome of a validation as a message, a pass flag and a list of messages. The
 * no-argument constructor starts in a passing state with an empty message and an empty list.
 * setErrValResult and setListValResult record a failure and set the flag to false, and only the
 * two flag setters can set it back to true.
 */
package kd.ai.chatbi.common.entity;

import java.util.ArrayList;
import java.util.List;

public class GeneralValResultInfo {
    /**
     * 验证结果描述
     */
    private String valResult;
    /**
     * 是否通过
     */
    private Boolean isVaild;

    /**
     * getVaild and setVaild read and write the same isVaild field as getIsVaild and setIsVaild, so
     * either pair can be used.
     */
    public Boolean getVaild() {
        return isVaild;
    }

    public void setVaild(Boolean vaild) {
        isVaild = vaild;
    }

    public List<String> getValResultList() {
        return valResultList;
    }

    /**
     * 集合类验证结果
     */
    private List<String> valResultList;

    public void setValResultList(List<String> valResultList) {
        this.valResultList = valResultList;
    }

    public String getValResult() {
        return this.valResult;
    }

    public void setValResult(String valResult) {
        this.valResult = valResult;
    }

    public Boolean getIsVaild() {
        return this.isVaild;
    }

    public void setIsVaild(Boolean isVaild) {
        this.isVaild = isVaild;
    }

    public GeneralValResultInfo() {
        this.isVaild = Boolean.valueOf(true);
        this.valResult = "";
        this.valResultList = new ArrayList<>();
    }

    /**
     * Stores the arguments unchanged, so unlike the no-argument constructor this can leave the
     * list or flag null.
     */
    public GeneralValResultInfo(String valResult, Boolean isVaild, List<String> valResultList) {
        this.valResult = valResult;
        this.isVaild = isVaild;
        this.valResultList = valResultList;
    }

    /**
     * Changes only the message and the flag; any messages already in valResultList are kept.
     */
    public void setErrValResult(String errMsg) {
        this.valResult = errMsg;
        this.isVaild = Boolean.valueOf(false);
    }
    /**
     * Replaces the whole list rather than adding to it, and marks the result failed even when the
     * given list is empty.
     */
    public void setListValResult(List<String> valResultList) {
        this.valResultList = valResultList;
        this.isVaild = Boolean.valueOf(false);
    }
}
