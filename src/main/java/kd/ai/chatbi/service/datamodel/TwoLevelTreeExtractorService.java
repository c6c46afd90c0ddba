/*
 * Rebuilds each formula indicator of an expression tree so that its single child is a binary
 * operator tree. collectFormulaIndicators walks the tree in pre-order. It gathers field copies of
 * each indicator that has a non-blank formula and children, and these copies keep the original
 * child nodes. extractTwoLevelTrees then reads each copy's flat child list as a token sequence
 * such as A + B * C. It passes that list to buildTwoLevelAST, which splits it recursively at the
 * operator evaluated last.
 */
package kd.ai.chatbi.service.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.ai.chatbi.common.entity.ExpressionTreeNode;

public class TwoLevelTreeExtractorService {

    public static List<ExpressionTreeNode> extractTwoLevelTrees(ExpressionTreeNode root) {
        List<ExpressionTreeNode> result = new ArrayList<>();
        // Indicators are collected in pre-order, so a parent comes before any formula indicators
        // nested under it.
        collectFormulaIndicators(root, result);

        for (ExpressionTreeNode node : result) {
            if (node.getChildren() != null && !node.getChildren().isEmpty()) {
                // The leaves of the built tree are the original operand nodes. Operator nodes are
                // fresh copies, so no source node gets new children.
                List<ExpressionTreeNode> flatCopy = new ArrayList<>(node.getChildren());
                ExpressionTreeNode astRoot = buildTwoLevelAST(flatCopy);
                List<ExpressionTreeNode> children = new ArrayList<>(1);
                children.add(astRoot);
                node.setChildren(children);
            }
        }
        return result;
    }

    /**
     * 递归收集所有带 formula 的 indicator，不修改原树
     */
    private static void collectFormulaIndicators(ExpressionTreeNode node, List<ExpressionTreeNode> acc) {
        if (node == null) return;

        if ("indicator".equals(node.getType()) &&
                node.getFormula() != null &&
                !node.getFormula().trim().isEmpty() &&
                node.getChildren() != null &&
                !node.getChildren().isEmpty()) {

            ExpressionTreeNode copy = deepCopyIndicator(node);
            // The children list is copied so that the later setChildren on the copy never touches
            // the source node's list.
            copy.setChildren(new ArrayList<>(node.getChildren()));
            acc.add(copy);
        }

        if (node.getChildren() != null) {
            for (ExpressionTreeNode child : node.getChildren()) {
                collectFormulaIndicators(child, acc);
            }
        }
    }

    /**
     * 构建两层树：根节点 = 最后参与计算的运算符，左子树 = 前半表达式，右子树 = 后半表达式
     */
    private static ExpressionTreeNode buildTwoLevelAST(List<ExpressionTreeNode> flatTokens) {
        if (flatTokens.size() == 1) {
            return flatTokens.get(0); // 单一 indicator 或数字
        }

        // 找到最后参与计算的运算符（按优先级）
        int splitIndex = -1;
        int minPrecedence = Integer.MAX_VALUE;

        // Scanning right to left with a strict < keeps the rightmost operator of the lowest
        // precedence, which gives left associativity. For A - B + C the split is at + (index 3),
        // giving (A - B) + C. For A + B * C, the + at index 1 (precedence 1) wins over *
        // (precedence 2).
        for (int i = flatTokens.size() - 1; i >= 0; i--) {
            ExpressionTreeNode token = flatTokens.get(i);
            if ("operator".equals(token.getType())) {
                String op = token.getTitle();
                Integer prec = getPrecedence(op);
                // Operators other than + - * / get null precedence and are skipped, so parentheses
                // or other symbols never become split points.
                if (prec != null && prec < minPrecedence) {
                    minPrecedence = prec;
                    splitIndex = i;
                }
            }
        }

        // Reached when several tokens remain but none is a known operator. It is also reached when
        // one side is empty, as with a leading operator in "- A", whose left part has size 0.
        if (splitIndex == -1) {
            throw new IllegalArgumentException("Invalid expression: " + flatTokens);
        }

        // 创建运算符节点
        ExpressionTreeNode opNode = deepCopyOperator(flatTokens.get(splitIndex));
        List<ExpressionTreeNode> left = flatTokens.subList(0, splitIndex);
        List<ExpressionTreeNode> right = flatTokens.subList(splitIndex + 1, flatTokens.size());

        // 递归构建子树（这里很关键：因为子树可能还是 "A-B" 这样的表达式，需要再次递归）
        opNode.setChildren(Arrays.asList(
                buildTwoLevelAST(left),   // 递归
                buildTwoLevelAST(right)   // 递归
        ));

        return opNode;
    }

    private static Integer getPrecedence(String op) {
        switch (op) {
            case "+": case "-": return 1;
            case "*": case "/": return 2;
            default: return null;
        }
    }

    // ---------- 深拷贝工具（按需补充字段） ----------
    private static ExpressionTreeNode deepCopyIndicator(ExpressionTreeNode src) {
        // Copies only the listed scalar fields. Children stay unset so the caller decides which
        // list the copy holds.
        ExpressionTreeNode copy = new ExpressionTreeNode();
        copy.setId(src.getId());
        copy.setTitle(src.getTitle());
        copy.setType(src.getType());
        copy.setValue(src.getValue());
        copy.setFormula(src.getFormula());
        copy.setFormulaText(src.getFormulaText());
        copy.setPrefix(src.getPrefix());
        copy.setSuffix(src.getSuffix());
        copy.setKey(src.getKey());
        return copy;
    }

    /**
     * Keeps only id, title, type, value and key; formula, prefix and suffix are not carried onto
     * operator nodes.
     */
    private static ExpressionTreeNode deepCopyOperator(ExpressionTreeNode src) {
        ExpressionTreeNode copy = new ExpressionTreeNode();
        copy.setId(src.getId());
        copy.setTitle(src.getTitle());
        copy.setType(src.getType());
        copy.setValue(src.getValue());
        copy.setKey(src.getKey());
        return copy;
    }
}
