/*
 * Records, for one formula node of an indicator tree, its id and name, the operation type of its
 * formula, and the terms it directly combines. The parent fields are fixed when the object is
 * built, while terms grow through addTerm in the order of the calls.
 */
package kd.ai.chatbi.common.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 指标树中一个有公式的节点与其直接项的关系
 */
public class NodeRelationship {

    private final String parentId;
    private final String parentName;
    // 子节点公式的运算类型
    private final IndicatorExpression.ExpressionType operation;
    private final List<TermInfo> terms = new ArrayList<>(4);

    public NodeRelationship(String parentId, String parentName, IndicatorExpression.ExpressionType operation) {
        this.parentId = parentId;
        this.parentName = parentName;
        this.operation = operation;
    }

    public void addTerm(TermInfo term) {
        // Appends without checking for null or duplicates, so a term added twice appears twice.
        terms.add(term);
    }

    /**
     * 公式中的一项：变量或临时指标
     */
    public static class TermInfo {

        private final String id;
        private final String name;
        // 加减项的符号
        private final int sign;
        // 临时指标的表达式类型，变量为 null
        private final IndicatorExpression.ExpressionType type;

        public TermInfo(String id, String name, int sign, IndicatorExpression.ExpressionType type) {
            this.id = id;
            this.name = name;
            // Stored as given; nothing here checks its range.
            this.sign = sign;
            this.type = type;
        }
    }
}
