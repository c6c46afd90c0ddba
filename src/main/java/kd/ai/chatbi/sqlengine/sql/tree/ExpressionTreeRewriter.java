/*
 * Rewrites an expression tree through the hooks of an ExpressionRewriter. For each node, rewrite
 * first offers it to the hook for its kind, and only identifiers, comparisons and IN predicates
 * have hooks. A non-null hook result replaces the whole subtree and its children are never
 * visited; a null result means recurse. Logical, NOT, in-list, function-call and arithmetic nodes
 * always recurse without a hook. Change is detected by reference identity (==), so a hook that
 * returns a new but equal node still forces every ancestor to be rebuilt. This instance is passed
 * into each hook, which lets a hook call rewrite on children itself with the same context.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks an expression tree bottom-up with an ExpressionRewriter. A parent is rebuilt only when one
 * of its children changed, so an unchanged tree comes back as the same instance.
 */
public final class ExpressionTreeRewriter<C> {

    /**
     * Fixed for the life of this instance; every recursive call in this walk goes through the same
     * hooks.
     */
    private final ExpressionRewriter<C> rewriter;

    public ExpressionTreeRewriter(ExpressionRewriter<C> rewriter) {
        this.rewriter = rewriter;
    }

    /**
     * The cast is unchecked: the caller gets back whatever rewrite returns, so T must fit any
     * replacement a hook can produce, or the caller's use of the result fails with
     * ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public static <C, T extends Expression> T rewriteWith(ExpressionRewriter<C> rewriter, T node, C context) {
        return (T) new ExpressionTreeRewriter<>(rewriter).rewrite(node, context);
    }

    public Expression rewrite(Expression node, C context) {
        // Null in, null out, so an absent child passes through without a check at each call site.
        if (node == null) {
            return null;
        }
        // Identifiers are leaves: a null hook result keeps the node as is and there is nothing
        // below it to recurse into.
        if (node instanceof Identifier) {
            Expression result = rewriter.rewriteIdentifier((Identifier) node, context, this);
            return result != null ? result : node;
        }
        if (node instanceof ComparisonExpression) {
            ComparisonExpression comparison = (ComparisonExpression) node;
            // A non-null result is taken as final: neither side of the comparison is rewritten
            // afterwards.
            Expression result = rewriter.rewriteComparisonExpression(comparison, context, this);
            if (result != null) {
                return result;
            }
            Expression left = rewrite(comparison.getLeft(), context);
            Expression right = rewrite(comparison.getRight(), context);
            // For example, in `a = 1`, if the identifier hook returns null for `a`, both sides
            // come back as the same instances and the original node is returned.
            if (left == comparison.getLeft() && right == comparison.getRight()) {
                return node;
            }
            // The rebuilt node keeps the original location and operator; only the operands are
            // new.
            return new ComparisonExpression(comparison.getLocation(), comparison.getOperator(), left, right);
        }
        if (node instanceof InPredicate) {
            InPredicate in = (InPredicate) node;
            Expression result = rewriter.rewriteInPredicate(in, context, this);
            if (result != null) {
                return result;
            }
            Expression value = rewrite(in.getValue(), context);
            // The list side goes through rewrite as well, so an InListExpression here reaches the
            // in-list branch below.
            Expression valueList = rewrite(in.getValueList(), context);
            if (value == in.getValue() && valueList == in.getValueList()) {
                return node;
            }
            return new InPredicate(in.getLocation(), value, valueList);
        }
        if (node instanceof LogicalExpression) {
            LogicalExpression logical = (LogicalExpression) node;
            List<Expression> terms = rewriteList(logical.getTerms(), context);
            // orElse(null) is needed because the only LogicalExpression constructor that takes a
            // location accepts a nullable NodeLocation rather than an Optional.
            return terms == logical.getTerms() ? node
                    : new LogicalExpression(logical.getLocation().orElse(null), logical.getOperator(), terms);
        }
        if (node instanceof NotExpression) {
            NotExpression not = (NotExpression) node;
            Expression value = rewrite(not.getValue(), context);
            return value == not.getValue() ? node : new NotExpression(not.getLocation(), value);
        }
        if (node instanceof InListExpression) {
            InListExpression list = (InListExpression) node;
            List<Expression> values = rewriteList(list.getValues(), context);
            return values == list.getValues() ? node : new InListExpression(list.getLocation(), values);
        }
        if (node instanceof FunctionCall) {
            FunctionCall call = (FunctionCall) node;
            List<Expression> arguments = rewriteList(call.getArguments(), context);
            // The rebuilt call keeps the name and the DISTINCT flag.
            return arguments == call.getArguments() ? node
                    : new FunctionCall(call.getLocation(), call.getName(), call.isDistinct(), arguments);
        }
        if (node instanceof ArithmeticBinaryExpression) {
            ArithmeticBinaryExpression arithmetic = (ArithmeticBinaryExpression) node;
            Expression left = rewrite(arithmetic.getLeft(), context);
            Expression right = rewrite(arithmetic.getRight(), context);
            if (left == arithmetic.getLeft() && right == arithmetic.getRight()) {
                return node;
            }
            return new ArithmeticBinaryExpression(arithmetic.getLocation(), arithmetic.getOperator(), left, right);
        }
        if (node instanceof ArithmeticUnaryExpression) {
            ArithmeticUnaryExpression unary = (ArithmeticUnaryExpression) node;
            Expression value = rewrite(unary.getValue(), context);
            return value == unary.getValue() ? node : new ArithmeticUnaryExpression(unary.getLocation(), value);
        }
        // literals have no children
        return node;
    }

    /**
     * Returns the same list when no element changed.
     */
    private List<Expression> rewriteList(List<Expression> items, C context) {
        // The new list is always built, but it is returned only when some element changed. Handing
        // back the original list otherwise keeps the callers' identity checks true. For example,
        // with terms [a, b] where only b is rewritten to b', the result is a new list [a, b'].
        List<Expression> result = new ArrayList<>(items.size());
        boolean changed = false;
        for (Expression item : items) {
            Expression rewritten = rewrite(item, context);
            // An empty list leaves changed false, so the input list itself is returned.
            changed |= rewritten != item;
            result.add(rewritten);
        }
        return changed ? result : items;
    }
}
