/*
 * Describes a metric contribution tree. The root carries id, title, type and a list of
 * IndicatorDataItem values; its children are ContributionTreeNode objects, which add a TitleData
 * headline and may hold children of their own, so the tree nests to any depth. All values are
 * strings whose display is set by a Formatter built on CosmicBi.BiFormat. As a BaseData, the root
 * also carries sql, returnCosmic and extra.
 */
package kd.ai.chatbi.sdk.dto.chart.in;

import kd.ai.chatbi.sdk.dto.chart.out.CosmicBi;

import java.io.Serializable;
import java.util.List;

/**
 * Root of a metric contribution tree.
 */
public class MeasureTreeData extends BaseData {

    private String id;
    private String title;
    private String type;
    /**
     * Values of the root itself; unlike the nodes, the root has no TitleData.
     */
    private List<IndicatorDataItem> data;
    /**
     * First level below the root; null or an empty list leaves the root as the only node.
     */
    private List<ContributionTreeNode> children;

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

    public List<IndicatorDataItem> getData() {
        return data;
    }

    public void setData(List<IndicatorDataItem> data) {
        this.data = data;
    }

    public List<ContributionTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<ContributionTreeNode> children) {
        this.children = children;
    }

    /**
     * A node below the root.
     */
    public static class ContributionTreeNode implements Serializable {

        /**
         * Not checked for uniqueness here.
         */
        private String id;
        private String title;
        private String type;
        /**
         * Headline of this node with its own label, value and formatter, kept apart from the data
         * list.
         */
        private TitleData titleData;
        private List<IndicatorDataItem> data;
        /**
         * Same type as the node, so a branch can nest to any depth; nothing here limits the depth.
         */
        private List<ContributionTreeNode> children;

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

        public TitleData getTitleData() {
            return titleData;
        }

        public void setTitleData(TitleData titleData) {
            this.titleData = titleData;
        }

        public List<IndicatorDataItem> getData() {
            return data;
        }

        public void setData(List<IndicatorDataItem> data) {
            this.data = data;
        }

        public List<ContributionTreeNode> getChildren() {
            return children;
        }

        public void setChildren(List<ContributionTreeNode> children) {
            this.children = children;
        }
    }

    /**
     * Headline value of a node.
     */
    public static class TitleData implements Serializable {

        private String label;
        /**
         * Kept as text; formatter describes how it is displayed.
         */
        private String value;
        private Formatter formatter;

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public Formatter getFormatter() {
            return formatter;
        }

        public void setFormatter(Formatter formatter) {
            this.formatter = formatter;
        }
    }

    /**
     * One value of a node.
     */
    public static class IndicatorDataItem implements Serializable {

        private String label;
        private String value;
        /**
         * Kept as a string and not interpreted here.
         */
        private String sort;
        /**
         * A formatter per value, so two values of one node can use different precision or suffix.
         */
        private Formatter formatter;

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getSort() {
            return sort;
        }

        public void setSort(String sort) {
            this.sort = sort;
        }

        public Formatter getFormatter() {
            return formatter;
        }

        public void setFormatter(Formatter formatter) {
            this.formatter = formatter;
        }
    }

    /** Number display of a value, as the BI charts have it. */
    public static class Formatter extends CosmicBi.BiFormat {
    }
}
