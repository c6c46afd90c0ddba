/*
 * Carries one dimension analysis setting as plain text: the indicator, whether the dimension is
 * checked, the dimension's code and cell value, and the finer-grained dimension code and value
 * tied to the indicator. Every field, including the checked flag, is a String with a plain getter
 * and setter and no validation.
 */
package kd.ai.chatbi.common.entity;

public class ChatDimAnalysisConfigDTO {
    // 指标
    private String effindicators;
    //是否选中维度
    private String ischeckdimension;
    //维度的单元格中的值
    private String dimensionvalue;
    //维度的name
    private String dimensionnumber;
    //指标对应的细粒度维度的值
    private String undimensionvalue;
    //指标对应的细粒度维度的编码
    private String undimension;


    public String getEffindicators() {
        return effindicators;
    }

    public void setEffindicators(String effindicators) {
        this.effindicators = effindicators;
    }

    /**
     * The checked flag is text, so callers compare string values; an unset flag is null, not
     * false.
     */
    public String getIscheckdimension() {
        return ischeckdimension;
    }

    public void setIscheckdimension(String ischeckdimension) {
        this.ischeckdimension = ischeckdimension;
    }

    public String getDimensionvalue() {
        return dimensionvalue;
    }

    public void setDimensionvalue(String dimensionvalue) {
        this.dimensionvalue = dimensionvalue;
    }

    public String getDimensionnumber() {
        return dimensionnumber;
    }

    public void setDimensionnumber(String dimensionnumber) {
        this.dimensionnumber = dimensionnumber;
    }

    public String getUndimensionvalue() {
        return undimensionvalue;
    }

    public void setUndimensionvalue(String undimensionvalue) {
        this.undimensionvalue = undimensionvalue;
    }

    public String getUndimension() {
        return undimension;
    }

    public void setUndimension(String undimension) {
        this.undimension = undimension;
    }
}
