/*
 * Pairs an index name with a list of RecallWriteDTO entries for a write request. Unlike most
 * classes in this package, it does not implement Serializable. Both fields are marked required in
 * ApiParam, but the class does not check them, so either may be null.
 */
package kd.ai.chatbi.common.vo;

import java.util.List;

import kd.ai.chatbi.recallengine.common.entity.RecallWriteDTO;
import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class RecallWriteVO {

    @ApiParam(value = "索引名", required = true)
    private String indexName;

    @ApiParam(value = "索引值", required = true)
    private List<RecallWriteDTO> recallWrites;

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public List<RecallWriteDTO> getRecallWrites() {
        return recallWrites;
    }

    public void setRecallWrites(List<RecallWriteDTO> recallWrites) {
        this.recallWrites = recallWrites;
    }
}
