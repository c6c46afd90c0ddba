/*
 * The base class returns null from every hook, so a subclass overrides only the node kinds it
 * handles, and C is whatever context the caller passes through the walk.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

/**
 * Custom rewrites for ExpressionTreeRewriter. Each method returns the replacement for the node, or
 * null to let the tree rewriter descend into the node's children as usual.
 */
public class ExpressionRewriter<C> {

    public Expression rewriteIdentifier(Identifier node, C context, ExpressionTreeRewriter<C> treeRewriter) {
        return null;
    }

    public Expression rewriteComparisonExpression(ComparisonExpression node, C context, ExpressionTreeRewriter<C> treeRewriter) {
        return null;
    }

    public Expression rewriteInPredicate(InPredicate node, C context, ExpressionTreeRewriter<C> treeRewriter) {
        return null;
    }
}
