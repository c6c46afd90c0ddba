/*
 * Collects the top-level WHERE conditions into maps. visit passes the WHERE clause to conditions,
 * which cuts it at depth-0 AND/OR and hands each part to add; add either recurses into a fully
 * bracketed group or calls leaf, which finds the operator and fills the map. The static conditions
 * method also takes a flat mode that lists a group's conditions in place. Parts that cannot be
 * read throw with the part's text.
 */
package kd.ai.chatbi.utils.sql.parse.visitor;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.utils.sql.parse.SqlParse;
import kd.ai.chatbi.utils.sql.parse.Token;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * Reads the WHERE conditions, one map per condition of the top level, in order:
 * {@code field_name} (the left side as written, e.g. {@code MONTH(fdate)}), {@code op}
 * (a comparison symbol as written, or LIKE, NOT LIKE, IN, NOT IN, BETWEEN, IS NULL, IS NOT NULL),
 * {@code field_value} (without quotes; an IN list joined by ","; BETWEEN as "lo,hi"; none for
 * IS [NOT] NULL) and {@code connect} (the AND/OR before it as written; none for the first of a
 * level). A bracketed group gives one map with {@code connect} and {@code inner_field}, the JSON
 * array of the group's condition maps.
 */
public class ConditionVisitor implements TokenVisitor {

    /**
     * Never cleared, so a visitor reused for another parse appends to earlier results.
     */
    private final List<Map<String, String>> conditions = new ArrayList<>();

    @Override
    public void visit(String clause, List<Token> tokens, SqlParse sql) {
        if ("WHERE".equals(clause)) {
            conditions.addAll(conditions(tokens, sql, false));
        }
    }

    public List<Map<String, String>> getConditions() {
        return conditions;
    }

    /**
     * Conditions of one level; with {@code flat} (HAVING) a group's conditions are listed in its
     * place, the group's connect on the first of them, instead of nesting them in inner_field.
     */
    static List<Map<String, String>> conditions(List<Token> tokens, SqlParse sql, boolean flat) {
        // Example: "a=1 AND (b=2 OR c=3)" gives {a = 1} and {connect AND, inner_field holding the
        // two inner maps}.
        List<Map<String, String>> result = new ArrayList<>();
        String connect = null;
        List<Token> part = new ArrayList<>();
        int depth = 0;
        boolean between = false;
        for (Token token : tokens) {
            if (token.is("(")) {
                depth++;
            } else if (token.is(")")) {
                depth--;
            }
            // Only depth-0 words count, so AND/OR inside brackets or calls stays in the part.
            boolean logical = depth == 0 && token.isWord() && (token.is("AND") || token.is("OR"));
            // The first depth-0 AND after a BETWEEN separates its bounds and stays in the part: "x
            // BETWEEN 1 AND 5 AND y=2" gives "x BETWEEN 1 AND 5" and "y=2".
            if (logical && between && token.is("AND")) {
                between = false;
                part.add(token);
            } else if (logical) {
                add(result, connect, part, sql, flat);
                connect = token.getText();
                part = new ArrayList<>();
            } else {
                between |= depth == 0 && token.is("BETWEEN");
                part.add(token);
            }
        }
        // The last part is added after the loop; a trailing AND or OR leaves it empty, which add
        // rejects.
        add(result, connect, part, sql, flat);
        return result;
    }

    private static void add(List<Map<String, String>> result, String connect, List<Token> part, SqlParse sql,
                            boolean flat) {
        // An empty part comes from a leading, trailing or doubled AND/OR, or from empty brackets.
        if (part.isEmpty()) {
            throw error(sql.text(part));
        }
        Map<String, String> condition = new LinkedHashMap<>();
        if (connect != null) {
            condition.put("connect", connect);
        }
        // Only a part that is one bracket group is nested; "(a)+1 = 2" starts with a bracket that
        // closes early and is read as a leaf.
        if (part.get(0).is("(") && SqlParse.closing(part, 0) == part.size() - 1) {
            List<Map<String, String>> inner = conditions(part.subList(1, part.size() - 1), sql, flat);
            if (flat) {
                if (connect != null) {
                    // inner is never empty because add throws on an empty part, and its first map
                    // has no connect of its own.
                    inner.get(0).put("connect", connect);
                }
                result.addAll(inner);
                return;
            }
            condition.put("inner_field", JSON.toJSONString(inner));
        } else {
            leaf(condition, part, sql, flat);
        }
        result.add(condition);
    }

