// Stands in for the host's KSQL translator: rewrites the few KSQL forms PostgreSQL does not accept
// (TOP n, ISNULL, the KSQL_USERTABLES drop, DELETE without FROM, a parameter mark directly before a word).
package kd.bos.db;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.xdb.datasource.DBType;

public class KSqlTransferImpl {
    public static KSqlTransferImpl instance = new KSqlTransferImpl();

    private static final Pattern TOP = Pattern.compile("(?i)\\bselect(\\s+distinct)?\\s+top\\s+(\\d+)\\s");
    private static final Pattern ISNULL = Pattern.compile("(?i)\\bisnull\\s*\\(");
    private static final Pattern DROP_IF_EXISTS = Pattern.compile(
            "(?is)\\s*if\\s+exists\\s*\\(\\s*select\\s+1\\s+from\\s+ksql_usertables\\s+where\\s+ksql_tabname\\s*=\\s*'([^']*)'\\s*\\)\\s*drop\\s+table\\s+[^;\\s]+\\s*;?\\s*");
    /** A string literal (kept as it is), a DELETE without FROM, or a parameter mark with a word right after it. */
    private static final Pattern LITERAL_OR_FORM = Pattern.compile("(?i)'[^']*+(?:''[^']*+)*+'|\\bdelete\\s+(?!from\\b)(?=\\w+\\s+where\\b)|\\?(?=[a-z])");

    /**
     * dbType is ignored, so the text is always rewritten for PostgreSQL, unlike the host's
     * translator, which targets the dialect it is given.
     */
    public String trans(String sql, DBType dbType) {
        Matcher drop = DROP_IF_EXISTS.matcher(sql);
        if (drop.matches()) {
            return "DROP TABLE IF EXISTS " + drop.group(1);
        }
        sql = ISNULL.matcher(sql).replaceAll("COALESCE(");
        Matcher form = LITERAL_OR_FORM.matcher(sql);
        StringBuffer out = new StringBuffer();
        while (form.find()) {
            String found = form.group();
            form.appendReplacement(out, Matcher.quoteReplacement(found.startsWith("'") ? found : found.startsWith("?") ? "? " : "DELETE FROM "));
        }
        sql = form.appendTail(out).toString();
        Matcher top = TOP.matcher(sql);
        while (top.find()) {
            // The row limit moves to the end of the (sub)query that the TOP belongs to.
            int end = endOfQuery(sql, top.end());
            String head = sql.substring(0, top.start()) + "select" + (top.group(1) == null ? "" : " distinct") + " ";
            String body = sql.substring(top.end(), end).replaceAll("\\s+$", "");
            sql = head + body + " LIMIT " + top.group(2) + sql.substring(end);
            top = TOP.matcher(sql);
        }
        return sql;
    }

    /** Index of the closing parenthesis, semicolon or end of text that ends the query starting at from. */
    private static int endOfQuery(String sql, int from) {
        int depth = 0;
        boolean quoted = false;
        for (int i = from; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted) {
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    if (depth == 0) {
                        return i;
                    }
                    depth--;
                } else if (c == ';' && depth == 0) {
                    return i;
                }
            }
        }
        return sql.length();
    }
}
