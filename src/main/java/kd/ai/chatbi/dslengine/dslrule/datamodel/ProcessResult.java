/*
 * Holds the outcome of processing one query model as a serializable bean. The scalar fields
 * status, errorMsg and queryAggLevel have setters. Every list and the main target are created with
 * the object and exposed only through getters, so callers fill them in place and never read null
 * for them. The queryAggLevel here and the one on each ProcessResultTarget are separate fields,
 * and setting one leaves the others unchanged.
 */
package kd.ai.chatbi.dslengine.dslrule.datamodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.ai.chatbi.dslengine.chatdsl.afterprocess.BaseAfterProcessConfig;
import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;

/**
 * What the rule engine made of one query model. status is "success" or "error" (with errorMsg);
 * processData lists the steps taken.
 */
public class ProcessResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set, so a fresh result reads as neither success nor error.
     */
    private String status;
    private String errorMsg;
    private List<String> countFields = new ArrayList<>(2);
    private ProcessResultTarget mainTarget = new ProcessResultTarget();
    private List<ProcessResultTarget> subTargets = new ArrayList<>(2);
    /**
     * Java serialization of the result also writes these elements, so their types must be
     * Serializable or writing the object fails.
     */
    private List<LogicalColumn> calculateColumns = new ArrayList<>(2);
    private List<BaseAfterProcessConfig> dataSetAfterProcess = new ArrayList<>(2);
    private List<String> processData = new ArrayList<>(8);
    private String queryAggLevel;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public List<String> getCountFields() {
        return countFields;
    }

    public ProcessResultTarget getMainTarget() {
        return mainTarget;
    }

    public List<ProcessResultTarget> getSubTargets() {
        return subTargets;
    }

    public List<LogicalColumn> getCalculateColumns() {
        return calculateColumns;
    }

    public List<BaseAfterProcessConfig> getDataSetAfterProcess() {
        return dataSetAfterProcess;
    }

    public List<String> getProcessData() {
        return processData;
    }

    public String getQueryAggLevel() {
        return queryAggLevel;
    }

    public void setQueryAggLevel(String queryAggLevel) {
        this.queryAggLevel = queryAggLevel;
    }
}