    /**
     * With {@code aggLeft} (HAVING) a left side {@code agg([distinct] x)} is read as a call, and
     * agg and distinct are always set.
     */
    private static void leaf(Map<String, String> condition, List<Token> part, SqlParse sql, boolean aggLeft) {
        // The first depth-0 operator after the first token decides the split, so the left side is
        // never empty; in "MONTH(fdate) = 3" the "=" at depth 0 splits it into MONTH(fdate) and 3.
        int depth = 0;
        for (int i = 0; i < part.size(); i++) {
            Token token = part.get(i);
            if (token.is("(")) {
                depth++;
            } else if (token.is(")")) {
                depth--;
            }
            if (depth != 0 || i == 0) {
                continue;
            }
            String op = null;
            int width = 1;
            if (token.getType() == Token.Type.SYMBOL && (token.is("=") || token.is("==") || token.is("!=")
                    || token.is("<>") || token.is(">") || token.is(">=") || token.is("<") || token.is("<="))) {
                op = token.getText();
            } else if (token.is("BETWEEN") && part.get(i - 1).is("NOT")) {
                throw error(sql.text(part));
            } else if (token.is("LIKE") || token.is("IN") || token.is("BETWEEN")) {
                op = token.getText().toUpperCase();
            } else if (token.is("NOT") && i + 1 < part.size()
                    && (part.get(i + 1).is("LIKE") || part.get(i + 1).is("IN"))) {
                op = "NOT " + part.get(i + 1).getText().toUpperCase();
                width = 2;
            } else if (token.is("IS")) {
                boolean not = i + 1 < part.size() && part.get(i + 1).is("NOT");
                op = not ? "IS NOT NULL" : "IS NULL";
                width = not ? 3 : 2;
            }
            if (op == null) {
                continue;
            }
            // min keeps the start in range when the operator is the last token, as in "a IN",
            // leaving right empty.
            List<Token> right = part.subList(Math.min(i + width, part.size()), part.size());
            List<Token> left = part.subList(0, i);
            condition.put("field_name", FieldVisitor.name(left, sql));
            // putCall overwrites field_name with the call's first argument, so "sum(x) > 5" gets
            // field_name x and agg sum.
            if (aggLeft && SqlParse.isCall(left)) {
                FieldVisitor.putCall(condition, left, sql);
            } else if (aggLeft) {
                // A plain left side still gets agg and distinct so every HAVING map has both keys.
                condition.put("agg", null);
                condition.put("distinct", "false");
            }
            condition.put("op", op);
            if (op.endsWith("IN") && right.size() == 1) {
                // A bare "in ?" takes the whole list as one comma-joined parameter.
                condition.put("field_value", FieldVisitor.name(right, sql));
            } else if (op.endsWith("IN")) {
                // The list must be one bracket group spanning the whole right side.
                if (right.size() < 2 || !right.get(0).is("(") || SqlParse.closing(right, 0) != right.size() - 1) {
                    throw error(sql.text(part));
                }
                // Items are split at depth-0 commas and joined again with ","; "('a','b')" gives
                // a,b.
                condition.put("field_value", values(SqlParse.split(right.subList(1, right.size() - 1), ","), sql));
            } else if ("BETWEEN".equals(op)) {
                List<List<Token>> bounds = splitAnd(right);
                if (bounds.size() != 2) {
                    throw error(sql.text(part));
                }
                condition.put("field_value", values(bounds, sql));
            } else if (!op.startsWith("IS")) {
                if (right.isEmpty()) {
                    throw error(sql.text(part));
                }
                condition.put("field_value", FieldVisitor.name(right, sql));
            }
            return;
        }
        // No operator found at depth 0.
        throw error(sql.text(part));
    }

    /**
     * Cuts at the first depth-0 AND; "1 AND 5" gives [1] and [5], and an AND that is missing,
     * first or last gives an empty list, which BETWEEN rejects.
     */
    private static List<List<Token>> splitAnd(List<Token> tokens) {
        int and = FieldVisitor.indexOfTop(tokens, "AND");
        List<List<Token>> parts = new ArrayList<>();
        if (and > 0 && and < tokens.size() - 1) {
            parts.add(tokens.subList(0, and));
            parts.add(tokens.subList(and + 1, tokens.size()));
        }
        return parts;
    }

    private static String values(List<List<Token>> parts, SqlParse sql) {
        List<String> values = new ArrayList<>(parts.size());
        for (List<Token> part : parts) {
            values.add(FieldVisitor.name(part, sql));
        }
        return String.join(",", values);
    }

    /**
     * Wraps the condition text into the error message; callers throw it.
     */
    static KDBizException error(String condition) {
        return new KDBizException(new ErrorCode(CBIErrorEnum.SQL_PARSE_ERROR.getErrorCode(),
                String.format("SQL解析失败，条件【%s】无法识别", condition)));
    }
}
