/*
 * Estimates how much each metric contributes to the change of a formula's value between two sets
 * of values. The formula is parsed once into a tree of Node lambdas that read a double array
 * indexed by each metric's position in the names list. calculateShapleyRatio then walks random
 * orders of the metrics, switching them one at a time from old to new and crediting each switch
 * with the change it causes. The parser and the value arrays share that names list, so a name's
 * index is fixed before parsing.
 */
package kd.ai.chatbi.utils.math;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 指标公式的 Shapley 归因：各指标对公式值变化的贡献占总变化的比例
 */
public class ShapleyCalculator {

    private ShapleyCalculator() {
    }

    /**
     * 公式由指标名、数字、+ - * / 和括号组成。按 samples 个随机排列（Monte-Carlo）依次把各指标
     * 从 oldVals 换成 newVals，累计每一步的公式值变化，返回各指标贡献 / 总变化（0.25 即 25%）。
     * 总变化为 0 时全为 0；公式中除以 0 记 0，不在值里的指标记 0。
     */
    public static Map<String, BigDecimal> calculateShapleyRatio(String formula, Map<String, BigDecimal> oldVals,
                                                                Map<String, BigDecimal> newVals, int samples) {
        // Keys of oldVals come first, then keys found only in newVals; a metric missing on one
        // side takes 0 there.
        List<String> names = new ArrayList<>(oldVals.keySet());
        for (String name : newVals.keySet()) {
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        // Names are resolved to array indexes here, so each later evaluation is an array lookup.
        Node expr = new Parser(formula, names).parse();
        int n = names.size();
        double[] from = new double[n];
        double[] to = new double[n];
        for (int i = 0; i < n; i++) {
            from[i] = oldVals.getOrDefault(names.get(i), BigDecimal.ZERO).doubleValue();
            to[i] = newVals.getOrDefault(names.get(i), BigDecimal.ZERO).doubleValue();
        }
        double total = expr.eval(to) - expr.eval(from);

        double[] phi = new double[n];
        List<Integer> order = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            order.add(i);
        }
        // Seeding with n makes the same inputs give the same ratios on every call.
        Random random = new Random(n);
        for (int s = 0; s < samples; s++) {
            Collections.shuffle(order, random);
            // Each sample starts from the old values; its increments telescope to total, so the
            // ratios add up to 1 up to rounding. Example: "a*b", a 1→2, b 1→3, total 5; order a,b
            // credits a 1 and b 4, order b,a credits b 2 and a 3, averaging a 2 and b 3, i.e. 0.4
            // and 0.6.
            double[] x = from.clone();
            double prev = expr.eval(x);
            for (int i : order) {
                x[i] = to[i];
                double cur = expr.eval(x);
                phi[i] += cur - prev;
                prev = cur;
            }
        }
        Map<String, BigDecimal> result = new LinkedHashMap<>(n * 2);
        for (int i = 0; i < n; i++) {
            // Mean contribution per sample divided by the total change, rounded to four decimals.
            double ratio = total == 0 ? 0 : phi[i] / samples / total;
            result.put(names.get(i), BigDecimal.valueOf(ratio).setScale(4, RoundingMode.HALF_UP));
        }
        return result;
    }

    /**
     * Evaluates a formula part against values indexed like the names list.
     */
    private interface Node {
        double eval(double[] vals);
    }

    /**
     * 递归下降：expr = term (('+'|'-') term)*，term = factor (('*'|'/') factor)*，
     * factor = '-' factor | '(' expr ')' | 数字 | 指标名（两个运算符之间的文字，去掉首尾空白）
     */
    private static class Parser {
        private final String text;
        private final List<String> names;
        /**
         * Cursor into text, shared by all parse methods and moved forward only.
         */
        private int pos;

        Parser(String text, List<String> names) {
            this.text = text;
            this.names = names;
        }

        /**
         * Text left over after a full expression, such as the ")" in "a)", is rejected.
         */
        Node parse() {
            Node node = expr();
            skipBlank();
            if (pos < text.length()) {
                throw new IllegalArgumentException("Unexpected '" + text.charAt(pos) + "' in formula: " + text);
            }
            return node;
        }

        /**
         * Builds left-associative nodes, so "a-b-c" is (a-b)-c; left and right are copied into
         * locals because the lambdas can only capture effectively final variables.
         */
        private Node expr() {
            Node node = term();
            while (peek('+') || peek('-')) {
                char op = text.charAt(pos++);
                Node left = node;
                Node right = term();
                node = op == '+' ? v -> left.eval(v) + right.eval(v) : v -> left.eval(v) - right.eval(v);
            }
            return node;
        }

        private Node term() {
            Node node = factor();
            while (peek('*') || peek('/')) {
                char op = text.charAt(pos++);
                Node left = node;
                Node right = factor();
                // A zero denominator yields 0 without evaluating the left side.
                node = op == '*' ? v -> left.eval(v) * right.eval(v) : v -> {
                    double d = right.eval(v);
                    return d == 0 ? 0 : left.eval(v) / d;
                };
            }
            return node;
        }

        private Node factor() {
            // Unary minus recurses, so "--a" evaluates to a.
            if (peek('-')) {
                pos++;
                Node inner = factor();
                return v -> -inner.eval(v);
            }
            if (peek('(')) {
                pos++;
                Node inner = expr();
                if (!peek(')')) {
                    throw new IllegalArgumentException("Missing ')' in formula: " + text);
                }
                pos++;
                return inner;
            }
            // A token runs to the next operator or bracket; inner spaces are kept and only the
            // ends trimmed, so a name may contain spaces but never + - * / ( or ).
            int start = pos;
            while (pos < text.length() && "+-*/()".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            String token = text.substring(start, pos).trim();
            if (token.isEmpty()) {
                throw new IllegalArgumentException("Missing operand in formula: " + text);
            }
            // Only digits and dots count as a number, so "1e3" is looked up as a name instead.
            if (token.matches("[0-9.]+")) {
                double constant = Double.parseDouble(token);
                return v -> constant;
            }
            int index = names.indexOf(token);
            // An unknown name is a constant 0.
            return index < 0 ? v -> 0 : v -> v[index];
        }

        /**
         * Skips whitespace first, so after a true result pos points at the character itself.
         */
        private boolean peek(char c) {
            skipBlank();
            return pos < text.length() && text.charAt(pos) == c;
        }

        private void skipBlank() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }
}
