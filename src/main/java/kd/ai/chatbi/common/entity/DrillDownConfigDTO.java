/*
 * Holds two drill-down flags, one for single-level drill-down and one for multi-level drill-down.
 * Both are Strings, null by default, and callers decide which values they accept.
 */
package kd.ai.chatbi.common.entity;

/**
 * 数据展示配置-下钻配置实体类
 */
public class DrillDownConfigDTO {

    // 一级下钻标识
    private String firstlevel;
    // 多级下钻标识
    private String mulcombo;


    public DrillDownConfigDTO() {
    }


    public String getFirstlevel() {
        return firstlevel;
    }

    public void setFirstlevel(String firstlevel) {
        this.firstlevel = firstlevel;
    }

    public String getMulcombo() {
        return mulcombo;
    }

    public void setMulcombo(String mulcombo) {
        this.mulcombo = mulcombo;
    }
}
