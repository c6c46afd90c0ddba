/*
 * Node of an indicator tree read from stored JSON. Each node has an id, title and type, an
 * operator value, formula text and a key, a display prefix and suffix, and child nodes. The
 * Jackson annotation makes deserialization skip JSON properties this class does not declare, so
 * stored trees that carry extra keys still load, and the extra data is dropped.
 */
package kd.ai.chatbi.common.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;

/**
 * 指标树节点（由存储的指标树 JSON 反序列化）
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExpressionTreeNode {

    private String id;
    private String title;
    // indicator / operator
    private String type;
    // 运算符
    private String value;
    private String formula;
    private String formulaText;
    private String key;
    private String prefix;
    private String suffix;
    /**
     * Deserialized recursively under the same rules. When the JSON has no children key, the field
     * stays null rather than becoming an empty list.
     */
    private List<ExpressionTreeNode> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    /**
     * Stores the operator that operator nodes use, as the field note says. Nothing here checks
     * that value and type agree.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getFormulaText() {
        return formulaText;
    }

    public void setFormulaText(String formulaText) {
        this.formulaText = formulaText;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public List<ExpressionTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<ExpressionTreeNode> children) {
        this.children = children;
    }
}
