/*
 * Represents an arithmetic formula over indicator variables as a tree of sign-carrying nodes: sums
 * with any number of terms, binary products and quotients, variables, and an empty node.
 * parseFormula turns a flat list of ExpressionTreeNode entries into tokens, then builds the tree
 * with two stacks that respect operator precedence. Along the way it flattens chains of + and -
 * into one AddExpression whose terms carry their own signs. evaluate and toExpressionString walk
 * the tree recursively, and each node applies its own sign after its children. canSimplify walks
 * the same tree and reports whether some sum holds the same variable id with signs that cancel.
 */
package kd.ai.chatbi.common.entity;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Stack;
import java.util.stream.Collectors;

/**
 * 指标表达式抽象基类，用于表示公式树结构并检查是否可化简。
 * <p>
 * 使用 parseFormula 将树节点表达式转换为 IndicatorExpression 指标表达式
 * <p>
 * 使用 canSimplify 检查表达式是否可简化
 * <p>
 * toExpressionString 可将指标表达式转换为公式树表达式，用于前端展示
 *
 */
public abstract class IndicatorExpression {

    /**
     * 表达式类型枚举
     */
    public enum ExpressionType {
        /**
         * Only EmptyExpression reports EMPTY, and canSimplify answers false for it, as it does for
         * VARIABLE.
         */
        ADD, MUL, DIV, VARIABLE, EMPTY
    }

    /**
     * 表达式符号：+1 或 -1
     */
    protected int sign = 1;

    /**
     * 返回空表达式
     *
     * @return 空表达式
     */
    public static IndicatorExpression ofEmpty() {
        // Each call makes a new instance that evaluates to zero and prints as an empty string;
        // parseFormula returns it for a null or empty node list.
        return new EmptyExpression();
    }

    /**
     * 获取表达式类型。
     *
     * @return 返回表达式的类型枚举。
     */
    public abstract ExpressionType getType();

    /**
     * 计算表达式的数值结果。
     *
     * @return 返回表达式的计算结果。
     */
    public abstract BigDecimal evaluate();

    /**
     * 获取表达式的完整表达式字符串形式。
     *
     * @return 返回表达式的字符串表示。
     */
    public abstract String toExpressionString();


    /**
     * 设置变量前面的正负号（+1 表示正，-1 表示负）。
     *
     * @param sign 表达式符号，大于等于0表示正(1)，小于0表示负(-1)。
     */
    public void setSign(int sign) {
        // Any negative input becomes -1 and zero or positive becomes 1, so mergeAdd can flip a
        // sign by multiplying by -1 and still stay within {1, -1}.
        this.sign = (sign >= 0) ? 1 : -1;
    }

    /**
     * 获取表达式符号。
     *
     * @return 返回表达式的符号，1表示正号，-1表示负号。
     */
    public int getSign() {
        return sign;
    }

    /**
     * 根据符号对内容进行包装。
     * <p>
     * 如果当前符号为负数（sign == -1），则在内容前添加负号前缀"-"；
     * 否则不添加任何前缀。
     *
     * @param content 需要进行符号包装的原始内容字符串。
     * @return 返回经过符号包装后的内容字符串。
     */
    protected String wrapWithSign(String content) {
        // Used by Variable, MulExpression and DivExpression; AddExpression writes its own "-("
        // prefix instead.
        return (sign == -1 ? "-" : "") + content;
    }

    /**
     * 空表达式
     */
    private static class EmptyExpression extends IndicatorExpression {

        @Override
        public ExpressionType getType() {
            return ExpressionType.EMPTY;
        }

        @Override
        public BigDecimal evaluate() {
            return BigDecimal.ZERO;
        }

        @Override
        public String toExpressionString() {
            return "";
        }
    }

    /**
     * 变量表达式，表示具体的变量
     */
    public static class Variable extends IndicatorExpression {
        /**
         * 变量id
         */
        private final String id;
        /**
         * 变量名称
         */
        private final String name;

        /**
         * 变量表达式数据
         */
        private IndicatorExpression children;

        /**
         * 变量值
         */
        private final BigDecimal value;

