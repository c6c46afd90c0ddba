// Stand-in for the host platform's in-memory data set API: the expressions of select / filter / updateField / addBalanceField / orderBy.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The forms the callers pass: column names (case-insensitive, optionally "quoted"), numbers,
 * 'text', + - * / and unary minus, comparisons = == != <> > >= < <=, and / or (any case),
 * parentheses, TO_CHAR(x, 'java date pattern') and substring(x, start, length) (1-based, as in
 * SQL). The right side of a comparison may be unquoted text (e.g. {@code fregion = 华东}): when it
 * names no column, or the left side is text and the right names no column, its text is the value.
 */
abstract class Expr {
    DataType type = DataType.AnyType;

    abstract Object eval(Object[] row);

    /** Parses a whole expression. */
    static Expr parse(String text, RowMeta meta, Map<String, Object> params) {
        Parser p = new Parser(text, meta, params);
        Expr e = p.or();
        if (p.peek().kind != Kind.END) {
            throw p.error("unexpected '" + p.peek().text + "'");
        }
        p.checkNames();
        return e;
    }

    /** Parses a select item, {@code expr [AS] alias}; returns the expression and the alias (null when none). */
    static Object[] parseItem(String text, RowMeta meta) {
        Parser p = new Parser(text, meta, null);
        Expr e = p.additive();
        p.checkNames();
        String alias = null;
        Token t = p.peek();
        if (t.kind != Kind.END) {
            alias = text.substring(t.start).trim();
            if (alias.length() > 3 && alias.substring(0, 3).equalsIgnoreCase("as ")) {
                alias = alias.substring(3).trim();
            }
            if (alias.length() > 1 && alias.startsWith("\"") && alias.endsWith("\"")) {
                alias = alias.substring(1, alias.length() - 1);
            }
        }
        return new Object[] {e, alias};
    }

    // ---- tokens

    enum Kind { NUM, STR, NAME, OP, END }

    static final class Token {
        final Kind kind;
        final String text;
        final int start;

        Token(Kind kind, String text, int start) {
            this.kind = kind;
            this.text = text;
            this.start = start;
        }

        boolean is(String s) {
            return (kind == Kind.OP || kind == Kind.NAME) && text.equalsIgnoreCase(s);
        }
    }

