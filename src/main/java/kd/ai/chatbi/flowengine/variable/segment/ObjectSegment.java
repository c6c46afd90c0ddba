/*
 * Wraps any value that Segment.of does not place in a narrower subclass, such as a map, rendered
 * as JSON text.
 */
package kd.ai.chatbi.flowengine.variable.segment;

public class ObjectSegment extends Segment {
    public ObjectSegment(Object value) {
        super(value);
    }
}
