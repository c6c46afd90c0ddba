/*
 * Collects table names from the FROM clause by scanning its depth-0 tokens: a flag set at the
 * start and after every comma or JOIN marks that the next word is a table name. Results accumulate
 * in tableNames across visits.
 */
package kd.ai.chatbi.utils.sql.parse.visitor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.utils.sql.parse.SqlParse;
import kd.ai.chatbi.utils.sql.parse.Token;

/**
 * Reads the tables of the FROM clause: the first name, and the name after each JOIN or depth-0
 * comma. Each gives a map with {@code table_name}.
 */
public class FormVisitor implements TokenVisitor {

    private final List<Map<String, String>> tableNames = new ArrayList<>();

    @Override
    public void visit(String clause, List<Token> tokens, SqlParse sql) {
        if (!"FROM".equals(clause)) {
            return;
        }
        // Starts true so the first word is taken; "a t1 LEFT JOIN b ON a.id = b.id" gives a and b,
        // since later words are skipped until a comma or JOIN.
        boolean next = true;
        int depth = 0;
        for (Token token : tokens) {
            // Bracket contents are skipped and leave the flag unchanged, so after a bracketed
            // subquery at the start the next word is taken as the name.
            if (token.is("(")) {
                depth++;
            } else if (token.is(")")) {
                depth--;
            } else if (depth == 0 && (token.is(",") || token.is("JOIN"))) {
                next = true;
            } else if (depth == 0 && next && token.isWord()) {
                Map<String, String> table = new LinkedHashMap<>();
                table.put("table_name", token.getText());
                tableNames.add(table);
                next = false;
            }
        }
    }

    public List<Map<String, String>> getTableNames() {
        return tableNames;
    }
}
