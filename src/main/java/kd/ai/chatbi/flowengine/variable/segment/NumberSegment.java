/*
 * Wraps a number and renders it with String.valueOf instead of JSON, so 2.5 shows as 2.5.
 */
package kd.ai.chatbi.flowengine.variable.segment;

public class NumberSegment extends Segment {
    public NumberSegment(Number value) {
        super(value);
    }

    @Override
    public String getText() {
        return String.valueOf(value);
    }
}
