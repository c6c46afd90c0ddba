/*
 * A serializable result holder with a title and a list of IntentionFieldVO entries, annotated as
 * an API model. Both fields start null and are read and written only through plain accessors, with
 * no defaults and no copying of the list.
 */
package kd.ai.chatbi.common.vo;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * @Description 多意图澄清返回结果
 */
@ApiModel
public class MultiIntentionParamVO implements Serializable {

    @ApiParam(value = "标题",example = "请您补充具体的信息")
    private String title;
    @ApiParam(value = "待澄清意图列表" ,example = "")
    private List<IntentionFieldVO> fieldList;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<IntentionFieldVO> getFieldList() {
        return fieldList;
    }

    public void setFieldList(List<IntentionFieldVO> fieldList) {
        this.fieldList = fieldList;
    }
}
