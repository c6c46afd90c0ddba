package kd.ai.chatbi.common.entity;

/**
 * 用户身份树
 */
public class UserIdentityTree {

    private String dimensionName;
    private String dimensionValue;
    private UserIdentityTree parent;

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public String getDimensionValue() {
        return dimensionValue;
    }

    public void setDimensionValue(String dimensionValue) {
        this.dimensionValue = dimensionValue;
    }

    public UserIdentityTree getParent() {
        return parent;
    }

    public void setParent(UserIdentityTree parent) {
        this.parent = parent;
    }
}