        /**
         * value may be null, and every Variable created by tokenize or parseFormula has a null
         * value, so evaluate on such a variable throws.
         */
        public Variable(String id, String name, BigDecimal variableValue) {
            this.id = id;
            this.name = name;
            this.value = variableValue;
        }

        /**
         * Holds the parsed sub-formula of a composite indicator. evaluate, toExpressionString and
         * canSimplify never read it, so it is reached only through getChildren.
         */
        public void setChildren(IndicatorExpression children) {
            this.children = children;
        }

        public IndicatorExpression getChildren() {
            return children;
        }

        @Override
        public ExpressionType getType() {
            return ExpressionType.VARIABLE;
        }

        @Override
        public BigDecimal evaluate() {
            if (value == null) {
                throw new RuntimeException("Variable " + name + " has no value.");
            }
            // The stored value is never changed; the sign is applied when read, e.g. value 5 with
            // sign -1 evaluates to -5.
            return sign == 1 ? value : value.negate();
        }

        @Override
        public String toExpressionString() {
            // Prints the name, not the id, so two variables with different ids but equal names
            // render the same.
            return wrapWithSign(name);
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public BigDecimal getValue() {
            return value;
        }
    }

    /**
     * 加法表达式，绑定多个表达式分项到 terms。
     *
     * <p>
     * 例：a+b+c+(x+y)+(z-w)+(k*t)
     * <p>
     * 则，terms 为{a, b, c, (x+y), (z-w), (k*t)}
     */
    public static class AddExpression extends IndicatorExpression {
        /**
         * Subtraction is stored as a term with sign -1 rather than as a separate operator.
         */
        private final List<IndicatorExpression> terms = new ArrayList<>();

        public void addTerm(IndicatorExpression expr) {
            terms.add(expr);
        }

        @Override
        public ExpressionType getType() {
            return ExpressionType.ADD;
        }

        @Override
        public BigDecimal evaluate() {
            // An empty term list sums to zero. For example, terms a=3 and b=2 with sign -1 give 3
            // + (-2) = 1, and then this node's own sign is applied.
            BigDecimal result = BigDecimal.ZERO;
            for (IndicatorExpression t : terms) {
                result = result.add(t.evaluate());
            }
            return sign == 1 ? result : result.negate();
        }

        @Override
        public String toExpressionString() {
            StringBuilder sb = new StringBuilder();
            // Always wrapped in parentheses; negative terms print through their own prefix, so a -
            // b renders as "(a + -b)".
            sb.append(sign == -1 ? "-(" : "(");
            boolean first = true;
            for (IndicatorExpression t : terms) {
                if (!first) {
                    sb.append(" + ");
                }
                sb.append(t.toExpressionString());

                first = false;
            }
            sb.append(")");
            return sb.toString();
        }

        /**
         * Returns the live list, which mergeAdd fills directly, so changes through it alter this
         * expression.
         */
        public List<IndicatorExpression> getTerms() {
            return terms;
        }
    }

    /**
     * 乘法表达式
     */
    public static class MulExpression extends IndicatorExpression {
        private final IndicatorExpression left;
        private final IndicatorExpression right;

        /**
         * Both operands are required; a null left or right fails here with NullPointerException.
         */
        public MulExpression(IndicatorExpression left, IndicatorExpression right) {
            this.left = Objects.requireNonNull(left);
            this.right = Objects.requireNonNull(right);
        }

        @Override
        public ExpressionType getType() {
            return ExpressionType.MUL;
        }

        @Override
        public BigDecimal evaluate() {
            // The left side is evaluated before the right, and either side throws if it reaches a
            // variable with no value.
            BigDecimal val = left.evaluate().multiply(right.evaluate());
            return sign == 1 ? val : val.negate();
        }

        @Override
        public String toExpressionString() {
            String leftStr = left.toExpressionString();
            String rightStr = right.toExpressionString();

            return wrapWithSign("(" + leftStr + " * " + rightStr + ")");
        }

        public IndicatorExpression getLeft() {
            return left;
        }

        public IndicatorExpression getRight() {
            return right;
        }
    }

    /**
     * 除法表达式
     */
    public static class DivExpression extends IndicatorExpression {
        private final IndicatorExpression left;
        private final IndicatorExpression right;

