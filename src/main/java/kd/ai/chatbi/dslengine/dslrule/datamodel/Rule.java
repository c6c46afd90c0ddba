/*
 * Binds a rule's id, name and order from JSON through the implicit no-arg constructor and the
 * setters.
 */
package kd.ai.chatbi.dslengine.dslrule.datamodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * One row of t_cbi_agent_rule. The body (fruledetail) is read with Jackson; fields this class
 * does not know are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Rule implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    /**
     * A primitive int, so a body without an order key leaves it at 0 rather than null.
     */
    private int order;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
