/*
 * Splits one SELECT statement into tokens, groups them by clause keyword and lets each visitor
 * read the clauses it wants. parse runs tokenize and splitClauses before any visitor is called, so
 * syntax errors are thrown before visitors see anything. The static helpers split, closing and
 * isCall are used by the visitors to cut clauses at depth 0. text relies on the sql stored by the
 * latest parse call, so token offsets only make sense against that statement.
 */
package kd.ai.chatbi.utils.sql.parse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.utils.sql.parse.visitor.TokenVisitor;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * Token parser of a single SELECT statement: the text is tokenised once, cut into its clauses at
 * bracket depth 0, and every clause is handed to every visitor.
 * Names may hold CJK characters and dots; {@code ?} placeholders are words; strings are
 * single-quoted ({@code ''} inside is a quote); double quotes and backticks quote names.
 */
public class SqlParse {

    /**
     * Only the one-word entries are matched against a single word; GROUP BY and ORDER BY are built
     * from two tokens in splitClauses.
     */
    private static final List<String> CLAUSES = Arrays.asList("SELECT", "FROM", "WHERE", "GROUP BY", "HAVING",
            "ORDER BY", "LIMIT");

    /**
     * Set by parse and read by text; token offsets refer to this string.
     */
    private String sql;

    /**
     * Clauses are visited in the order they appear, and each clause goes to every visitor in
     * argument order.
     */
    public void parse(String sql, TokenVisitor... visitors) {
        this.sql = sql;
        Map<String, List<Token>> clauses = splitClauses(tokenize(sql));
        for (Map.Entry<String, List<Token>> clause : clauses.entrySet()) {
            for (TokenVisitor visitor : visitors) {
                visitor.visit(clause.getKey(), clause.getValue(), this);
            }
        }
    }

    /**
     * The text of the tokens as written in the parsed SQL, from the first token to the last.
     */
    public String text(List<Token> tokens) {
        if (tokens.isEmpty()) {
            return "";
        }
        // Everything between the first token's start and the last token's end is kept, including
        // spacing and case; tokens of "sum( a )" give "sum( a )".
        return sql.substring(tokens.get(0).getStart(), tokens.get(tokens.size() - 1).getEnd());
    }

    /**
     * Splits tokens at every depth-0 symbol {@code separator}; empty parts are dropped.
     */
    public static List<List<Token>> split(List<Token> tokens, String separator) {
        // Example: "a, f(b, c)" split at "," gives [a] and [f ( b , c )]; "a,,b" gives two parts
        // because empty parts are dropped.
        List<List<Token>> parts = new ArrayList<>();
        List<Token> part = new ArrayList<>();
        int depth = 0;
        for (Token token : tokens) {
            if (token.is("(")) {
                depth++;
            } else if (token.is(")")) {
                depth--;
            }
            // Depth is updated before this test, so separators inside brackets stay in the current
            // part.
            if (depth == 0 && token.getType() == Token.Type.SYMBOL && token.is(separator)) {
                if (!part.isEmpty()) {
                    parts.add(part);
                }
                part = new ArrayList<>();
            } else {
                part.add(token);
            }
        }
        if (!part.isEmpty()) {
            parts.add(part);
        }
        return parts;
    }

