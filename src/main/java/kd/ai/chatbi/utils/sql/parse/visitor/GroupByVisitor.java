/*
 * Collects the GROUP BY items from the clauses that SqlParse hands it and ignores every other
 * clause. It splits the clause tokens on commas and keeps one insertion-ordered map per item.
 */
package kd.ai.chatbi.utils.sql.parse.visitor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.utils.sql.parse.SqlParse;
import kd.ai.chatbi.utils.sql.parse.Token;

/**
 * Reads the GROUP BY items, each as a map with {@code field_name} (the item as written).
 */
public class GroupByVisitor implements TokenVisitor {

    /**
     * Items from repeated visits pile up in this list. The getter returns this same list, so a
     * caller also sees items added later.
     */
    private final List<Map<String, Object>> groupBys = new ArrayList<>();

    @Override
    public void visit(String clause, List<Token> tokens, SqlParse sql) {
        if (!"GROUP BY".equals(clause)) {
            return;
        }
        for (List<Token> item : SqlParse.split(tokens, ",")) {
            Map<String, Object> groupBy = new LinkedHashMap<>();
            groupBy.put("field_name", sql.text(item));
            groupBys.add(groupBy);
        }
    }

    public List<Map<String, Object>> getGroupBys() {
        return groupBys;
    }
}
