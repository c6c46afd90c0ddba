/*
 * Records whether the SELECT list begins with DISTINCT. Once set, the flag stays true over further
 * visits, and an empty select list or any other clause leaves it unchanged.
 */
package kd.ai.chatbi.utils.sql.parse.visitor;

import java.util.List;

import kd.ai.chatbi.utils.sql.parse.SqlParse;
import kd.ai.chatbi.utils.sql.parse.Token;

/**
 * Reads whether the select list starts with DISTINCT.
 */
public class SelectVisitor implements TokenVisitor {

    private boolean distinct;

    @Override
    public void visit(String clause, List<Token> tokens, SqlParse sql) {
        if ("SELECT".equals(clause) && !tokens.isEmpty() && tokens.get(0).is("DISTINCT")) {
            distinct = true;
        }
    }

    public boolean isDistinct() {
        return distinct;
    }
}
