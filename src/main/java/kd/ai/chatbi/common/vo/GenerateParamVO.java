/*
 * A serializable parameter holder, annotated as an open API model, that carries a chart title, a
 * list of SearchData rows, two type strings, a list of SQL strings, and loosely typed maps and
 * lists for tag, operations, data links and extra. Fields are filled through the three-argument
 * constructor or through setters and read back through getters. No method validates or transforms
 * a value. isReturnCosmic starts as true; every other field starts as null.
 */
package kd.ai.chatbi.common.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.entity.SearchData;
import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class GenerateParamVO implements Serializable {

    @ApiParam(value = "标题",example = "请您补充具体的信息")
    private String title;
    @ApiParam(value = "图表数据",example = "请您补充具体的信息")
    private List<SearchData> chartData;


    @ApiParam(value = "图表类型",example = "请您补充具体的信息")
    private String dataType;

    @ApiParam(value = "显示图表类型",example = "请您补充具体的信息")
    private String chartType;

    @ApiParam("sql")
    private List<String> sql;

    @ApiParam(value = "标签",example = "请您补充具体的信息")
    private Map<String, Object> tag;

    @ApiParam(value = "按钮",example = "归因等参数使用")
    private List<Map<String, Object>> operations;

    @ApiParam(value = "按钮",example = "下撰")
    private List<List<String>> dataLinks;

    @ApiParam(value = "",example = "额外字段")
    private Map<String, Object> extra;

    /**
     * This field has no ApiParam annotation and defaults to true, so getReturnCosmic yields true
     * unless setReturnCosmic is called. Because it is a boxed Boolean, setReturnCosmic(null)
     * stores null, and callers that unbox the result must handle that.
     */
    private Boolean isReturnCosmic = true;


    @ApiParam(value = "数据id",example = "归因分析")
    private String dataId;

    /**
     * All fields except isReturnCosmic stay null, so the object can be created empty and filled
     * through setters.
     */
    public GenerateParamVO(){

    }

    /**
     * Sets only title, chartData and dataType, and leaves chartType, sql, tag, operations,
     * dataLinks, extra and dataId null. The list reference is stored as given, so later changes to
     * it show through getChartData.
     */
    public GenerateParamVO(String title, List<SearchData> chartData, String dataType) {
        this.chartData = chartData;
        this.dataType = dataType;
        this.title = title;
    }

    public List<List<String>> getDataLinks() {
        return dataLinks;
    }

    public void setDataLinks(List<List<String>> dataLinks) {
        this.dataLinks = dataLinks;
    }

    public Map<String, Object> getExtra() {
        return extra;
    }

    public void setExtra(Map<String, Object> extra) {
        this.extra = extra;
    }

    public List<Map<String, Object>> getOperations() {
        return operations;
    }

    public void setOperations(List<Map<String, Object>> operations) {
        this.operations = operations;
    }

    /**
     * The accessor pair drops the "is" prefix, so a JavaBeans property reader sees this property
     * as returnCosmic rather than isReturnCosmic.
     */
    public Boolean getReturnCosmic() {
        return isReturnCosmic;
    }

    public void setReturnCosmic(Boolean returnCosmic) {
        isReturnCosmic = returnCosmic;
    }

    public List<SearchData> getChartData() {
        return chartData;
    }

    public void setChartData(List<SearchData> chartData) {
        this.chartData = chartData;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getChartType() {
        return chartType;
    }

    public void setChartType(String chartType) {
        this.chartType = chartType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getSql() {
        return sql;
    }

    public void setSql(List<String> sql) {
        this.sql = sql;
    }

    public Map<String, Object> getTag() {
        return tag;
    }

    public void setTag(Map<String, Object> tag) {
        this.tag = tag;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }
}
