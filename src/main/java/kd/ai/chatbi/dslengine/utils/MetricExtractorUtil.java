/*
 * Parses DSL function-call text without a full grammar. functionName checks the call shape.
 * arguments cuts out the text between the first '(' and the final ')' and passes it to
 * splitTopLevel, which tracks paren depth and quote state character by character. extract then
 * filters those arguments. parseQueryAggLevel stands apart and maps a level word to a
 * QueryAggLevel name.
 */
package kd.ai.chatbi.dslengine.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.chatbi.sqlengine.api.QueryAggLevel;

/**
 * Reads the function calls of the DSL QUERY part.
 */
public final class MetricExtractorUtil {

    private MetricExtractorUtil() {
    }

    /**
     * The metric a function works on: its last argument that is not a number, a quoted text, a
     * name=value condition or a call. KC_TopN(销售金额, 5) gives [销售金额]; a text that is not a call
     * gives [].
     */
    public static List<String> extract(String functionCall) {
        List<String> arguments = arguments(functionCall);
        // Scanning from the end picks the last plain argument. KC_Filter(amount, region='east', 3)
        // skips 3 and region='east' and returns [amount].
        for (int i = arguments.size() - 1; i >= 0; i--) {
            String argument = arguments.get(i);
            if (!argument.matches("-?\\d+(\\.\\d+)?") && !argument.startsWith("'") && !argument.startsWith("\"")
                    && !argument.contains("=") && !argument.contains("(")) {
                // Both exits return a new ArrayList, so the caller may add to the result.
                List<String> metrics = new ArrayList<>(1);
                metrics.add(argument);
                return metrics;
            }
        }
        return new ArrayList<>(0);
    }

    /**
     * The level named by the first token after AGGREGATE: 日, 月, 季/季度, 半年, 年 (or the level's
     * name); anything else gives MONTH.
     */
    public static String parseQueryAggLevel(List<String> tokensAfterAggregate) {
        // A missing or empty token list gives MONTH, the same as an unknown word; only the first
        // token is ever read.
        if (tokensAfterAggregate == null || tokensAfterAggregate.isEmpty()) {
            return QueryAggLevel.MONTH.name();
        }
        String token = tokensAfterAggregate.get(0).trim();
        switch (token) {
            case "日":
            case "天":
                return QueryAggLevel.DAY.name();
            case "季":
            case "季度":
                return QueryAggLevel.QUARTER.name();
            case "半年":
                return QueryAggLevel.HALF_YEAR.name();
            case "年":
                return QueryAggLevel.YEAR.name();
            default:
                // Any other word is matched against the level names ignoring case, so "half_year"
                // gives HALF_YEAR; a word that matches none falls to MONTH.
                for (QueryAggLevel level : QueryAggLevel.values()) {
                    if (level.name().equalsIgnoreCase(token)) {
                        return level.name();
                    }
                }
                return QueryAggLevel.MONTH.name();
        }
    }

    /**
     * The name of a call (the text before its first parenthesis), or null for a text that is not
     * a call.
     */
    public static String functionName(String text) {
        String value = text.trim();
        int open = value.indexOf('(');
        // Only the shape is checked: a '(' with at least one character before it and a trailing
        // ')'. "(x)" and "f(x" both give null, and the parentheses are not checked for balance.
        if (open <= 0 || !value.endsWith(")")) {
            return null;
        }
        return value.substring(0, open).trim();
    }

    /**
     * The arguments of a call, split at the commas outside parentheses and quotes and trimmed;
     * empty arguments are dropped.
     */
    public static List<String> arguments(String functionCall) {
        if (functionName(functionCall) == null) {
            // This empty list is immutable, unlike the ArrayList that splitTopLevel returns.
            return Collections.emptyList();
        }
        String value = functionCall.trim();
        // f(a, g(b, c), 'x,y') yields [a, g(b, c), 'x,y'], since the inner commas sit at depth 1
        // or inside quotes.
        return splitTopLevel(value.substring(value.indexOf('(') + 1, value.length() - 1), ',');
    }

    /**
     * Splits at the separator where it stands outside parentheses and quotes; parts are trimmed
     * and empty ones dropped.
     */
    public static List<String> splitTopLevel(String text, char separator) {
        List<String> parts = new ArrayList<>(4);
        int depth = 0;
        char quote = 0;
        StringBuilder current = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Inside quotes every character is kept as it is until the same quote character closes
            // them, so parentheses and separators there have no effect.
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == separator && depth == 0) {
                addPart(parts, current);
                current.setLength(0);
                // The separator itself is not appended, and "a,,b" gives [a, b] because addPart
                // drops the empty middle part.
                continue;
            }
            current.append(c);
        }
        addPart(parts, current);
        return parts;
    }

    private static void addPart(List<String> parts, StringBuilder part) {
        String value = part.toString().trim();
        if (!value.isEmpty()) {
            parts.add(value);
        }
    }
}