        public DivExpression(IndicatorExpression left, IndicatorExpression right) {
            this.left = Objects.requireNonNull(left);
            this.right = Objects.requireNonNull(right);
        }

        @Override
        public ExpressionType getType() {
            return ExpressionType.DIV;
        }

        public IndicatorExpression getLeft() {
            return left;
        }

        public IndicatorExpression getRight() {
            return right;
        }

        @Override
        public BigDecimal evaluate() {
            // The quotient is computed to DECIMAL128 precision rather than the dividend's scale,
            // so 10/4 gives 2.5 and 1/3 keeps its fraction. A zero divisor throws
            // ArithmeticException.
            BigDecimal val = left.evaluate().divide(right.evaluate(), MathContext.DECIMAL128);
            return sign == 1 ? val : val.negate();
        }

        @Override
        public String toExpressionString() {
            String leftStr = left.toExpressionString();
            String rightStr = right.toExpressionString();

            // Printed without any simplification, e.g. a over b with sign -1 gives "-(a / b)".
            return wrapWithSign("(" + leftStr + " / " + rightStr + ")");
        }
    }

    // region 解析器 parseFormula / tokenize / buildExpression / ...
    // --------------------------------------------------------------

    /**
     * 解析公式并将其转换为表达式树。
     *
     * @param nodes 公式的表达式树节点列表。
     * @return 返回解析后的表达式对象。
     */
    public static IndicatorExpression parseFormula(List<ExpressionTreeNode> nodes) {
        if (nodes == null || nodes.isEmpty()) {
            return ofEmpty();
        }
        // Tokens keep input order. Parentheses must balance, because an unmatched ')' makes
        // buildExpression pop an empty operator stack and throw EmptyStackException.
        List<Token> tokens = tokenize(nodes);

        return buildExpression(tokens);
    }

    /**
     * 解析公式并将其转换为表达式树，根节点为 Variable
     *
     * @param node 公式的表达式树根节点。
     * @return 返回解析后的表达式对象。
     */
    public static IndicatorExpression parseFormula(ExpressionTreeNode node) {
        // node.getChildren() may be null or empty, which gives an EmptyExpression as the formula.
        IndicatorExpression formula = parseFormula(node.getChildren());

        // The root keeps only id and title, with no value. canSimplify on the root answers false,
        // so the formula must be reached through getChildren() to be checked.
        Variable root = new Variable(node.getId(), node.getTitle(), null);
        root.setChildren(formula);
        return root;
    }

    /**
     * 表达式树对应的token
     */
    private static class Token {
        /**
         * VAR carries an operand expression, OP an operator string, and LPAREN and RPAREN carry
         * nothing.
         */
        enum Type {VAR, OP, LPAREN, RPAREN}

        Type type;
        String op; // 仅对 OP 有效

        IndicatorExpression expr; // 仅对 VAR 有效

        Token(Type type, IndicatorExpression expr, String op) {
            this.type = type;
            this.expr = expr;
            this.op = op;
        }

        static Token var(IndicatorExpression e) {
            return new Token(Type.VAR, e, null);
        }

        static Token op(String op) {
            return new Token(Type.OP, null, op);
        }

        static Token lp() {
            return new Token(Type.LPAREN, null, null);
        }

        static Token rp() {
            return new Token(Type.RPAREN, null, null);
        }
    }

    /**
     * Each node yields, in this order, opening parentheses from its prefix, at most one operand or
     * operator token, and closing parentheses from its suffix. This lets a prefix "((" on one node
     * and a suffix "))" on a later node nest as written.
     */
    private static List<Token> tokenize(List<ExpressionTreeNode> nodes) {
        List<Token> result = new ArrayList<>(nodes.size());
        for (ExpressionTreeNode n : nodes) {
            // prefix 括号
            if (n.getPrefix() != null) {
                // Only '(' characters count; any other prefix character is ignored.
                for (char c : n.getPrefix().toCharArray()) {
                    if (c == '(') {
                        result.add(Token.lp());
                    }

                }
            }

            // 主体
            if ("indicator".equals(n.getType())) {
                // Nested children are parsed recursively into a separate tree attached to the
                // variable, rather than spliced into this token stream.
                Variable v = new Variable(n.getId(), n.getTitle(), null);
                if (n.getChildren() != null && n.getChildren().size() > 0) {
                    v.setChildren(parseFormula(n.getChildren()));
                }

                result.add(Token.var(v));
            } else if ("operator".equals(n.getType())) {
                // Operator text is taken verbatim. Anything other than + - * / passes here but
                // makes reduceOnce throw IllegalStateException.
                result.add(Token.op(n.getValue()));
            }

            // suffix 括号
            if (n.getSuffix() != null) {
                // Nodes whose type is neither indicator nor operator still contribute their
                // parentheses.
                for (char c : n.getSuffix().toCharArray()) {
                    if (c == ')') {
                        result.add(Token.rp());
                    }
                }
            }
        }
        return result;
    }

