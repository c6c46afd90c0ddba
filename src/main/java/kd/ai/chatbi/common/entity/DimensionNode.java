/*
 * Tree node for a dimension hierarchy that carries both an id and parentId link and a children
 * list, along with the field code and physical column it maps to. The two links are independent:
 * setting parentId does not add the node to its parent's children, so whoever builds the tree must
 * keep the two consistent.
 */
package kd.ai.chatbi.common.entity;

import java.util.List;

/**
 * 维度层级树节点
 */
public class DimensionNode {

    private String id;
    private String parentId;
    private String name;
    private String fieldCode;
    private String physicalColumnName;
    /**
     * Null until set. A leaf may hold either null or an empty list, so code that walks the tree
     * must handle both.
     */
    private List<DimensionNode> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFieldCode() {
        return fieldCode;
    }

    public void setFieldCode(String fieldCode) {
        this.fieldCode = fieldCode;
    }

    public String getPhysicalColumnName() {
        return physicalColumnName;
    }

    public void setPhysicalColumnName(String physicalColumnName) {
        this.physicalColumnName = physicalColumnName;
    }

    public List<DimensionNode> getChildren() {
        return children;
    }

    public void setChildren(List<DimensionNode> children) {
        this.children = children;
    }
}
