/*
 * An unchecked exception for failures inside a workflow run, so callers need not declare it. The
 * two-argument constructor keeps the underlying cause.
 */
package kd.ai.chatbi.flowengine.exception;

/**
 * Failure inside a workflow run.
 */
public class FlowEngineException extends RuntimeException {
    public FlowEngineException(String message) {
        super(message);
    }

    public FlowEngineException(String message, Throwable cause) {
        super(message, cause);
    }
}
