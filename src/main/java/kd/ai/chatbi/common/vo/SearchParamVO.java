/*
 * A serializable search request that carries a topic id, a dataset id, a list of source field ids,
 * the content to search for, and the tuning values topK, threshold, rerank and searchType, each
 * with a default. getTopK is the only accessor that alters what it returns: it clamps the stored
 * value into the range 1 to 1000.
 */
package kd.ai.chatbi.common.vo;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class SearchParamVO implements Serializable {

    @ApiParam(value = "主题id", example = "1234")
    private String topicId;

    @ApiParam(value = "数据集id", example = "1234")
    private String dataSetId;

    @ApiParam("原始字段ids")
    private List<String> sourceFieldIds;

    @ApiParam(value = "检索内容", required = true)
    private String content;
    /**
     * Defaults to 100. The raw value is stored unclamped, and clamping happens only on read.
     */
    @ApiParam(value = "最大数量", example = "100")
    private Integer topK = 100;

    /**
     * Defaults to -1f. As a boxed Float it can be set to null and is returned as stored.
     */
    @ApiParam(value = "相似度阈值", example = "-1")
    private Float threshold = -1f;
    /**
     * Defaults to false and has no ApiParam annotation, but as a boxed Boolean it can still be set
     * to null.
     */
    private Boolean rerank = false;

    /**
     * Primitive int, so it cannot be null. Nothing keeps it among the codes the annotation lists.
     */
    @ApiParam(value = "检索方式，1:向量检索，2:全文检索，3:混合检索" , example = "1")
    private int searchType = 1;

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Integer getTopK() {
        // Math.max raises values below 1 to 1, and Math.min caps the result at 1000. For example,
        // 0 becomes 1, 100 stays 100 and 5000 becomes 1000. Auto-unboxing means a null stored
        // through setTopK(null) throws NullPointerException here.
        return Math.min(Math.max(topK, 1), 1000);
    }

    public void setTopK(Integer topK) {
        this.topK = topK;
    }

    public Float getThreshold() {
        return threshold;
    }

    public void setThreshold(Float threshold) {
        this.threshold = threshold;
    }

    public Boolean getRerank() {
        return rerank;
    }

    public void setRerank(Boolean rerank) {
        this.rerank = rerank;
    }

    public List<String> getSourceFieldIds() {
        return sourceFieldIds;
    }

    public void setSourceFieldIds(List<String> sourceFieldIds) {
        this.sourceFieldIds = sourceFieldIds;
    }

    public String getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(String dataSetId) {
        this.dataSetId = dataSetId;
    }

    public int getSearchType() {
        return searchType;
    }

    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }
}
