/*
 * Describes one topic available to a user. It holds identity and display data (id, number, name,
 * description, type, picture, theme color, input tips), a date aggregation type, whether the topic
 * is initialised, when it was last updated, and the metric dimensions, metric names and
 * recommended questions it offers. All members are plain stored values, and no method derives one
 * from another.
 */
package kd.ai.chatbi.common.vo;

import java.util.Date;
import java.util.List;

/**
 * 用户可用主题
 */
public class UserTopicVO {

    private String id;
    private String number;
    private String name;
    private String desc;
    private String type;
    private String picture;
    private String themeColor;
    private String inputTips;
    /**
     * Kept as free text; nothing here checks it against a set of allowed levels.
     */
    private String aggDateType;
    /**
     * A primitive, so it reads false until it is set.
     */
    private boolean initStatus;
    /**
     * java.util.Date is mutable, and the accessors pass the same object through, so changing a
     * returned Date also changes this topic's time.
     */
    private Date updateTime;
    private List<MetricDimensionVO> metricDimensions;
    /**
     * metricNames is held apart from metricDimensions; nothing keeps the two lists the same length
     * or in the same order.
     */
    private List<String> metricNames;
    /**
     * Each QuestionVO carries its own seq, but this list keeps whatever order it was set in and is
     * never sorted here.
     */
    private List<QuestionVO> questions;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getThemeColor() {
        return themeColor;
    }

    public void setThemeColor(String themeColor) {
        this.themeColor = themeColor;
    }

    public String getInputTips() {
        return inputTips;
    }

    public void setInputTips(String inputTips) {
        this.inputTips = inputTips;
    }

    public String getAggDateType() {
        return aggDateType;
    }

    public void setAggDateType(String aggDateType) {
        this.aggDateType = aggDateType;
    }

    public boolean isInitStatus() {
        return initStatus;
    }

    public void setInitStatus(boolean initStatus) {
        this.initStatus = initStatus;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public List<MetricDimensionVO> getMetricDimensions() {
        return metricDimensions;
    }

    public void setMetricDimensions(List<MetricDimensionVO> metricDimensions) {
        this.metricDimensions = metricDimensions;
    }

    public List<String> getMetricNames() {
        return metricNames;
    }

    public void setMetricNames(List<String> metricNames) {
        this.metricNames = metricNames;
    }

    public List<QuestionVO> getQuestions() {
        return questions;
    }

    public void setQuestions(List<QuestionVO> questions) {
        this.questions = questions;
    }
}
