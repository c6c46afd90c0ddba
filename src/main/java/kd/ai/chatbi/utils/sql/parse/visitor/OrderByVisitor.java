/*
 * Builds one ordered map per comma-separated ORDER BY item. It first strips a trailing ASC or DESC
 * into op, then reads the rest either as a call through FieldVisitor.putCall or as a plain name
 * through FieldVisitor.name. Either way, every map ends with the same op key.
 */
package kd.ai.chatbi.utils.sql.parse.visitor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.utils.sql.parse.SqlParse;
import kd.ai.chatbi.utils.sql.parse.Token;

/**
 * Reads the ORDER BY items: {@code field_name}, {@code op} (asc/desc as written, or null),
 * {@code agg} and {@code distinct} for an item {@code agg([distinct] x)}.
 */
public class OrderByVisitor implements TokenVisitor {

    private final List<Map<String, String>> orderBys = new ArrayList<>();

    @Override
    public void visit(String clause, List<Token> tokens, SqlParse sql) {
        if (!"ORDER BY".equals(clause)) {
            return;
        }
        for (List<Token> item : SqlParse.split(tokens, ",")) {
            Map<String, String> orderBy = new LinkedHashMap<>();
            String op = null;
            Token last = item.get(item.size() - 1);
            // The size check keeps an item whose only token is ASC or DESC as a field name, rather
            // than stripping it to an empty item.
            if (item.size() > 1 && (last.is("ASC") || last.is("DESC"))) {
                op = last.getText();
                // The shortened sublist is what the call check and the name reading see, so the
                // direction word never reaches field_name.
                item = item.subList(0, item.size() - 1);
            }
            if (SqlParse.isCall(item)) {
                FieldVisitor.putCall(orderBy, item, sql);
            } else {
                orderBy.put("field_name", FieldVisitor.name(item, sql));
                orderBy.put("agg", null);
                orderBy.put("distinct", "false");
            }
            // op is put last, after the field keys. For fid desc it is desc, as written; for fname
            // it stays null.
            orderBy.put("op", op);
            orderBys.add(orderBy);
        }
    }

    public List<Map<String, String>> getOrderBys() {
        return orderBys;
    }
}
