/*
 * Parses logical SQL text into the tree classes. tokenize first turns the whole text into a Token
 * list that always ends with an END token, and Parser then walks that list with a single index
 * pos, using peek, accept and expect helpers. Grammar methods call each other from lowest to
 * highest precedence: or, and, not, predicate, additive, multiplicative, unary, primary.
 * createStatement starts at query and createExpression at expression; both then call expectEnd, so
 * leftover tokens are reported rather than ignored. Every node gets the line and column of the
 * token it starts at, and every error message begins with "line L:C:".
 */
package kd.ai.chatbi.sqlengine.sql.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import kd.ai.chatbi.sqlengine.exceptions.SqlEngineException;
import kd.ai.chatbi.sqlengine.sql.tree.ArithmeticBinaryExpression;
import kd.ai.chatbi.sqlengine.sql.tree.ArithmeticUnaryExpression;
import kd.ai.chatbi.sqlengine.sql.tree.ComparisonExpression;
import kd.ai.chatbi.sqlengine.sql.tree.DecimalLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.FunctionCall;
import kd.ai.chatbi.sqlengine.sql.tree.GroupBy;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.ai.chatbi.sqlengine.sql.tree.InListExpression;
import kd.ai.chatbi.sqlengine.sql.tree.InPredicate;
import kd.ai.chatbi.sqlengine.sql.tree.Limit;
import kd.ai.chatbi.sqlengine.sql.tree.LogicalExpression;
import kd.ai.chatbi.sqlengine.sql.tree.LongLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.Node;
import kd.ai.chatbi.sqlengine.sql.tree.NodeLocation;
import kd.ai.chatbi.sqlengine.sql.tree.NotExpression;
import kd.ai.chatbi.sqlengine.sql.tree.Offset;
import kd.ai.chatbi.sqlengine.sql.tree.OrderBy;
import kd.ai.chatbi.sqlengine.sql.tree.QualifiedName;
import kd.ai.chatbi.sqlengine.sql.tree.Query;
import kd.ai.chatbi.sqlengine.sql.tree.QuerySpecification;
import kd.ai.chatbi.sqlengine.sql.tree.Relation;
import kd.ai.chatbi.sqlengine.sql.tree.SampledRelation;
import kd.ai.chatbi.sqlengine.sql.tree.Select;
import kd.ai.chatbi.sqlengine.sql.tree.SelectItem;
import kd.ai.chatbi.sqlengine.sql.tree.SimpleGroupBy;
import kd.ai.chatbi.sqlengine.sql.tree.SingleColumn;
import kd.ai.chatbi.sqlengine.sql.tree.SortItem;
import kd.ai.chatbi.sqlengine.sql.tree.Statement;
import kd.ai.chatbi.sqlengine.sql.tree.StringLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.Table;

/**
 * Recursive-descent parser for the logical SQL: SELECT [DISTINCT] items FROM table [WHERE]
 * [GROUP BY] [HAVING] [ORDER BY] [LIMIT n [OFFSET m] | LIMIT m, n]. Identifiers may be CJK or
 * ASCII, or quoted with double quotes or backticks. AND / OR chains become one LogicalExpression
 * with a flat term list; "x NOT IN (...)" becomes NotExpression(InPredicate). Bad SQL raises
 * SqlEngineException with the line and column.
 */
public class SqlParser {

