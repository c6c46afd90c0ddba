/*
 * Keeps a process-wide registry of handlers that stand in for the real HTTP call:
 * registerRuleHttpNode fills it and select picks one handler per node run. Both work on static
 * state, so a registration is seen by every later select on any thread.
 */
package kd.ai.chatbi.flowengine.nodes.httprequest;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.ai.chatbi.flowengine.runtime.GraphRunContext;

/**
 * The registered HTTP node handlers.
 */
public class HttpRequestNodeFactory {
    public enum HttpRuleNodeType {
        URL, DEFAULT
    }

    private static final List<RuleHttpRequestNode> URL_NODES = new CopyOnWriteArrayList<>();
    private static volatile RuleHttpRequestNode defaultNode;

    /**
     * URL handlers are kept in a list; the last DEFAULT handler registered replaces the one before.
     */
    public static void registerRuleHttpNode(HttpRuleNodeType type, RuleHttpRequestNode node) {
        if (type == HttpRuleNodeType.URL) {
            URL_NODES.add(node);
        } else {
            defaultNode = node;
        }
    }

    /**
     * The URL handler of highest priority whose rule matches, else the DEFAULT handler; null means
     * the real HTTP call.
     */
    public static RuleHttpRequestNode select(GraphRunContext graphRunContext, HttpRequestNodeData nodeData, HttpRequestExecutor executor) {
        // Copies the list first so that sorting never touches the shared list; a handler
        // registered during this call is seen only by later calls.
        RuleHttpRequestNode[] nodes = URL_NODES.toArray(new RuleHttpRequestNode[0]);
        // Highest priority first; Arrays.sort on objects is stable, so handlers of equal priority
        // are tried in registration order.
        Arrays.sort(nodes, Comparator.comparingInt(RuleHttpRequestNode::priority).reversed());
        for (RuleHttpRequestNode node : nodes) {
            // A null from rule counts as no match.
            if (Boolean.TRUE.equals(node.rule(graphRunContext, nodeData, executor))) {
                return node;
            }
        }
        // This is null when no DEFAULT handler was ever registered.
        return defaultNode;
    }
}
