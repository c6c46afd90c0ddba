/*
 * Reads the SELECT list into one map per item. visit drops a leading DISTINCT, splits the list at
 * depth-0 commas, detects an alias and then stores the item as a call, a single token or a general
 * expression. The static helpers putCall, name and indexOfTop are shared with ConditionVisitor.
 * Results accumulate in fields across visits.
 */
package kd.ai.chatbi.utils.sql.parse.visitor;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.chatbi.utils.sql.parse.SqlParse;
import kd.ai.chatbi.utils.sql.parse.Token;

/**
 * Reads the select list, one map per item:
 * <ul>
 * <li>a column: {@code field_name};</li>
 * <li>a call {@code agg([distinct] x, args...)}: {@code agg} as written, {@code field_name} x,
 * {@code param} the further arguments as a JSON array (only when there are some);</li>
 * <li>any other expression ({@code sum(a)/sum(b)}, {@code a+b}): {@code count} "true",
 * {@code field_name} its column names joined by ",", {@code full_info} the expression as written,
 * {@code func_field} its outermost calls as a JSON array.</li>
 * </ul>
 * Every map also has {@code field_alias} (after AS, or a trailing bare name; else null) and
 * {@code distinct} ("true"/"false").
 */
public class FieldVisitor implements TokenVisitor {

    /**
     * Words that are never taken as a trailing alias or as a column name.
     */
    private static final Set<String> KEYWORDS = new LinkedHashSet<>(Arrays.asList("CASE", "WHEN", "THEN", "ELSE",
            "END", "AND", "OR", "NOT", "NULL", "IS", "IN", "LIKE", "BETWEEN", "DISTINCT", "AS"));

    private final List<Map<String, String>> fields = new ArrayList<>();

    @Override
    public void visit(String clause, List<Token> tokens, SqlParse sql) {
        if (!"SELECT".equals(clause)) {
            return;
        }
        // The statement-level DISTINCT is not recorded; the distinct key only reflects DISTINCT
        // inside a call.
        if (!tokens.isEmpty() && tokens.get(0).is("DISTINCT")) {
            tokens = tokens.subList(1, tokens.size());
        }
        for (List<Token> item : SqlParse.split(tokens, ",")) {
            Map<String, String> field = new LinkedHashMap<>();
            List<Token> expr = item;
            String alias = null;
            // AS as the first token of an item is not treated as an alias marker.
            int as = indexOfTop(item, "AS");
            if (as > 0) {
                expr = item.subList(0, as);
                alias = name(item.subList(as + 1, item.size()), sql);
            } else if (item.size() >= 2) {
                Token last = item.get(item.size() - 1);
                Token before = item.get(item.size() - 2);
                if (last.isWord() && !KEYWORDS.contains(last.getText().toUpperCase())
                        && (before.isWord() || before.is(")"))) {
                    expr = item.subList(0, item.size() - 1);
                    alias = last.getText();
                }
            }
            field.put("field_alias", alias);
            // A call is checked first, then a single token; everything else is stored as an
            // expression.
            if (SqlParse.isCall(expr)) {
                putCall(field, expr, sql);
            } else if (expr.size() == 1) {
                // A single string token keeps its content without quotes; a number is kept as
                // written.
                field.put("field_name", expr.get(0).getText());
                field.put("agg", null);
                field.put("distinct", "false");
            } else {
                field.put("count", "true");
                field.put("field_name", String.join(",", columns(expr)));
                field.put("full_info", sql.text(expr));
                field.put("func_field", JSON.toJSONString(calls(expr, sql)));
                field.put("agg", null);
                field.put("distinct", "false");
            }
            fields.add(field);
        }
    }

    public List<Map<String, String>> getFields() {
        return fields;
    }

    /**
     * Puts agg, field_name, distinct and param of a call {@code agg([distinct] x, args...)}.
     */
    static void putCall(Map<String, String> map, List<Token> call, SqlParse sql) {
        // Arguments between the brackets are split at depth-0 commas; "count(*)" gives field_name
        // "*", and "f()" gives an empty field_name.
        List<List<Token>> args = SqlParse.split(call.subList(2, call.size() - 1), ",");
        List<Token> first = args.isEmpty() ? new ArrayList<>() : args.get(0);
        boolean distinct = !first.isEmpty() && first.get(0).is("DISTINCT");
        if (distinct) {
            first = first.subList(1, first.size());
        }
        map.put("agg", call.get(0).getText());
        map.put("field_name", name(first, sql));
        map.put("distinct", String.valueOf(distinct));
        List<String> params = new ArrayList<>();
        // Arguments after the first keep their written text, so "round(x, 2)" gives param ["2"].
        for (int i = 1; i < args.size(); i++) {
            params.add(name(args.get(i), sql));
        }
        if (!params.isEmpty()) {
            map.put("param", JSON.toJSONString(params));
        }
    }

    /**
     * One token gives its text (a string without quotes); more give the text as written.
     */
    static String name(List<Token> tokens, SqlParse sql) {
        // A single token goes through getText, so quotes are dropped; longer ranges keep the
        // source text.
        return tokens.size() == 1 ? tokens.get(0).getText() : sql.text(tokens);
    }

    /**
     * Returns the first depth-0 word equal to keyword, ignoring case, or -1.
     */
    static int indexOfTop(List<Token> tokens, String keyword) {
        int depth = 0;
        for (int i = 0; i < tokens.size(); i++) {
            Token token = tokens.get(i);
            if (token.is("(")) {
                depth++;
            } else if (token.is(")")) {
                depth--;
            } else if (depth == 0 && token.isWord() && token.is(keyword)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Words that are not calls, keywords, numbers or "?" count as columns, once each in first-seen
     * order; "sum(a)/sum(b)" gives a and b.
     */
    private static Set<String> columns(List<Token> expr) {
        Set<String> columns = new LinkedHashSet<>();
        for (int i = 0; i < expr.size(); i++) {
            Token token = expr.get(i);
            boolean function = i + 1 < expr.size() && expr.get(i + 1).is("(");
            if (token.isWord() && !function && !KEYWORDS.contains(token.getText().toUpperCase())
                    && !Character.isDigit(token.getText().charAt(0)) && !"?".equals(token.getText())) {
                columns.add(token.getText());
            }
        }
        return columns;
    }

    /**
     * Jumps to each call's closing bracket, so nested calls are not listed separately:
     * "round(sum(a),2)/count(b)" gives round(sum(a),2) and count(b).
     */
    private static List<String> calls(List<Token> expr, SqlParse sql) {
        List<String> calls = new ArrayList<>();
        for (int i = 0; i + 1 < expr.size(); i++) {
            if (expr.get(i).isWord() && expr.get(i + 1).is("(")) {
                int end = SqlParse.closing(expr, i + 1);
                calls.add(sql.text(expr.subList(i, end + 1)));
                i = end;
            }
        }
        return calls;
    }
}
