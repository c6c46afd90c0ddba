/*
 * Builds a dimension-clarification chart from a query's clarify data. Each ambiguous term in the
 * clarify JSON becomes one question, with its candidate values as the options. The result is then
 * handed to the dimension-clarify chart handler.
 */
package kd.ai.chatbi.handler.clarify.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.enums.ChartDataTypeEnum;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.vo.AiChatQueryClarifyDataVo;
import kd.ai.chatbi.sdk.cui.clarify.dto.ClarifyItemDTO;
import kd.ai.chatbi.sdk.cui.clarify.dto.DimensionClarifyDTO;
import kd.ai.chatbi.sdk.cui.clarify.dto.OptionItemDTO;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class IDClarifyDataToChartHandler extends AbstractCDataToChartHandler{
    private static final Log log = LogFactory.getLog(IDClarifyDataToChartHandler.class);
    @Override
    public String buildChart(AiChatQueryClarifyDataVo aiChatQueryDataVo) {
        DimensionClarifyDTO dim = new DimensionClarifyDTO();
        dim.setReturnCosmic(false);
        dim.setFieldName(aiChatQueryDataVo.getClarifyInputField());
        // The clarify info must be a JSON object whose values are arrays, since a non-array value
        // fails the List cast. For {"north":["North A","North B"]} this yields one item keyed
        // "north" with two options.
        List<ClarifyItemDTO>  data = (List) JSONObject.parseObject(aiChatQueryDataVo.getClarifyInfo(), Map.class).entrySet().stream()
                .map(item -> {
                    Map.Entry<String, Object> entry = (Map.Entry) item;
                    List<OptionItemDTO> optionItemDTOs = (List) ((List) entry.getValue()).stream().map(value -> {
                        // Each option gets a newly generated id and the element's toString as its
                        // name, so ids differ on every build.
                        OptionItemDTO optionItem = OptionItemDTO.builder().name(value.toString()).id(ID.genStringId()).build();
                        return optionItem;
                    }).collect(Collectors.toList());
                    // The label appends a prompt asking the user to pick one of the similar values
                    // or describe it in more detail.
                    return ClarifyItemDTO.builder().label(entry.getKey() + "有多个相似值，请选择或重新详细描述").key(entry.getKey()).id(ID.genStringId()).optionItemDTOs(optionItemDTOs).build();
                }).collect(Collectors.toList());
        dim.setData(data);
        dim.setExtra(MapUtils.of("chat_type", aiChatQueryDataVo.getChatType()));
        return handlerChartData(dim, ChartDataTypeEnum.DIMENSION_CLARIFY);
    }
}
