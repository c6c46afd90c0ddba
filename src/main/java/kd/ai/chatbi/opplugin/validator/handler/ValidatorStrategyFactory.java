/*
 * Maps form ids to shared ValidatorStrategy instances, filled once by the static block. Only the
 * topic and synonym forms get a strategy. The other registered ids and any unknown id map to
 * nothing, so getStrategy returns null for them.
 */
package kd.ai.chatbi.opplugin.validator.handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ValidatorStrategyFactory {
    private final static Map<String, ValidatorStrategy> STRATEGIES = new ConcurrentHashMap<>(8);
    static {
        register("gai_cbi_topic");
        register("gai_cbi_synonym");
        register("gai_cbi_businessrules");
        register("gai_cbi_indexcatalogue");
        register("gai_cbi_ods");
    }

    public static void register(String formId) {
        switch (formId) {
            case "gai_cbi_topic":
                // putIfAbsent keeps the first instance, so calling register again does not replace
                // the strategy in use.
                STRATEGIES.putIfAbsent(formId, new TopicValidatorStrategy());
                break;
            case "gai_cbi_synonym":
                STRATEGIES.putIfAbsent(formId, new SynonymValidatorStrategy());
                break;
            case "gai_cbi_businessrules":
            case "gai_cbi_indexcatalogue":
            case "gai_cbi_ods":
            default:
                // do nothing
                break;
        }
    }

    public static ValidatorStrategy getStrategy(String type) {
        return STRATEGIES.get(type);
    }
}
