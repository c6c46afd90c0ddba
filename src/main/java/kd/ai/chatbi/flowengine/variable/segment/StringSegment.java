/*
 * Wraps a string, which the base getText returns unchanged.
 */
package kd.ai.chatbi.flowengine.variable.segment;

public class StringSegment extends Segment {
    public StringSegment(String value) {
        super(value);
    }
}
