/*
 * Holds one token of the SQL text with its kind and its start/end offsets in the parsed string,
 * which SqlParse.text uses to cut out the source text of a token range.
 */
package kd.ai.chatbi.utils.sql.parse;

/**
 * One token of a SQL text: a word (name, number, keyword or {@code ?}), a quoted string or a
 * symbol. start/end are the offsets in the parsed text, so visitors can take the text of a token
 * range as written.
 */
public class Token {

    public enum Type {WORD, STRING, SYMBOL}

    private final Type type;
    private final String text;
    private final int start;
    private final int end;

    public Token(Type type, String text, int start, int end) {
        this.type = type;
        this.text = text;
        this.start = start;
        this.end = end;
    }

    public Type getType() {
        return type;
    }

    /**
     * The token as written; for a string, the content without the quotes.
     */
    public String getText() {
        return text;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public boolean isWord() {
        return type == Type.WORD;
    }

    public boolean isString() {
        return type == Type.STRING;
    }

    /**
     * Case-insensitive and never true for a STRING, so a literal such as 'AND' or '(' never acts
     * as a keyword or bracket.
     */
    public boolean is(String symbolOrKeyword) {
        return type != Type.STRING && text.equalsIgnoreCase(symbolOrKeyword);
    }
}
