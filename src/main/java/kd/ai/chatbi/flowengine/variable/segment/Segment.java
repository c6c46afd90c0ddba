/*
 * Base wrapper for pool values: it keeps the raw object, returns it through toObject and renders
 * it as text. of picks the subclass from the runtime type, and subclasses change only how the text
 * is rendered.
 */
package kd.ai.chatbi.flowengine.variable.segment;

import com.alibaba.fastjson.JSON;

import java.util.Collection;

/**
 * A value held in the variable pool.
 */
public abstract class Segment {
    protected final Object value;

    protected Segment(Object value) {
        this.value = value;
    }

    public Object toObject() {
        return value;
    }

    /**
     * The text a template shows for this value: strings as they are, objects and arrays as JSON.
     */
    public String getText() {
        return value instanceof String ? (String) value : JSON.toJSONString(value);
    }

    public static Segment of(Object value) {
        if (value == null) {
            return NoneSegment.INSTANCE;
        }
        // An existing Segment passes through as it is, so adding a segment to the pool never wraps
        // it twice.
        if (value instanceof Segment) {
            return (Segment) value;
        }
        if (value instanceof String) {
            return new StringSegment((String) value);
        }
        if (value instanceof Number) {
            return new NumberSegment((Number) value);
        }
        // Checked after String and Number; maps and every other type fall through to
        // ObjectSegment.
        if (value instanceof Collection || value.getClass().isArray()) {
            return new ArraySegment(value);
        }
        return new ObjectSegment(value);
    }
}
