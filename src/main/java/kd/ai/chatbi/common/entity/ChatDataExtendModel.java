/*
 * Carrier for one extra analysis result attached to a query result. dataId points at the owning
 * result, type names the analysis that produced it, and extendData holds the payload as JSON.
 * There is no logic, and every field is a reference, so unset values are null.
 */
package kd.ai.chatbi.common.entity;

import java.util.Date;

/**
 * 问数结果的扩展数据（归因、下钻等分析结果）
 */
public class ChatDataExtendModel {

    private Long id;
    /**
     * Refers to the id of the owning query result record.
     */
    private Long dataId;
    // JSON
    private String extendData;
    // DataAnalysisServiceEnum 的类型
    private String type;
    private Date createdDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDataId() {
        return dataId;
    }

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    public String getExtendData() {
        return extendData;
    }

    public void setExtendData(String extendData) {
        this.extendData = extendData;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }
}
