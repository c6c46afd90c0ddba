package kd.ai.chatbi.dslengine.chatdsl.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A virtual metric: a name in the DSL that stands for real fields, tried first-level first.
 */
public class VMetric implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private List<String> firstLevel = new ArrayList<>(2);
    private List<String> secondLevel;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getFirstLevel() {
        return firstLevel;
    }

    public void setFirstLevel(List<String> firstLevel) {
        this.firstLevel = firstLevel;
    }

    public List<String> getSecondLevel() {
        return secondLevel;
    }

    public void setSecondLevel(List<String> secondLevel) {
        this.secondLevel = secondLevel;
    }
}
