/*
 * Describes one dimension: its name, synonyms string, type, bound fields, enum values, time enum
 * name and the earliest and latest dates found in the data. Every member is a plain getter or
 * setter with no validation, and all fields start as null. Lists and dates are stored by
 * reference.
 */
package kd.ai.chatbi.common.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class DimensionInfo implements Serializable {

    /**
     * 维度名称
     */
    private String dimensionName;
    /**
     * 同义词
     */
    private String dimensionSynonyms;

    /**
     * 维度类型：离散型、最大分辨率时间字段
     */
    private String dimensionType;
    /**
     * 绑定字段
     */
    private List<String> dimensionJoin;

    /**
     * 字段枚举值
     */
    private List<String> dimensionEnumName;

    /**
     * 最大分辨率时间 枚举名称
     */
    private String timeType;

    /**
     * 数据字段最小日期
     */
    private Date firstTime;

    /**
     * 数据字段最大日期
     */
    private Date lastTime;

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public String getDimensionSynonyms() {
        return dimensionSynonyms;
    }

    public void setDimensionSynonyms(String dimensionSynonyms) {
        this.dimensionSynonyms = dimensionSynonyms;
    }

    public String getDimensionType() {
        return dimensionType;
    }

    public void setDimensionType(String dimensionType) {
        this.dimensionType = dimensionType;
    }

    /**
     * Returns the live list of bound fields; changes to it change this object.
     */
    public List<String> getDimensionJoin() {
        return dimensionJoin;
    }

    public void setDimensionJoin(List<String> dimensionJoin) {
        this.dimensionJoin = dimensionJoin;
    }

    /**
     * The enum values list is stored independently of dimensionType; nothing here empties it for a
     * time-typed dimension.
     */
    public List<String> getDimensionEnumName() {
        return dimensionEnumName;
    }

    public void setDimensionEnumName(List<String> dimensionEnumName) {
        this.dimensionEnumName = dimensionEnumName;
    }

    /**
     * timeType is set independently; nothing ties it to dimensionType or requires it to be present
     * for a time field.
     */
    public String getTimeType() {
        return timeType;
    }

    public void setTimeType(String timeType) {
        this.timeType = timeType;
    }

    public Date getFirstTime() {
        return firstTime;
    }

    /**
     * Date is mutable and the caller's instance is kept, so later changes to it by the caller show
     * here.
     */
    public void setFirstTime(Date firstTime) {
        this.firstTime = firstTime;
    }

    public Date getLastTime() {
        return lastTime;
    }

    /**
     * Nothing checks that lastTime is on or after firstTime; either bound may also be null.
     */
    public void setLastTime(Date lastTime) {
        this.lastTime = lastTime;
    }
}
