/*
 * Request bean for querying chat data, which adds a data id, trace id, data type, chat request id
 * and a history flag to the fields it inherits; the @ApiParam annotations describe each one for
 * the OpenAPI model.
 */
package kd.ai.chatbi.common.vo;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class AiChatQueryDataVo extends ORMParamVO {

    @ApiParam(value = "dataId", example = "非必填")
    private String dataId;

    @ApiParam(value = "traceId", example = "非必填")
    private String traceId;

    @ApiParam(value = "dataType", example = "数据类型")
    private String dataType;

    @ApiParam(value = "聊天请求id", example = "必填")
    private String requestId;

    //是否为历史会话的请求
    @ApiParam(value = "历史会话的请求", example = "请您补充具体的信息")
    private Boolean isHistory;

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public Boolean getHistory() {
        return isHistory;
    }

    public void setHistory(Boolean history) {
        isHistory = history;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }
}
