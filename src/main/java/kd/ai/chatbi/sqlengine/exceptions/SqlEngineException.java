/*
 * Unchecked, so parse and model errors propagate without throws clauses and carry only a message.
 */
package kd.ai.chatbi.sqlengine.exceptions;

/**
 * Raised by the SQL engine for SQL it cannot parse and for queries the data model cannot answer.
 */
public class SqlEngineException extends RuntimeException {

    public SqlEngineException(String message) {
        super(message);
    }
}