    // endregion
    // region 递归解析表达式结构，按照四则运算优先级构建表达式树（+、-、*、/、括号）
    // ===================================================================

    private static IndicatorExpression buildExpression(List<Token> tokens) {
        // Operands go on vals, and operators plus "(" go on ops. Trace for a - b * c: "*" outranks
        // "-", so nothing reduces when it arrives. At the end, Mul(b, c) is built first, then
        // mergeAdd gives {a, -(b*c)}.
        Stack<String> ops = new Stack<>();
        Stack<IndicatorExpression> vals = new Stack<>();

        for (Token t : tokens) {
            switch (t.type) {
                case VAR:
                    vals.push(t.expr);
                    break;
                case OP:
                    // Using >= makes equal-precedence operators reduce first, so a - b + c groups
                    // as (a - b) + c. An open "(" has precedence 0, so reduction always stops at
                    // it.
                    while (!ops.isEmpty() && precedence(ops.peek()) >= precedence(t.op)) {
                        reduceOnce(ops, vals);
                    }
                    ops.push(t.op);
                    break;
                case LPAREN:
                    ops.push("(");
                    break;
                case RPAREN:
                    while (!ops.isEmpty() && !"(".equals(ops.peek())) {
                        reduceOnce(ops, vals);
                    }
                    // Discards the matching "(". If there is none, the stack is empty by now and
                    // pop throws EmptyStackException.
                    ops.pop(); // 去掉左括号
                    break;
            }
        }
        // 处理剩余的运算符
        while (!ops.isEmpty()) {
            // Remaining operators reduce from the stack top. An unclosed "(" reaching reduceOnce
            // fails there, because "(" is not a known operator.
            reduceOnce(ops, vals);
        }
        // 栈底即结果
        return vals.pop();
    }

    /**
     * Returns 0 for "(" and for any unknown text, so neither triggers a reduction of lower
     * operators.
     */
    private static int precedence(String op) {
        if ("+".equals(op) || "-".equals(op)) {
            return 1;
        }
        if ("*".equals(op) || "/".equals(op)) {
            return 2;
        }
        return 0; // 括号或未知
    }

    private static void reduceOnce(Stack<String> ops, Stack<IndicatorExpression> vals) {
        String op = ops.pop();
        // The right operand is popped first because it was pushed last; fewer than two operands
        // throws EmptyStackException.
        IndicatorExpression right = vals.pop();
        IndicatorExpression left = vals.pop();

        IndicatorExpression result;
        switch (op) {
            case "+":
                // Both + and - go through mergeAdd, passing the right side's sign, so sums stay as
                // flat AddExpression nodes.
                result = mergeAdd(left, right, 1);
                break;
            case "-":
                result = mergeAdd(left, right, -1);
                break;
            case "*":
                result = new MulExpression(left, right);
                break;
            case "/":
                result = new DivExpression(left, right);
                break;
            default:
                throw new IllegalStateException("Unknown op: " + op);
        }
        vals.push(result);
    }

