/*
 * Parses a filter text in two passes. tokenize first splits it into tokens, and then a
 * recursive-descent Parser reads them, with OR binding loosest, then AND, then NOT and parentheses
 * tightest, to build a tree of Logical, Not and Predicate nodes. The Parser's pos is the one
 * cursor that all its methods share, and parse fails if any tokens remain after the top-level OR.
 * fields() walks the finished tree to list the fields the filter tests.
 */
package kd.ai.chatbi.dslengine.chatdsl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The FILTER part of the DSL as a tree: AND / OR / NOT over predicates "field op value",
 * "field [NOT] IN (values)" and "field BETWEEN a AND b". Values are quoted texts, numbers, bare
 * words or calls such as KC_CurrentMonth(). Keywords may be of any case.
 */
public abstract class DslCondition {

    /**
     * These texts serve both as the operator stored in a Logical and as keywords matched without
     * regard to case, so a Logical always holds upper-case AND or OR, whatever case the input
     * used.
     */
    public static final String AND = "AND";
    public static final String OR = "OR";

    /**
     * Example: "a = 1 OR b = 2 AND c = 3" parses to Logical(OR, [a = 1, Logical(AND, [b = 2, c =
     * 3])]). An empty or blank text gives no tokens and fails asking for a field.
     */
    public static DslCondition parse(String text) {
        Parser parser = new Parser(tokenize(text));
        DslCondition condition = parser.parseOr();
        // Leftover tokens mean the top level ended early: "a = 1 b = 2" stops at b, and "a = 1)"
        // stops at the stray parenthesis.
        if (parser.pos < parser.tokens.size()) {
            throw new IllegalArgumentException("无法解析的过滤条件：" + text + "，位置：" + parser.tokens.get(parser.pos));
        }
        return condition;
    }

    /**
     * The fields on the left of the predicates, in order, each once.
     */
    public List<String> fields() {
        // Depth-first and left to right, with repeats dropped, so "a = 1 OR (b = 2 AND a > 0)"
        // gives [a, b].
        List<String> fields = new ArrayList<>(4);
        collectFields(fields);
        return fields;
    }

    abstract void collectFields(List<String> fields);

    /**
     * Built only by the parser, always with two or more terms, since a single term is returned
     * bare; a chain such as a AND b AND c becomes one node with three terms, not nested nodes.
     */
    public static final class Logical extends DslCondition {
        private final String operator;
        private final List<DslCondition> terms;

        Logical(String operator, List<DslCondition> terms) {
            this.operator = operator;
            this.terms = terms;
        }

        public String getOperator() {
            return operator;
        }

        public List<DslCondition> getTerms() {
            return terms;
        }

        @Override
        void collectFields(List<String> fields) {
            terms.forEach(term -> term.collectFields(fields));
        }
    }

    /**
     * Negates one factor; NOT can repeat, so "NOT NOT a = 1" nests two nodes.
     */
    public static final class Not extends DslCondition {
        private final DslCondition value;

        Not(DslCondition value) {
            this.value = value;
        }

        public DslCondition getValue() {
            return value;
        }

        @Override
        void collectFields(List<String> fields) {
            value.collectFields(fields);
        }
    }

    /**
     * operator is one of = != <> > >= < <=, IN, NOT IN or BETWEEN (two values).
     */
    public static final class Predicate extends DslCondition {
        /**
         * field and values are raw tokens: quotes stay on text values, and calls keep their
         * arguments, so d = KC_CurrentMonth() holds the value "KC_CurrentMonth()". IN, NOT IN and
         * BETWEEN are stored in upper case; comparison operators are stored as written.
         */
        private final String field;
        private final String operator;
        private final List<String> values;

        Predicate(String field, String operator, List<String> values) {
            this.field = field;
            this.operator = operator;
            this.values = values;
        }

        public String getField() {
            return field;
        }

        public String getOperator() {
            return operator;
        }

        public List<String> getValues() {
            return values;
        }

        @Override
        void collectFields(List<String> fields) {
            if (!fields.contains(field)) {
                fields.add(field);
            }
        }
    }

    /**
     * The characters that make up comparison operators; the tokenizer joins at most two of them
     * into one token.
     */
    private static final String OPERATORS = "!=<>";

