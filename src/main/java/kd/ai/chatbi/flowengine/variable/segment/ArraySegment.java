/*
 * Wraps a collection or array value, which keeps the base JSON text rendering.
 */
package kd.ai.chatbi.flowengine.variable.segment;

public class ArraySegment extends Segment {
    public ArraySegment(Object value) {
        super(value);
    }
}
