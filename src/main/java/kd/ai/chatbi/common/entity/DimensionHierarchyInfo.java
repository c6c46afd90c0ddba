/*
 * Pairs a list of HierarchyNode levels with a text form of the same hierarchy. The two are set
 * separately, and nothing keeps the text in step with the list.
 */
package kd.ai.chatbi.common.entity;

import java.io.Serializable;
import java.util.List;

public class DimensionHierarchyInfo implements Serializable {

    /**
     * 维度层级
     */
    private List<HierarchyNode> hierarchy;

    /**
     * 层级关系文本
     */
    private String hierarchyText;

    public List<HierarchyNode> getHierarchy() {
        return hierarchy;
    }

    /**
     * Keeps the caller's list reference, so later edits to that list change this object.
     */
    public void setHierarchy(List<HierarchyNode> hierarchy) {
        this.hierarchy = hierarchy;
    }

    public String getHierarchyText() {
        return hierarchyText;
    }

    public void setHierarchyText(String hierarchyText) {
        this.hierarchyText = hierarchyText;
    }
}
