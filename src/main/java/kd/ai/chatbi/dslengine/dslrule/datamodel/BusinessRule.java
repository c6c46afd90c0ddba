package kd.ai.chatbi.dslengine.dslrule.datamodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules configured for one agent.
 */
public class BusinessRule implements Serializable {

    private static final long serialVersionUID = 1L;

    private String version;
    private String description;
    private List<Rule> rules = new ArrayList<>(4);

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Rule> getRules() {
        return rules;
    }

    public void setRules(List<Rule> rules) {
        this.rules = rules;
    }
}
