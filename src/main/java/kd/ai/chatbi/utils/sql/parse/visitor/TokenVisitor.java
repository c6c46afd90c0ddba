package kd.ai.chatbi.utils.sql.parse.visitor;

import java.util.List;

import kd.ai.chatbi.utils.sql.parse.SqlParse;
import kd.ai.chatbi.utils.sql.parse.Token;

/**
 * Collects one clause of a SELECT. SqlParse tokenises the text once and hands every clause to
 * every visitor; a visitor keeps the clauses it reads and ignores the others.
 */
public interface TokenVisitor {

    /**
     * @param clause the clause keyword in upper case: SELECT, FROM, WHERE, GROUP BY, HAVING,
     *               ORDER BY or LIMIT
     * @param tokens the tokens of the clause, without its keyword
     * @param sql    the parser, to read the text of a token range as written
     */
    void visit(String clause, List<Token> tokens, SqlParse sql);
}
