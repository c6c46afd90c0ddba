/*
 * A single piece of a parsed answer template: either literal text or a variable selector, marked
 * by ChunkType.
 */
package kd.ai.chatbi.flowengine.nodes.answer;

import java.util.List;

/**
 * A piece of an answer template: literal text, or a variable selector.
 */
public class GenerateRouteChunk {
    public enum ChunkType {
        TEXT, VAR
    }

    private final ChunkType type;
    private final String text;
    private final List<String> valueSelector;

    /**
     * Private, so the two factories ensure that TEXT chunks have text and a null selector, and VAR
     * chunks have a selector and null text.
     */
    private GenerateRouteChunk(ChunkType type, String text, List<String> valueSelector) {
        this.type = type;
        this.text = text;
        this.valueSelector = valueSelector;
    }

    public static GenerateRouteChunk text(String text) {
        return new GenerateRouteChunk(ChunkType.TEXT, text, null);
    }

    public static GenerateRouteChunk var(List<String> valueSelector) {
        return new GenerateRouteChunk(ChunkType.VAR, null, valueSelector);
    }

    public ChunkType getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public List<String> getValueSelector() {
        return valueSelector;
    }
}
