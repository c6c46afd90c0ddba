/*
 * Collects the words of a LIMIT clause as strings, noting where an OFFSET keyword falls among
 * them. For the count OFFSET offset form it swaps the pair, so that two values always come out in
 * [offset, count] order.
 */
package kd.ai.chatbi.utils.sql.parse.visitor;

import java.util.ArrayList;
import java.util.List;

import kd.ai.chatbi.utils.sql.parse.SqlParse;
import kd.ai.chatbi.utils.sql.parse.Token;

/**
 * Reads LIMIT: {@code LIMIT n} gives [n]; {@code LIMIT offset,count} and
 * {@code LIMIT count OFFSET offset} give [offset, count]; no LIMIT gives an empty list.
 */
public class LimitVisitor implements TokenVisitor {

    private final List<String> limit = new ArrayList<>();

    @Override
    public void visit(String clause, List<Token> tokens, SqlParse sql) {
        if (!"LIMIT".equals(clause)) {
            return;
        }
        List<String> words = new ArrayList<>();
        // offsetAt holds how many words came before OFFSET; -1 means OFFSET never appeared.
        int offsetAt = -1;
        for (Token token : tokens) {
            if (token.is("OFFSET")) {
                offsetAt = words.size();
            } else if (token.isWord()) {
                words.add(token.getText());
            }
        }
        // Only the exact form count OFFSET offset is reordered. LIMIT 10 OFFSET 30 gives words
        // [10, 30] with offsetAt 1, so the result is [30, 10]. LIMIT 5, 20 keeps [5, 20] as is,
        // because the comma is not kept as a word.
        if (offsetAt == 1 && words.size() == 2) {
            limit.add(words.get(1));
            limit.add(words.get(0));
        } else {
            limit.addAll(words);
        }
    }

    public List<String> getLimit() {
        return limit;
    }
}