    /**
     * Index of the bracket closing the one at {@code open}, or -1.
     */
    public static int closing(List<Token> tokens, int open) {
        // Counts from open itself, so tokens[open] is expected to be "("; in "f ( a ( b ) )" the
        // bracket at 1 closes at 6.
        int depth = 0;
        for (int i = open; i < tokens.size(); i++) {
            if (tokens.get(i).is("(")) {
                depth++;
            } else if (tokens.get(i).is(")") && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when the tokens are one call {@code name(...)}.
     */
    public static boolean isCall(List<Token> tokens) {
        // Requiring the matching bracket to be the last token keeps "f(a)+g(b)" from counting as
        // one call.
        return tokens.size() >= 3 && tokens.get(0).isWord() && tokens.get(1).is("(")
                && closing(tokens, 1) == tokens.size() - 1;
    }

    /**
     * Only the first depth-0 occurrence of a keyword opens a clause; a repeated one is kept as an
     * ordinary token of the current clause, and keyword tokens themselves are left out. Map order
     * follows appearance.
     */
    private Map<String, List<Token>> splitClauses(List<Token> tokens) {
        Map<String, List<Token>> clauses = new LinkedHashMap<>();
        List<Token> current = null;
        int depth = 0;
        for (int i = 0; i < tokens.size(); i++) {
            Token token = tokens.get(i);
            if (token.is("(")) {
                depth++;
            } else if (token.is(")")) {
                depth--;
            }
            String clause = null;
            if (depth == 0 && token.isWord()) {
                String word = token.getText().toUpperCase();
                if (("GROUP".equals(word) || "ORDER".equals(word)) && i + 1 < tokens.size() && tokens.get(i + 1).is("BY")) {
                    clause = word + " BY";
                    // Skips the BY token so it is not added to the new clause.
                    i++;
                } else if (CLAUSES.contains(word) && !word.contains(" ")) {
                    clause = word;
                }
            }
            if (clause != null && !clauses.containsKey(clause)) {
                current = new ArrayList<>();
                clauses.put(clause, current);
            } else if (current == null) {
                // Any token before the first clause keyword, such as a leading WITH, ends parsing.
                throw error("语句须以SELECT开头");
            } else {
                current.add(token);
            }
        }
        // A bracket left open or closed too often anywhere in the statement is rejected here.
        if (depth != 0) {
            throw error("括号不匹配");
        }
        if (!clauses.containsKey("SELECT") || !clauses.containsKey("FROM") || clauses.get("FROM").isEmpty()) {
            throw error("缺少SELECT或FROM");
        }
        return clauses;
    }

    /**
     * Single-quoted strings: '' inside becomes one quote and the span includes the quotes, so
     * 'it''s' yields text it's over seven characters. Quoted names end at the next same quote with
     * no escape and become WORD tokens. A run of word characters such as t.col, 1.5 or ? is one
     * WORD. Symbols take two characters only for the listed operators, otherwise one.
     */
    private static List<Token> tokenize(String sql) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder value = new StringBuilder();
                int j = i + 1;
                while (true) {
                    if (j >= n) {
                        throw error("字符串未结束");
                    }
                    if (sql.charAt(j) == '\'') {
                        if (j + 1 < n && sql.charAt(j + 1) == '\'') {
                            value.append('\'');
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    value.append(sql.charAt(j++));
                }
                tokens.add(new Token(Token.Type.STRING, value.toString(), i, j + 1));
                i = j + 1;
            } else if (c == '"' || c == '`') {
                int j = sql.indexOf(c, i + 1);
                if (j < 0) {
                    throw error("名称引号未结束");
                }
                tokens.add(new Token(Token.Type.WORD, sql.substring(i + 1, j), i, j + 1));
                i = j + 1;
            } else if (isWordChar(c)) {
                int j = i;
                while (j < n && isWordChar(sql.charAt(j))) {
                    j++;
                }
                tokens.add(new Token(Token.Type.WORD, sql.substring(i, j), i, j));
                i = j;
            } else {
                String two = i + 1 < n ? sql.substring(i, i + 2) : "";
                int len = Arrays.asList(">=", "<=", "<>", "!=", "==", "||").contains(two) ? 2 : 1;
                tokens.add(new Token(Token.Type.SYMBOL, sql.substring(i, i + len), i, i + len));
                i += len;
            }
        }
        return tokens;
    }

    private static boolean isWordChar(char c) {
        // isLetterOrDigit accepts CJK letters, so Chinese names are single words.
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$' || c == '?';
    }

    /**
     * Builds the exception without throwing it; callers throw it.
     */
    private static KDBizException error(String reason) {
        return new KDBizException(new ErrorCode(CBIErrorEnum.SQL_PARSE_ERROR.getErrorCode(), "SQL解析失败，" + reason));
    }
}
