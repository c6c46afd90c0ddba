/*
 * Immutable holder for the agent id that split handlers use, for example to load that agent's
 * indicators.
 */
package kd.ai.chatbi.service.dslengine.split;

/**
 * 拆分context
 */
public class SplitContext {
    private final String agentId;

    public SplitContext(String agentId) {
        this.agentId = agentId;
    }

    public String getAgentId() {
        return agentId;
    }
}
