/*
 * Scans the template given at construction and returns one VariableSelector per reference, in
 * order of appearance and with duplicates kept; a null template gives an empty list.
 */
package kd.ai.chatbi.flowengine.variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the {{#node.var#}} references of a template.
 */
public class VariableTemplateParser {
    /**
     * Group 1 is the hashed path: a node id of 1 to 50 letters, digits or underscores, then 1 to
     * 10 dotted names of up to 30 characters that do not start with a digit; {{#1711.text#}}
     * matches, {{#a.1b#}} does not.
     */
    public static final Pattern REGEX = Pattern.compile(
            "\\{\\{(#[a-zA-Z0-9_]{1,50}(\\.[a-zA-Z_][a-zA-Z0-9_]{0,29}){1,10}#)\\}\\}");

    private final String template;

    public VariableTemplateParser(String template) {
        this.template = template;
    }

    public List<VariableSelector> extractVariableSelectors() {
        List<VariableSelector> selectors = new ArrayList<>();
        if (template == null) {
            return selectors;
        }
        Matcher matcher = REGEX.matcher(template);
        while (matcher.find()) {
            String variable = matcher.group(1);
            String path = variable.substring(1, variable.length() - 1);
            // Each selector gets its own resizable ArrayList copy, not the fixed-size list that
            // Arrays.asList returns.
            selectors.add(new VariableSelector(variable, new ArrayList<>(Arrays.asList(path.split("\\.")))));
        }
        return selectors;
    }
}
