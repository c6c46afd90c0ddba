/*
 * Holds one stored query result with what is needed to run it again or show it: the dataset and
 * table, the serialized search and fetch parameters, the source fields and an optional attribute
 * filter. It is a mutable bean with no behavior. The JSON fields are kept as raw strings, so
 * whoever reads or writes the record must parse and serialize them.
 */
package kd.ai.chatbi.common.entity;

import java.util.Date;
import java.util.List;

/**
 * 问数结果（t_cbi_chat_data）
 */
public class ChatDataModel {

    private Long id;
    // agent 或主题
    private String type;
    private String topicId;
    private Long userId;
    private Long dataSetId;
    private String tableName;
    // SearchData 的 JSON
    private String searchData;
    // 取数参数 JSON
    private String ormParamVO;
    /**
     * The setter keeps the caller's list as it is passed, so later changes to that list show
     * through here. Call Field.deepCopy on each item when an independent copy is needed.
     */
    private List<Field> sourceFields;
    // 为 Boolean.FALSE 时不取数；未设置为 null
    private Boolean queryData;
    /**
     * The name is spelled repaceShowField, and renaming it changes the bean property name that any
     * mapper or serializer sees.
     */
    private Boolean repaceShowField;
    private SearchFilter attributeFilter;
    /**
     * Typed as Object, so callers decide its content and shape, and any serializer must handle
     * whatever runtime type is stored.
     */
    private Object extraData;
    /**
     * Holds the Date reference it is given, and Date is mutable, so changing that object later
     * changes this record too.
     */
    private Date answerBeginTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getSearchData() {
        return searchData;
    }

    public void setSearchData(String searchData) {
        this.searchData = searchData;
    }

    public String getOrmParamVO() {
        return ormParamVO;
    }

    public void setOrmParamVO(String ormParamVO) {
        this.ormParamVO = ormParamVO;
    }

    public List<Field> getSourceFields() {
        return sourceFields;
    }

    public void setSourceFields(List<Field> sourceFields) {
        this.sourceFields = sourceFields;
    }

    public Boolean getQueryData() {
        return queryData;
    }

    public void setQueryData(Boolean queryData) {
        this.queryData = queryData;
    }

    public Boolean getRepaceShowField() {
        return repaceShowField;
    }

    public void setRepaceShowField(Boolean repaceShowField) {
        this.repaceShowField = repaceShowField;
    }

    public SearchFilter getAttributeFilter() {
        return attributeFilter;
    }

    public void setAttributeFilter(SearchFilter attributeFilter) {
        this.attributeFilter = attributeFilter;
    }

    public Object getExtraData() {
        return extraData;
    }

    public void setExtraData(Object extraData) {
        this.extraData = extraData;
    }

    public Date getAnswerBeginTime() {
        return answerBeginTime;
    }

    public void setAnswerBeginTime(Date answerBeginTime) {
        this.answerBeginTime = answerBeginTime;
    }
}