    /**
     * 将左右操作数按照加减分组（terms），或将right的terms直接加入现有terms
     * <p>
     * 如 (a*b) + (c+d) ==> { (a*b) + c + d}
     */
    private static IndicatorExpression mergeAdd(IndicatorExpression left,
                                                IndicatorExpression right, int rightSign) {
        // A fresh AddExpression is made each time, but the term objects are reused and their signs
        // are changed in place.
        AddExpression add = new AddExpression();

        // 左侧：若已是 AddExpression，直接拷贝 terms；否则作为一个 term
        if (left instanceof AddExpression && left.getType() == ExpressionType.ADD) {
            // The left sum is copied term by term, so (a - b) + c gives {a, -b, c}; the left sum's
            // own sign is not applied.
            add.getTerms().addAll(((AddExpression) left).getTerms());
        } else {
            add.addTerm(left);
        }

        // 右侧：展开或作为新的 term
        if (right instanceof AddExpression) {
            // The right-side sum is flattened. For a - (b - c), the inner sum is {b, -c}, and with
            // rightSign -1 each term flips, giving {a, -b, c}.
            for (IndicatorExpression t : ((AddExpression) right).getTerms()) {
                if (rightSign == -1) {
                    // 将 term.sign 乘以 -1
                    t.setSign(t.sign * -1);
                }
                add.addTerm(t);
            }
        } else {
            // A non-sum operand has its sign overwritten by rightSign, not multiplied by it.
            right.setSign(rightSign);
            add.addTerm(right);
        }
        return add;
    }

    // endregion
    // region 按层级检查表达式是否可化简 canSimplify
    // ===================================================================

    /**
     * 检查表达式是否包含可以化简的内容。
     * <p>例如：2 - (2-x) + (1-x) </p>
     * <p>可以化简为：1</p>
     *
     * @param formula 要检查的表达式。
     * @return 如果表达式包含可化简的内容，则返回true；否则返回false。
     */
    public static boolean canSimplify(IndicatorExpression formula) {
        // Variables are leaves here, and their attached children are never inspected.
        ExpressionType type = formula.getType();
        switch (type) {
            case ADD:
                return checkAddSimplify((AddExpression) formula);
            case MUL:
                return canSimplify(((MulExpression) formula).getLeft())
                        || canSimplify(((MulExpression) formula).getRight());
            case DIV:
                return canSimplify(((DivExpression) formula).getLeft())
                        || canSimplify(((DivExpression) formula).getRight());
            case VARIABLE:
                return false;
            default:
                return false;
        }
    }

    /**
     * Looks only at the direct terms of this sum: variables are grouped by id first, and then the
     * remaining terms are checked recursively.
     */
    private static boolean checkAddSimplify(AddExpression formula) {
        // 将同一变量的变量合并：如 image - image = 0；image - image + image = image
        List<Variable> variables = formula.getTerms().stream()
                .filter(t -> t.getType() == ExpressionType.VARIABLE)
                .map(t -> (Variable) t).collect(Collectors.toList());
        if (!variables.isEmpty()) {
            // key - variable id, value{ key-出现的次数 count, value-出现的最终数值number }
            Map<String, Map<String, Integer>> variableMap = new HashMap<>(variables.size());
            // count is how often an id appears, and number is the sum of its signs; a mismatch in
            // absolute value means some appearances cancel. For example, image - image + image
            // gives count 3 and number 1, so true; x + x gives count 2 and number 2, so false.
            variables.forEach(v -> {
                Map<String, Integer> map = variableMap.get(v.getId());
                if (map == null) {
                    map = new HashMap<>(4);
                    map.put("count", 1);
                    map.put("number", v.getSign());
                    variableMap.put(v.getId(), map);
                } else {
                    map.put("count", map.get("count") + 1);
                    map.put("number", map.get("number") + v.getSign());
                }
            });
            // 次数和表征数不相同，则说明可以消去
            Optional<Map<String, Integer>> any = variableMap.values().stream()
                    .filter(m -> m.get("count") != Math.abs(m.get("number")))
                    .findAny();
            if (any.isPresent()) {
                return true;
            }
        }

        // 检查非变量的子表达式是否可化简
        List<IndicatorExpression> expressions = formula.getTerms().stream()
                .filter(t -> t.getType() != ExpressionType.VARIABLE)
                .collect(Collectors.toList());
        // Stops at the first term that can be simplified; sums nested inside products or quotients
        // are reached through canSimplify.
        Optional<Boolean> first = expressions.stream()
                .map(IndicatorExpression::canSimplify)
                .filter(b -> b)
                .findFirst();

        return first.isPresent();
    }

    // endregion
}
