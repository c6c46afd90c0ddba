package kd.ai.chatbi.handler.clarify;

import kd.ai.chatbi.common.vo.AiChatQueryClarifyDataVo;

/**
 * Turns clarification data into a chart payload string; implementations are looked up by type
 * through ClarifyDataToChartFactory.
 */
public interface ClarifyDataToChartHandler {

	/**
	 * clarify  data to chart data interface
	 */
	String buildChart(AiChatQueryClarifyDataVo vo);

}
