/*
 * Maps each chart data type code to a handler class name once, when the class loads, from the enum
 * constants. getHandler then resolves a handler through TypesContainer using the stored class
 * name.
 */
package kd.ai.chatbi.handler.chart;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.chatbi.common.enums.ChartDataTypeEnum;
import kd.bos.dataentity.TypesContainer;

/**
 * @desc 数据转图表构建工厂方法.<br>
 */
public class DataToChartFactory {

    private DataToChartFactory() {}

    private static final Map<String, String> serviceMap = new ConcurrentHashMap<>();

    static {
        // 加载构造器
        Arrays.stream(ChartDataTypeEnum.values()).forEach(c -> {
            // If two constants share a code, the later one's class name replaces the earlier one,
            // because put overwrites.
            String s = serviceMap.put(c.getCode(), c.getClazz());
        });
    }

    public static DataToChartHandler getHandler(ChartDataTypeEnum type) {
        // A null type, or a code with no registered class, gives null.
        if (null != type && serviceMap.containsKey(type.getCode())) {
            return TypesContainer.getOrRegisterSingletonInstance(serviceMap.get(type.getCode()));
        }
        return null;
    }
}
