/*
 * Immutable holder that passes the agent id, fixed at construction, to each post-processing step.
 */
package kd.ai.chatbi.service.agent.afterprocess;

public class AfterProcessContext {

    private final String agentId;

    public AfterProcessContext(String agentId) {
        this.agentId = agentId;
    }

    public String getAgentId() {
        return agentId;
    }

}
