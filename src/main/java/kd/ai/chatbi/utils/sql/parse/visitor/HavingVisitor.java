/*
 * Turns a HAVING clause into condition maps by calling ConditionVisitor.conditions with true as
 * its last argument, and appends the result to one list. Clauses other than HAVING are ignored.
 */
package kd.ai.chatbi.utils.sql.parse.visitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.utils.sql.parse.SqlParse;
import kd.ai.chatbi.utils.sql.parse.Token;

/**
 * Reads the HAVING conditions as one flat list with the keys of ConditionVisitor; a left side
 * {@code agg([distinct] x)} gives {@code agg} and {@code field_name} x, and every map has
 * {@code distinct} ("true"/"false").
 */
public class HavingVisitor implements TokenVisitor {

    /**
     * Conditions from every HAVING visit land in this one flat list. The getter hands out the list
     * itself, not a copy.
     */
    private final List<Map<String, String>> havings = new ArrayList<>();

    @Override
    public void visit(String clause, List<Token> tokens, SqlParse sql) {
        if (!"HAVING".equals(clause)) {
            return;
        }
        havings.addAll(ConditionVisitor.conditions(tokens, sql, true));
    }

    public List<Map<String, String>> getHavings() {
        return havings;
    }
}
