/*
 * Pulls names out of expression trees. extractIdentifiers walks an expression with
 * ExpressionTreeRewriter and a rewriter whose only hook records each Identifier it meets, and the
 * other two helpers map that list to a table's columns or to plain names of sort fields.
 */
package kd.ai.chatbi.sqlengine.sql.planning;

import java.util.ArrayList;
import java.util.List;

import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.LogicalTable;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionTreeRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.ai.chatbi.sqlengine.sql.tree.SortItem;

public final class ExpressionUtils {

    private ExpressionUtils() {
    }

    /**
     * The identifiers under the expression, in the order they appear.
     */
    public static List<Identifier> extractIdentifiers(Expression expression) {
        List<Identifier> identifiers = new ArrayList<>();
        // The rewritten tree is discarded; the call serves only as a traversal.
        ExpressionTreeRewriter.rewriteWith(new ExpressionRewriter<Void>() {
            @Override
            public Expression rewriteIdentifier(Identifier node, Void context, ExpressionTreeRewriter<Void> treeRewriter) {
                identifiers.add(node);
                // Returning null leaves the node to the tree rewriter's usual handling, so the
                // walk records the identifier without changing the expression.
                return null;
            }
        }, expression, null);
        return identifiers;
    }

    /**
     * The columns of the table that the expression names; names the table does not know are
     * skipped.
     */
    public static List<LogicalColumn> extractLogicalColumns(LogicalTable logicalTable, Expression expression) {
        List<LogicalColumn> columns = new ArrayList<>();
        for (Identifier identifier : extractIdentifiers(expression)) {
            // Looked up by the identifier's value; a name that appears twice, as in "a + a", adds
            // its column twice.
            LogicalColumn column = logicalTable.getColumn(identifier.getValue());
            if (column != null) {
                columns.add(column);
            }
        }
        return columns;
    }

    /**
     * The names of the identifiers in the sort keys.
     */
    public static List<String> extractSortFieldNames(List<SortItem> sortItems) {
        List<String> names = new ArrayList<>();
        for (SortItem sortItem : sortItems) {
            // "ORDER BY a + b DESC" yields [a, b]; a key without identifiers, such as a number,
            // adds nothing.
            for (Identifier identifier : extractIdentifiers(sortItem.getSortKey())) {
                names.add(identifier.getValue());
            }
        }
        return names;
    }
}
