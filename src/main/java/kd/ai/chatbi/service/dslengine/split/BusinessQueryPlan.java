/*
 * Wraps one query model as a node of a split tree. A node with children stands for its
 * descendants: getAllBusinessQueryModel walks the tree depth-first and returns only the models of
 * the leaves.
 */
package kd.ai.chatbi.service.dslengine.split;

import java.util.ArrayList;
import java.util.List;

import kd.ai.chatbi.dslengine.chatdsl.BusinessQueryModel;

/**
 * 业务查询执行计划类
 * 用于封装业务查询计划对象。
 * 该类支持递归的树形结构,可以通过子计划链式调用的形式形成多层级的树形查询执行计划结构。
 */
public class BusinessQueryPlan {
    private BusinessQueryModel businessQueryModel;
    private List<BusinessQueryPlan> children;
    private String description;

    /**
     * Children start as an empty mutable list, so a new plan counts as a leaf until setChildren
     * replaces that list.
     */
    public BusinessQueryPlan(BusinessQueryModel queryModel) {
        this.businessQueryModel = queryModel;
        this.children = new ArrayList<>();
        this.description = "";
    }

    public BusinessQueryModel getBusinessQueryModel() {
        return businessQueryModel;
    }

    public void setBusinessQueryModel(BusinessQueryModel businessQueryModel) {
        this.businessQueryModel = businessQueryModel;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<BusinessQueryPlan> getChildren() {
        return children;
    }

    public void setChildren(List<BusinessQueryPlan> children) {
        this.children = children;
    }

    /**
     * Collects leaf models left to right. A node with null or empty children contributes its own
     * model; any other node contributes only its children's results. For example, a root with two
     * leaf children yields the two child models and not the root model.
     */
    public List<BusinessQueryModel> getAllBusinessQueryModel() {
        List<BusinessQueryModel> allBusinessQueryModel = new ArrayList<>();
        if (children == null || children.isEmpty()) {
            allBusinessQueryModel.add(businessQueryModel);
        } else {
            for (BusinessQueryPlan child : children) {
                //递归
                allBusinessQueryModel.addAll(child.getAllBusinessQueryModel());
            }
        }
        return allBusinessQueryModel;
    }

}
