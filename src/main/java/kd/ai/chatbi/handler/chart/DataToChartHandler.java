package kd.ai.chatbi.handler.chart;

import kd.ai.chatbi.common.vo.GenerateParamVO;

/**
 * @desc 数据转图表构建实现接口.<br>
 */
public interface DataToChartHandler {

    /**
     * 构建图表对象
     */
    String buildChart(GenerateParamVO param);

    /**
     * 获取具体类型
     */
    String getType();
}
