// Stands in for the host platform's SQL pretty-printer: each main clause on its own indented line.
package kd.bos.form.plugin.tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BasicFormatterImpl {

    private static final Pattern CLAUSE = Pattern.compile(
            "(?i)^(select|from|where|group\\s+by|having|order\\s+by|limit|union(\\s+all)?|(left\\s+|right\\s+|inner\\s+|full\\s+)?(outer\\s+)?join)\\b");

    public String format(String sql) {
        StringBuilder out = new StringBuilder();
        char quote = 0;
        int depth = 0;
        String s = sql.trim().replaceAll("\\s+", " ");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Inside a quoted literal only the closing quote is looked for, so keywords in strings
            // or inside parentheses, such as subqueries, stay on their line.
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
            } else if (depth == 0 && (i == 0 || s.charAt(i - 1) == ' ')) {
                Matcher m = CLAUSE.matcher(s.substring(i));
                if (m.find()) {
                    if (out.length() > 0 && out.charAt(out.length() - 1) == ' ') {
                        out.setLength(out.length() - 1);
                    }
                    out.append("\n    ").append(m.group());
                    i += m.group().length() - 1;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }
}
