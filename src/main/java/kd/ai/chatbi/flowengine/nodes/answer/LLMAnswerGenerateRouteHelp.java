/*
 * Parses answer templates into chunks with VariableTemplateParser.REGEX and builds stream routes
 * for LLM nodes. For each chunk that shows [llmNodeId, "text"] of a known LLM node, it stores the
 * prefix of that answer's chunks ending at that chunk. AnswerNode uses the route map to skip the
 * text already streamed. Both maps are filled only in the constructor.
 */
package kd.ai.chatbi.flowengine.nodes.answer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import kd.ai.chatbi.flowengine.variable.VariableTemplateParser;

/**
 * Splits each answer template into chunks, and gives, per LLM node, the routes to stream: for
 * every chunk that shows [llmNodeId, "text"], the chunks of its answer up to and including it.
 */
public class LLMAnswerGenerateRouteHelp {
    private final Map<String, List<GenerateRouteChunk>> answerChunks = new HashMap<>();
    /**
     * One LLM node can have several routes, one for each place it appears across all answer
     * templates.
     */
    private final Map<String, List<List<GenerateRouteChunk>>> llmGenerateRouteMap = new HashMap<>();

    public LLMAnswerGenerateRouteHelp(Map<String, String> answerTemplates, List<String> llmNodeIds) {
        answerTemplates.forEach((answerNodeId, template) -> {
            List<GenerateRouteChunk> chunks = split(template);
            answerChunks.put(answerNodeId, chunks);
            for (int i = 0; i < chunks.size(); i++) {
                String llmNodeId = streamedLlmNodeId(chunks.get(i));
                // Selectors naming an id that is not in llmNodeIds produce no route.
                if (llmNodeId != null && llmNodeIds.contains(llmNodeId)) {
                    // Copies the prefix so the route does not stay a view backed by the chunk
                    // list. Example: a "text" chunk at index 2 gives a route of chunks 0 to 2.
                    llmGenerateRouteMap.computeIfAbsent(llmNodeId, k -> new ArrayList<>())
                            .add(new ArrayList<>(chunks.subList(0, i + 1)));
                }
            }
        });
    }

    /**
     * The LLM node whose text the chunk shows, or null.
     */
    public static String streamedLlmNodeId(GenerateRouteChunk chunk) {
        // Requires exactly two selector parts with "text" second; [llm1, text, x] or [llm1, other]
        // give null.
        if (chunk.getType() == GenerateRouteChunk.ChunkType.VAR && chunk.getValueSelector().size() == 2
                && "text".equals(chunk.getValueSelector().get(1))) {
            return chunk.getValueSelector().get(0);
        }
        return null;
    }

    public static List<GenerateRouteChunk> split(String template) {
        List<GenerateRouteChunk> chunks = new ArrayList<>();
        // A null template gives an empty list, so callers can loop over it without a check.
        if (template == null) {
            return chunks;
        }
        Matcher matcher = VariableTemplateParser.REGEX.matcher(template);
        int last = 0;
        while (matcher.find()) {
            // Text is added only when there is a gap, so two adjacent variables produce no empty
            // text chunk.
            if (matcher.start() > last) {
                chunks.add(GenerateRouteChunk.text(template.substring(last, matcher.start())));
            }
            String variable = matcher.group(1);
            List<String> selector = new ArrayList<>();
            // Drops the first and last characters of group 1 and splits the rest on dots. A
            // selector part can therefore never contain a dot.
            for (String part : variable.substring(1, variable.length() - 1).split("\\.")) {
                selector.add(part);
            }
            chunks.add(GenerateRouteChunk.var(selector));
            last = matcher.end();
        }
        // Text after the last variable becomes a final chunk; a template with no variables yields
        // one text chunk, and an empty template yields none.
        if (last < template.length()) {
            chunks.add(GenerateRouteChunk.text(template.substring(last)));
        }
        return chunks;
    }

    /**
     * Returns null for an answer node that was not passed to the constructor.
     */
    public List<GenerateRouteChunk> getAnswerChunks(String answerNodeId) {
        return answerChunks.get(answerNodeId);
    }

    public Map<String, List<List<GenerateRouteChunk>>> getLlmGenerateRouteMap() {
        return llmGenerateRouteMap;
    }
}
