/*
 * Serializable tree node for a dimension hierarchy that holds a name, number, display name and
 * children. Nesting happens only through the children list, and a node has no link back to its
 * parent.
 */
package kd.ai.chatbi.common.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 维度层级节点
 */
public class HierarchyNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String number;
    private String displayName;
    /**
     * Java serialization of the tree succeeds only if this holds a serializable List
     * implementation. Null is also allowed.
     */
    private List<HierarchyNode> children;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<HierarchyNode> getChildren() {
        return children;
    }

    public void setChildren(List<HierarchyNode> children) {
        this.children = children;
    }
}