    static List<Token> tokens(String s) {
        List<Token> out = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                out.add(new Token(Kind.NUM, s.substring(start, i), start));
            } else if (c == '\'') {
                StringBuilder b = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) {
                        throw new IllegalArgumentException("unclosed quote in: " + s);
                    }
                    if (s.charAt(i) == '\'') {
                        if (i + 1 < n && s.charAt(i + 1) == '\'') {
                            b.append('\'');
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    b.append(s.charAt(i++));
                }
                out.add(new Token(Kind.STR, b.toString(), start));
            } else if (c == '"') {
                int close = s.indexOf('"', i + 1);
                if (close < 0) {
                    throw new IllegalArgumentException("unclosed quote in: " + s);
                }
                i = close + 1;
                out.add(new Token(Kind.NAME, s.substring(start + 1, close), start));
            } else if ("<>!=".indexOf(c) >= 0) {
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                i += ("<=".equals(two) || ">=".equals(two) || "<>".equals(two) || "!=".equals(two) || "==".equals(two)) ? 2 : 1;
                out.add(new Token(Kind.OP, s.substring(start, i), start));
            } else if ("+-*/(),".indexOf(c) >= 0) {
                i++;
                out.add(new Token(Kind.OP, String.valueOf(c), start));
            } else {
                while (i < n && !Character.isWhitespace(s.charAt(i)) && "<>!=+-*/(),'\"".indexOf(s.charAt(i)) < 0) {
                    i++;
                }
                out.add(new Token(Kind.NAME, s.substring(start, i), start));
            }
        }
        out.add(new Token(Kind.END, "", n));
        return out;
    }

    // ---- parser

    static final class Parser {
        final String text;
        final List<Token> tokens;
        final RowMeta meta;
        final Map<String, Object> params;
        int pos;
        final List<String> unknownNames = new ArrayList<>();
        int columnRefs;

        Parser(String text, RowMeta meta, Map<String, Object> params) {
            this.text = text;
            this.tokens = tokens(text);
            this.meta = meta;
            this.params = params;
        }

        Token peek() {
            return tokens.get(pos);
        }

        Token next() {
            return tokens.get(pos++);
        }

        void checkNames() {
            if (!unknownNames.isEmpty()) {
                throw error("no field " + unknownNames.get(0) + " among " + meta);
            }
        }

        IllegalArgumentException error(String msg) {
            return new IllegalArgumentException(msg + " in expression: " + text);
        }

        Expr or() {
            Expr e = and();
            while (peek().is("or")) {
                next();
                e = new Logic(false, e, and());
            }
            return e;
        }

        Expr and() {
            Expr e = comparison();
            while (peek().is("and")) {
                next();
                e = new Logic(true, e, comparison());
            }
            return e;
        }

        Expr comparison() {
            Expr left = additive();
            Token op = peek();
            if (op.kind != Kind.OP || !Compare.OPS.contains(op.text)) {
                return left;
            }
            next();
            int from = pos;
            int unknownBefore = unknownNames.size();
            int columnsBefore = columnRefs;
            Expr right = null;
            try {
                right = additive();
            } catch (IllegalArgumentException e) {
                // not an expression: unquoted text
            }
            boolean ended = right != null && isBoundary(peek());
            if (!ended) {
                pos = from;
                while (!isBoundary(peek())) {
                    next();
                }
            }
            String raw = text.substring(tokens.get(from).start, peek().start).trim();
            if (!ended || unknownNames.size() > unknownBefore) {
                // The right side is taken as text, so names in it are no fields.
                right = null;
                unknownNames.subList(unknownBefore, unknownNames.size()).clear();
            }
            return new Compare(op.text, left, right, raw, columnRefs == columnsBefore);
        }

        boolean isBoundary(Token t) {
            return t.kind == Kind.END || t.is("and") || t.is("or") || t.is(")") || t.is(",");
        }

        Expr additive() {
            Expr e = multiplicative();
            while (peek().is("+") || peek().is("-")) {
                e = new Arith(next().text.charAt(0), e, multiplicative());
            }
            return e;
        }

        Expr multiplicative() {
            Expr e = unary();
            while (peek().is("*") || peek().is("/")) {
                e = new Arith(next().text.charAt(0), e, unary());
            }
            return e;
        }

        Expr unary() {
            if (peek().is("-")) {
                next();
                return new Arith('-', new Const(0L, DataType.LongType), unary());
            }
            return primary();
        }

        Expr primary() {
            Token t = next();
            switch (t.kind) {
                case NUM:
                    try {
                        return t.text.indexOf('.') < 0 && t.text.length() < 10
                                ? new Const(Integer.valueOf(t.text), DataType.IntegerType)
                                : new Const(new BigDecimal(t.text), DataType.BigDecimalType);
                    } catch (NumberFormatException e) {
                        throw error("bad number '" + t.text + "'");
                    }
                case STR:
                    return new Const(t.text, DataType.StringType);
                case NAME:
                    if (peek().is("(")) {
                        return function(t);
                    }
                    return name(t);
                case OP:
                    if (t.is("(")) {
                        Expr e = or();
                        expect(")");
                        return e;
                    }
                    throw error("unexpected '" + t.text + "'");
                default:
                    throw error("unexpected end");
            }
        }

        void expect(String s) {
            if (!peek().is(s)) {
                throw error("expected '" + s + "'");
            }
            next();
        }

        Expr name(Token t) {
            int index = meta.getFieldIndex(t.text);
            if (index >= 0) {
                columnRefs++;
                return new Column(index, meta.getFields()[index].getDataType());
            }
            if (params != null && params.containsKey(t.text)) {
                Object v = params.get(t.text);
                return new Const(v, DataType.AnyType);
            }
            unknownNames.add(t.text);
            return new Const(null, DataType.AnyType);
        }

        Expr function(Token name) {
            next();
            List<Expr> args = new ArrayList<>();
            if (!peek().is(")")) {
                args.add(or());
                while (peek().is(",")) {
                    next();
                    args.add(or());
                }
            }
            expect(")");
            String fn = name.text.toLowerCase(Locale.ROOT);
            if ("to_char".equals(fn) && args.size() == 2) {
                return new Func(fn, args);
            }
            if ("substring".equals(fn) && (args.size() == 2 || args.size() == 3)) {
                return new Func(fn, args);
            }
            throw error("unsupported function " + name.text + " with " + args.size() + " arguments");
        }
    }

    // ---- nodes

    static final class Const extends Expr {
        final Object value;

        Const(Object value, DataType type) {
            this.value = value;
            this.type = type;
        }

        @Override
        Object eval(Object[] row) {
            return value;
        }
    }

    static final class Column extends Expr {
        final int index;

        Column(int index, DataType type) {
            this.index = index;
            this.type = type;
        }

        @Override
        Object eval(Object[] row) {
            return row[index];
        }
    }

    static final class Arith extends Expr {
        final char op;
        final Expr left;
        final Expr right;

        Arith(char op, Expr left, Expr right) {
            this.op = op;
            this.left = left;
            this.right = right;
            this.type = DataType.BigDecimalType;
        }

        @Override
        Object eval(Object[] row) {
            return Values.arith(op, left.eval(row), right.eval(row));
        }
    }

    static final class Compare extends Expr {
        static final List<String> OPS = java.util.Arrays.asList("=", "==", "!=", "<>", ">", ">=", "<", "<=");
        final String op;
        final Expr left;
        final Expr right;
        final String raw;
        final boolean rightHasNoColumn;

        Compare(String op, Expr left, Expr right, String raw, boolean rightHasNoColumn) {
            this.op = op;
            this.left = left;
            this.right = right;
            this.raw = raw;
            this.rightHasNoColumn = rightHasNoColumn;
            this.type = DataType.BooleanType;
        }

        @Override
        Object eval(Object[] row) {
            Object l = left.eval(row);
            Object r = right == null ? raw : right.eval(row);
            if (l instanceof String && !(r instanceof String) && rightHasNoColumn && Values.toDecimal(l) == null) {
                r = raw;
            }
            if (l == null || r == null) {
                return false;
            }
            int c = Values.compare(l, r);
            switch (op) {
                case "=":
                case "==":
                    return c == 0;
                case "!=":
                case "<>":
                    return c != 0;
                case ">":
                    return c > 0;
                case ">=":
                    return c >= 0;
                case "<":
                    return c < 0;
                default:
                    return c <= 0;
            }
        }
    }

    static final class Logic extends Expr {
        final boolean and;
        final Expr left;
        final Expr right;

        Logic(boolean and, Expr left, Expr right) {
            this.and = and;
            this.left = left;
            this.right = right;
            this.type = DataType.BooleanType;
        }

        @Override
        Object eval(Object[] row) {
            boolean l = Boolean.TRUE.equals(left.eval(row));
            if (and ? !l : l) {
                return l;
            }
            return Boolean.TRUE.equals(right.eval(row));
        }
    }

    static final class Func extends Expr {
        final String name;
        final List<Expr> args;

        Func(String name, List<Expr> args) {
            this.name = name;
            this.args = args;
            this.type = DataType.StringType;
        }

        @Override
        Object eval(Object[] row) {
            Object v = args.get(0).eval(row);
            if ("to_char".equals(name)) {
                return Values.formatDate(v, Values.text(args.get(1).eval(row)));
            }
            String s = Values.text(v);
            if (s == null) {
                return null;
            }
            int start = Values.toNumber(args.get(1).eval(row)).intValue();
            int from = Math.max(start - 1, 0);
            int to = s.length();
            if (args.size() == 3) {
                to = Math.min(s.length(), Math.max(start - 1 + Values.toNumber(args.get(2).eval(row)).intValue(), 0));
            }
            return from >= to ? "" : s.substring(from, to);
        }
    }
}
