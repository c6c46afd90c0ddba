/*
 * Segment.of returns this one shared instance for every null value, so an identity check against
 * INSTANCE detects it.
 */
package kd.ai.chatbi.flowengine.variable.segment;

/**
 * A variable that exists without a value; it renders as "".
 */
public class NoneSegment extends Segment {
    public static final NoneSegment INSTANCE = new NoneSegment();

    private NoneSegment() {
        super(null);
    }

    @Override
    public String getText() {
        return "";
    }
}