    /**
     * Upper-cased words that cannot serve as a bare identifier or alias; the check uses
     * Locale.ROOT so the result does not depend on the default locale. Function names such as
     * COUNT are not listed, so they still parse as names.
     */
    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList("SELECT", "DISTINCT", "FROM", "WHERE",
            "GROUP", "BY", "HAVING", "ORDER", "ASC", "DESC", "LIMIT", "OFFSET", "AND", "OR", "NOT", "IN", "AS"));

    public SqlParser() {
    }

    /**
     * The result is always a Query; one trailing ';' is allowed and any other trailing text raises
     * an error.
     */
    public Statement createStatement(String sql) {
        Parser parser = new Parser(sql);
        Query query = parser.query();
        parser.expectEnd();
        return query;
    }

    /**
     * Uses the same rules as a WHERE clause, e.g. "a >= '2024-03-01' AND a <= '2024-03-31'"
     * becomes one AND LogicalExpression holding two comparisons.
     */
    public Expression createExpression(String text) {
        Parser parser = new Parser(text);
        Expression expression = parser.expression();
        parser.expectEnd();
        return expression;
    }

    /**
     * STRING holds single-quoted text with doubled quotes already collapsed; QUOTED holds the text
     * between double quotes or backticks; END is the sentinel that closes every token list.
     */
    private enum Kind { WORD, QUOTED, STRING, NUMBER, SYMBOL, END }

    /**
     * line and column are 1-based and point at the first character of the token.
     */
    private static final class Token {
        final Kind kind;
        final String text;
        final int line;
        final int column;

        Token(Kind kind, String text, int line, int column) {
            this.kind = kind;
            this.text = text;
            this.line = line;
            this.column = column;
        }

        /**
         * Only WORD tokens can match a keyword, so a quoted "SELECT" stays an identifier.
         */
        boolean isKeyword(String keyword) {
            return kind == Kind.WORD && text.equalsIgnoreCase(keyword);
        }

        boolean isSymbol(String symbol) {
            return kind == Kind.SYMBOL && text.equals(symbol);
        }

        String describe() {
            return kind == Kind.END ? "end of input" : "'" + text + "'";
        }
    }

    /**
     * Reads the text in one left-to-right pass, choosing the token kind from the first character.
     */
    private static List<Token> tokenize(String sql) {
        if (sql == null) {
            throw new SqlEngineException("line 1:1: SQL text is null");
        }
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        int line = 1;
        int lineStart = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            // The column is counted from the start of the current line, and a tab counts as one
            // column.
            int column = i - lineStart + 1;
            // Newlines are checked before general whitespace so that they advance the line count;
            // a '\r' is plain whitespace, so CRLF counts as one line.
            if (c == '\n') {
                line++;
                lineStart = i + 1;
                i++;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) {
                        throw new SqlEngineException(String.format("line %d:%d: unterminated string", line, column));
                    }
                    char ch = sql.charAt(i);
                    if (ch == '\'') {
                        if (i + 1 < n && sql.charAt(i + 1) == '\'') {
                            sb.append('\'');
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    sb.append(ch);
                    i++;
                }
                tokens.add(new Token(Kind.STRING, sb.toString(), line, column));
            } else if (c == '"' || c == '`') {
                int end = sql.indexOf(c, i + 1);
                if (end < 0) {
                    throw new SqlEngineException(String.format("line %d:%d: unterminated quoted identifier", line, column));
                }
                tokens.add(new Token(Kind.QUOTED, sql.substring(i + 1, end), line, column));
                i = end + 1;
            } else if (Character.isDigit(c)) {
                int start = i;
                while (i < n && Character.isDigit(sql.charAt(i))) {
                    i++;
                }
                if (i + 1 < n && sql.charAt(i) == '.' && Character.isDigit(sql.charAt(i + 1))) {
                    i++;
                    while (i < n && Character.isDigit(sql.charAt(i))) {
                        i++;
                    }
                }
                tokens.add(new Token(Kind.NUMBER, sql.substring(start, i), line, column));
            } else if (Character.isLetter(c) || c == '_') {
                int start = i;
                while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_')) {
                    i++;
                }
                tokens.add(new Token(Kind.WORD, sql.substring(start, i), line, column));
            } else {
                // Two-character operators are matched before single ones so that "<=" is not split
                // into "<" and "="; at the last character, two is empty.
                String two = i + 1 < n ? sql.substring(i, i + 2) : "";
                if (two.equals("<>") || two.equals("!=") || two.equals("<=") || two.equals(">=")) {
                    tokens.add(new Token(Kind.SYMBOL, two, line, column));
                    i += 2;
                } else if ("=<>(),.+-*/;".indexOf(c) >= 0) {
                    tokens.add(new Token(Kind.SYMBOL, String.valueOf(c), line, column));
                    i++;
                } else {
                    throw new SqlEngineException(String.format("line %d:%d: unexpected character '%s'", line, column, c));
                }
            }
        }
        // END sits one column past the last character, so an error at the end of the text points
        // just after it.
        tokens.add(new Token(Kind.END, "", line, n - lineStart + 1));
        return tokens;
    }

    /**
     * The only state is pos, the index of the next unread token; since END is always last, peek
     * never goes beyond the list while parsing.
     */
    private static final class Parser {
        private final List<Token> tokens;
        private int pos;

        Parser(String sql) {
            this.tokens = tokenize(sql);
        }

        private Token peek() {
            return tokens.get(pos);
        }

        private Token next() {
            return tokens.get(pos++);
        }

        private Optional<NodeLocation> location(Token token) {
            return Optional.of(new NodeLocation(token.line, token.column));
        }

        private SqlEngineException error(Token token, String expected) {
            return new SqlEngineException(String.format("line %d:%d: expected %s but found %s",
                    token.line, token.column, expected, token.describe()));
        }

        /**
         * The accept methods consume the token only on a match and otherwise leave pos alone; the
         * expect methods throw instead of returning false.
         */
        private boolean acceptKeyword(String keyword) {
            if (peek().isKeyword(keyword)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expectKeyword(String keyword) {
            if (!acceptKeyword(keyword)) {
                throw error(peek(), keyword);
            }
        }

        private boolean acceptSymbol(String symbol) {
            if (peek().isSymbol(symbol)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expectSymbol(String symbol) {
            if (!acceptSymbol(symbol)) {
                throw error(peek(), "'" + symbol + "'");
            }
        }

        void expectEnd() {
            acceptSymbol(";");
            if (peek().kind != Kind.END) {
                throw error(peek(), "end of input");
            }
        }

        /**
         * Clauses are read in a fixed order and each is optional apart from SELECT; a clause out
         * of order, such as WHERE after GROUP BY, is left unread and expectEnd reports it.
         */
        Query query() {
            Token start = peek();
            expectKeyword("SELECT");
            boolean distinct = acceptKeyword("DISTINCT");
            List<SelectItem> items = new ArrayList<>();
            do {
                items.add(selectItem());
            } while (acceptSymbol(","));
            Select select = new Select(location(start), distinct, items);

            Optional<Relation> from = Optional.empty();
            Token fromToken = peek();
            // Only one table name is read; anything after it that no later clause accepts, such as
            // a comma, makes expectEnd throw.
            if (acceptKeyword("FROM")) {
                Table table = new Table(location(peek()), qualifiedName());
                from = Optional.of(new SampledRelation(location(fromToken), table));
            }
            Optional<Expression> where = acceptKeyword("WHERE") ? Optional.of(expression()) : Optional.empty();
            Optional<GroupBy> groupBy = Optional.empty();
            Token groupToken = peek();
            // All GROUP BY expressions go into one SimpleGroupBy, and both nodes take the location
            // of the GROUP keyword.
            if (acceptKeyword("GROUP")) {
                expectKeyword("BY");
                List<Expression> expressions = new ArrayList<>();
                do {
                    expressions.add(expression());
                } while (acceptSymbol(","));
                groupBy = Optional.of(new GroupBy(location(groupToken),
                        Collections.singletonList(new SimpleGroupBy(location(groupToken), expressions))));
            }
            Optional<Expression> having = acceptKeyword("HAVING") ? Optional.of(expression()) : Optional.empty();
            Optional<OrderBy> orderBy = Optional.empty();
            Token orderToken = peek();
            // ASC is the default; each SortItem takes the location of the first token of its key.
            if (acceptKeyword("ORDER")) {
                expectKeyword("BY");
                List<SortItem> sortItems = new ArrayList<>();
                do {
                    Token keyToken = peek();
                    Expression key = expression();
                    SortItem.Ordering ordering = SortItem.Ordering.ASCENDING;
                    if (acceptKeyword("DESC")) {
                        ordering = SortItem.Ordering.DESCENDING;
                    } else {
                        acceptKeyword("ASC");
                    }
                    sortItems.add(new SortItem(location(keyToken), key, ordering));
                } while (acceptSymbol(","));
                orderBy = Optional.of(new OrderBy(location(orderToken), sortItems));
            }
            Optional<Offset> offset = Optional.empty();
            Optional<Node> limit = Optional.empty();
            Token limitToken = peek();
            // "LIMIT 10" sets only the count, while "LIMIT 20, 10" means offset 20 and count 10,
            // and both nodes then take the LIMIT token's location.
            if (acceptKeyword("LIMIT")) {
                long first = count();
                if (acceptSymbol(",")) {
                    // LIMIT offset, count
                    offset = Optional.of(new Offset(location(limitToken), first));
                    limit = Optional.of(new Limit(location(limitToken), count()));
                } else {
                    limit = Optional.of(new Limit(location(limitToken), first));
                }
            }
            Token offsetToken = peek();
            // OFFSET is read only when the comma form did not already set an offset, so "LIMIT 20,
            // 10 OFFSET 5" fails at expectEnd; OFFSET without LIMIT is accepted.
            if (!offset.isPresent() && acceptKeyword("OFFSET")) {
                offset = Optional.of(new Offset(location(offsetToken), count()));
            }
            QuerySpecification specification = new QuerySpecification(location(start), select, from, where, groupBy,
                    having, orderBy, offset, limit);
            // The outer Query carries only the specification and leaves its other parts empty;
            // ORDER BY, LIMIT and OFFSET stay on the specification.
            return new Query(Optional.empty(), specification, Optional.empty(), Optional.empty(), Optional.empty());
        }

        /**
         * Accepts only an unsigned whole-number token, so "1.5" and "-1" both raise "expected
         * integer".
         */
        private long count() {
            Token token = next();
            if (token.kind != Kind.NUMBER || token.text.contains(".")) {
                throw error(token, "integer");
            }
            return Long.parseLong(token.text);
        }

        /**
         * An alias may follow with or without AS; without AS it must be a non-reserved word or a
         * quoted name, so "SUM(x) total" takes the alias total, while in "a FROM t" the reserved
         * FROM ends the item.
         */
        private SelectItem selectItem() {
            Token start = peek();
            Expression expression = expression();
            Optional<Identifier> alias = Optional.empty();
            if (acceptKeyword("AS")) {
                alias = Optional.of(identifier());
            } else if (isIdentifierStart(peek())) {
                alias = Optional.of(identifier());
            }
            return new SingleColumn(location(start), expression, alias);
        }

        private boolean isIdentifierStart(Token token) {
            return token.kind == Kind.QUOTED
                    || (token.kind == Kind.WORD && !RESERVED.contains(token.text.toUpperCase(Locale.ROOT)));
        }

        private Identifier identifier() {
            Token token = next();
            if (!isIdentifierStart(token)) {
                throw error(token, "identifier");
            }
            // The last argument records whether the name was written in quotes.
            return new Identifier(location(token), token.text, token.kind == Kind.QUOTED);
        }

        /**
         * Reads a dotted name such as db.t into its parts in order.
         */
        private QualifiedName qualifiedName() {
            List<String> parts = new ArrayList<>();
            Token token = peek();
            if (token.kind == Kind.NUMBER) {
                // physical table names can be data source ids
                parts.add(next().text);
            } else {
                parts.add(identifier().getValue());
            }
            while (acceptSymbol(".")) {
                parts.add(identifier().getValue());
            }
            return new QualifiedName(parts);
        }

        Expression expression() {
            return or();
        }

        /**
         * Gathers a chain into one flat term list, so "a OR b OR c" gives one node with three
         * terms; a single term is returned without a wrapper.
         */
        private Expression or() {
            Token start = peek();
            Expression first = and();
            if (!peek().isKeyword("OR")) {
                return first;
            }
            List<Expression> terms = new ArrayList<>();
            terms.add(first);
            while (acceptKeyword("OR")) {
                terms.add(and());
            }
            return new LogicalExpression(location(start).get(), LogicalExpression.Operator.OR, terms);
        }

        /**
         * Because or calls and for each term, AND binds tighter: "a OR b AND c" becomes OR[a,
         * AND[b, c]].
         */
        private Expression and() {
            Token start = peek();
            Expression first = not();
            if (!peek().isKeyword("AND")) {
                return first;
            }
            List<Expression> terms = new ArrayList<>();
            terms.add(first);
            while (acceptKeyword("AND")) {
                terms.add(not());
            }
            return new LogicalExpression(location(start).get(), LogicalExpression.Operator.AND, terms);
        }

        /**
         * Prefix NOT applies to a whole predicate, so "NOT a = 1" is NOT(a = 1), and "NOT NOT a"
         * nests twice.
         */
        private Expression not() {
            Token start = peek();
            if (acceptKeyword("NOT")) {
                return new NotExpression(location(start), not());
            }
            return predicate();
        }

        /**
         * Reads at most one comparison, with an additive expression on each side, or one IN / NOT
         * IN list; these are the only predicate forms recognized here. A chain such as "a = 1 = 2"
         * leaves the second '=' unread.
         */
        private Expression predicate() {
            Token start = peek();
            Expression left = additive();
            Token token = peek();
            if (token.kind == Kind.SYMBOL) {
                ComparisonExpression.Operator operator = comparisonOperator(token.text);
                if (operator != null) {
                    pos++;
                    return new ComparisonExpression(location(start), operator, left, additive());
                }
            }
            // A two-token lookahead separates "x NOT IN (...)" from other uses of NOT; the
            // NotExpression takes the NOT token's location, while the InPredicate takes the
            // location of the left operand's first token.
            if (token.isKeyword("NOT") && tokens.get(pos + 1).isKeyword("IN")) {
                pos += 2;
                return new NotExpression(location(token), new InPredicate(location(start), left, inList()));
            }
            if (acceptKeyword("IN")) {
                return new InPredicate(location(start), left, inList());
            }
            return left;
        }

        /**
         * Returns null for symbols that are not comparisons, such as ')' or ',', so predicate
         * leaves them for its caller.
         */
        private ComparisonExpression.Operator comparisonOperator(String symbol) {
            switch (symbol) {
                case "=":
                    return ComparisonExpression.Operator.EQUAL;
                case "<>":
                case "!=":
                    return ComparisonExpression.Operator.NOT_EQUAL;
                case "<":
                    return ComparisonExpression.Operator.LESS_THAN;
                case "<=":
                    return ComparisonExpression.Operator.LESS_THAN_OR_EQUAL;
                case ">":
                    return ComparisonExpression.Operator.GREATER_THAN;
                case ">=":
                    return ComparisonExpression.Operator.GREATER_THAN_OR_EQUAL;
                default:
                    return null;
            }
        }

        /**
         * At least one value is required, so "IN ()" fails with "expected expression"; values are
         * additive expressions, so AND, OR and comparisons cannot appear inside the list.
         */
        private InListExpression inList() {
            Token start = peek();
            expectSymbol("(");
            List<Expression> values = new ArrayList<>();
            do {
                values.add(additive());
            } while (acceptSymbol(","));
            expectSymbol(")");
            return new InListExpression(location(start), values);
        }

        /**
         * The loop makes operators left-associative: "a - b - c" is (a - b) - c. Each new node
         * takes its left operand's location.
         */
        private Expression additive() {
            Expression left = multiplicative();
            while (true) {
                Token token = peek();
                if (token.isSymbol("+") || token.isSymbol("-")) {
                    pos++;
                    ArithmeticBinaryExpression.Operator operator = token.text.equals("+")
                            ? ArithmeticBinaryExpression.Operator.ADD : ArithmeticBinaryExpression.Operator.SUBTRACT;
                    left = new ArithmeticBinaryExpression(left.getLocation(), operator, left, multiplicative());
                } else {
                    return left;
                }
            }
        }

        /**
         * Called for each additive operand, so "a + b * c" is a + (b * c).
         */
        private Expression multiplicative() {
            Expression left = unary();
            while (true) {
                Token token = peek();
                if (token.isSymbol("*") || token.isSymbol("/")) {
                    pos++;
                    ArithmeticBinaryExpression.Operator operator = token.text.equals("*")
                            ? ArithmeticBinaryExpression.Operator.MULTIPLY : ArithmeticBinaryExpression.Operator.DIVIDE;
                    left = new ArithmeticBinaryExpression(left.getLocation(), operator, left, unary());
                } else {
                    return left;
                }
            }
        }

        /**
         * Only '-' is a prefix; "-5" becomes a unary node over LongLiteral 5 and "- -1" nests
         * twice, while a leading '+' is rejected by primary.
         */
        private Expression unary() {
            Token start = peek();
            if (acceptSymbol("-")) {
                return new ArithmeticUnaryExpression(location(start), unary());
            }
            return primary();
        }

        /**
         * Handles literals, quoted names, bare names, function calls and parenthesized
         * expressions; any other token raises "expected expression".
         */
        private Expression primary() {
            Token token = peek();
            switch (token.kind) {
                case STRING:
                    pos++;
                    return new StringLiteral(location(token), token.text);
                case NUMBER:
                    pos++;
                    // The number text is kept as written; a '.' is what selects DecimalLiteral
                    // over LongLiteral.
                    return token.text.contains(".") ? new DecimalLiteral(location(token), token.text)
                            : new LongLiteral(location(token), token.text);
                // A quoted name is never read as a function name, even when '(' follows it.
                case QUOTED:
                    pos++;
                    return new Identifier(location(token), token.text, true);
                case WORD:
                    // Rejecting reserved words here gives "SELECT FROM t" the error "expected
                    // expression but found 'FROM'".
                    if (RESERVED.contains(token.text.toUpperCase(Locale.ROOT))) {
                        throw error(token, "expression");
                    }
                    pos++;
                    // A word directly followed by '(' is a call with a one-part name, and DISTINCT
                    // may open the argument list, as in COUNT(DISTINCT x).
                    if (acceptSymbol("(")) {
                        boolean distinct = acceptKeyword("DISTINCT");
                        List<Expression> arguments = new ArrayList<>();
                        // '*' is accepted only as the sole argument, as in COUNT(*), and becomes
                        // an unquoted Identifier "*"; pos++ consumes the '*' and expectSymbol then
                        // consumes the ')'.
                        if (peek().isSymbol("*") && tokens.get(pos + 1).isSymbol(")")) {
                            arguments.add(new Identifier(location(peek()), "*", false));
                            pos++;
                        } else if (!peek().isSymbol(")")) {
                            do {
                                arguments.add(expression());
                            } while (acceptSymbol(","));
                        }
                        expectSymbol(")");
                        return new FunctionCall(location(token), new QualifiedName(Collections.singletonList(token.text)),
                                distinct, arguments);
                    }
                    // Bare names in expressions are single parts; only qualifiedName in FROM joins
                    // dotted parts.
                    return new Identifier(location(token), token.text, false);
                case SYMBOL:
                    // Parentheses only steer the tree shape and leave no node of their own.
                    if (acceptSymbol("(")) {
                        Expression inner = expression();
                        expectSymbol(")");
                        return inner;
                    }
                    throw error(token, "expression");
                default:
                    throw error(token, "expression");
            }
        }
    }
}