    /**
     * Tokens: quoted texts, parentheses, commas, comparison operators, and words (a word directly
     * followed by a parenthesis is a call and takes its balanced arguments along).
     */
    static List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                // The closing quote is the next quote of the same kind, and there is no escape, so
                // 'a''b' becomes the two tokens 'a' and 'b'.
                int end = text.indexOf(c, i + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("引号未闭合：" + text);
                }
                tokens.add(text.substring(i, end + 1));
                i = end + 1;
            } else if (c == '(' || c == ')' || c == ',') {
                tokens.add(String.valueOf(c));
                i++;
            } else if (OPERATORS.indexOf(c) >= 0) {
                // Greedy over two characters: ">=", "<>" and "!=" stay whole, and so do "==" or
                // "=<", which parseFactor later rejects. "a>=-1" gives a, >=, -1, because '-' is
                // not an operator character.
                int end = i + 1;
                if (end < n && OPERATORS.indexOf(text.charAt(end)) >= 0) {
                    end++;
                }
                tokens.add(text.substring(i, end));
                i = end;
            } else {
                int end = i;
                // A word ends at whitespace, a parenthesis, comma, quote or operator character, so
                // "a=1" splits into a, =, 1 even without spaces.
                while (end < n && !Character.isWhitespace(text.charAt(end)) && "()',\"".indexOf(text.charAt(end)) < 0
                        && OPERATORS.indexOf(text.charAt(end)) < 0) {
                    end++;
                }
                String word = text.substring(i, end);
                // A word becomes a call only when it touches '(' and is not one of the four
                // keywords, so "IN(1, 2)" still splits into IN, (, 1 and so on, while "f(g(1), 2)"
                // is one token. Quotes inside the arguments get no special treatment, so a
                // parenthesis inside a quoted argument still counts toward the depth.
                if (end < n && text.charAt(end) == '(' && !isKeyword(word)) {
                    int depth = 0;
                    do {
                        char d = text.charAt(end);
                        depth += d == '(' ? 1 : d == ')' ? -1 : 0;
                        end++;
                    } while (depth > 0 && end < n);
                    if (depth > 0) {
                        throw new IllegalArgumentException("括号未闭合：" + text);
                    }
                    word = text.substring(i, end);
                }
                tokens.add(word);
                i = end;
            }
        }
        return tokens;
    }

    private static boolean isKeyword(String word) {
        // Locale.ROOT keeps the upper-casing independent of the default locale. Only these four
        // words count as keywords; BETWEEN is recognised by accept alone.
        String upper = word.toUpperCase(Locale.ROOT);
        return "AND".equals(upper) || "OR".equals(upper) || "NOT".equals(upper) || "IN".equals(upper);
    }

    private static final class Parser {
        private final List<String> tokens;
        private int pos;

        Parser(List<String> tokens) {
            this.tokens = tokens;
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private boolean accept(String keyword) {
            String token = peek();
            // Matches without regard to case and consumes the token only on a match, so a failed
            // accept leaves pos where it was.
            if (token != null && token.equalsIgnoreCase(keyword)) {
                pos++;
                return true;
            }
            return false;
        }

        private String next(String expected) {
            String token = peek();
            // expected only names what was being read, for the error message; any token is taken
            // without checking its kind.
            if (token == null) {
                throw new IllegalArgumentException("过滤条件不完整，缺少" + expected);
            }
            pos++;
            return token;
        }

        private void expect(String token) {
            String actual = next(token);
            if (!actual.equalsIgnoreCase(token)) {
                throw new IllegalArgumentException("过滤条件中应为" + token + "，实为" + actual);
            }
        }

        DslCondition parseOr() {
            List<DslCondition> terms = new ArrayList<>(2);
            terms.add(parseAnd());
            while (accept(OR)) {
                terms.add(parseAnd());
            }
            return terms.size() == 1 ? terms.get(0) : new Logical(OR, terms);
        }

        DslCondition parseAnd() {
            List<DslCondition> terms = new ArrayList<>(2);
            terms.add(parseFactor());
            while (accept(AND)) {
                terms.add(parseFactor());
            }
            return terms.size() == 1 ? terms.get(0) : new Logical(AND, terms);
        }

        /**
         * NOT and '(' are checked before a field, so "NOT a = 1 AND b = 2" gives AND(NOT(a = 1), b
         * = 2): a NOT covers one factor only.
         */
        DslCondition parseFactor() {
            if (accept("NOT")) {
                return new Not(parseFactor());
            }
            if (accept("(")) {
                DslCondition inner = parseOr();
                expect(")");
                return inner;
            }
            String field = value(next("字段"));
            // A NOT after a field must begin NOT IN; "a NOT = 1" fails with a message saying IN
            // was expected.
            if (accept("NOT")) {
                expect("IN");
                return new Predicate(field, "NOT IN", list());
            }
            if (accept("IN")) {
                return new Predicate(field, "IN", list());
            }
            if (accept("BETWEEN")) {
                String from = value(next("值"));
                // This AND is consumed as part of BETWEEN before parseAnd can see it, so "x
                // BETWEEN 1 AND 5 AND y = 2" gives AND(x BETWEEN [1, 5], y = 2).
                expect(AND);
                List<String> values = new ArrayList<>(2);
                values.add(from);
                values.add(value(next("值")));
                return new Predicate(field, "BETWEEN", values);
            }
            String operator = next("比较符");
            if (!operator.matches("=|!=|<>|>|>=|<|<=")) {
                throw new IllegalArgumentException("过滤条件中不支持的比较：" + field + " " + operator);
            }
            // singletonList is immutable, while IN and BETWEEN values are held in ArrayLists, so
            // code that edits values cannot count on either kind.
            return new Predicate(field, operator, Collections.singletonList(value(next("值"))));
        }

        private List<String> list() {
            expect("(");
            List<String> values = new ArrayList<>(4);
            // The do-while demands at least one value, so "IN ()" fails because value() rejects
            // ")", and a trailing comma fails the same way.
            do {
                values.add(value(next("值")));
            } while (accept(","));
            expect(")");
            return values;
        }

        private String value(String token) {
            // Structural tokens and the four keywords are refused, so "a = AND" and "a IN (,)"
            // fail here; quoted texts, numbers, words and calls pass through unchanged.
            if ("(".equals(token) || ")".equals(token) || ",".equals(token) || token.matches("[!=<>]+")
                    || isKeyword(token)) {
                throw new IllegalArgumentException("过滤条件中此处应为字段或值，实为" + token);
            }
            return token;
        }
    }
}
