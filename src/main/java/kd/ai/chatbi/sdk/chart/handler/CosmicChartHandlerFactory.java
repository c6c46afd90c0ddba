/*
 * Keeps one shared renderer per chart type, filled once when the class loads.
 */
package kd.ai.chatbi.sdk.chart.handler;

import java.util.EnumMap;
import java.util.Map;

import kd.ai.chatbi.sdk.dto.chart.in.BaseData;
import kd.ai.chatbi.sdk.enums.ChartType;

/**
 * Renderers by chart type.
 */
public class CosmicChartHandlerFactory {

    private static final Map<ChartType, CosmicChartHandler<?>> HANDLERS = new EnumMap<>(ChartType.class);

    static {
        // Every type first gets a generic JSON renderer, and then four types are replaced by their
        // typed subclasses, so those later puts must stay after the loop.
        for (ChartType type : ChartType.values()) {
            HANDLERS.put(type, new JsonChartHandler<>(type));
        }
        HANDLERS.put(ChartType.compareCard, new CompareCardHandler());
        HANDLERS.put(ChartType.volatilityvanalyze, new VolatilityAnalyzeHandler());
        HANDLERS.put(ChartType.analyzeTable, new AnalyzeTableHandler());
        HANDLERS.put(ChartType.DimClarify, new DimClarifyChartHandler());
    }

    private CosmicChartHandlerFactory() {
    }

    /**
     * The renderer of the type, or null when there is none.
     */
    @SuppressWarnings("unchecked")
    public static <T extends BaseData> CosmicChartHandler<T> getHandler(ChartType type) {
        // Since every constant is registered, only a null type returns null; the cast is
        // unchecked, so T must match the data class of the type.
        return type == null ? null : (CosmicChartHandler<T>) HANDLERS.get(type);
    }
}
