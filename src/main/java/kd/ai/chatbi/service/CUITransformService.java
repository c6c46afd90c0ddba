/*
 * Builds CUI card JSON strings from request VOs for three cards: a single-select clarification
 * card, a multi-intention card with skip and confirm buttons, and a thinking-process card. Each
 * public method fills a DTO, has a handler turn it into a VO, and passes that VO to CUIConvert to
 * get the JSON. The first two methods take their handler from CUIFactory by the card's enum code,
 * while the think card uses a directly created ThinkCUIHandler. Static helpers convert intention
 * fields by type and build the fixed buttons.
 */
package kd.ai.chatbi.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.vo.IntentionFieldVO;
import kd.ai.chatbi.common.vo.MultiIntentionParamVO;
import kd.ai.chatbi.common.vo.SelectCardParamVO;
import kd.ai.chatbi.common.vo.ThinkParamVO;
import kd.ai.chatbi.sdk.cui.CUIFactory;
import kd.ai.chatbi.sdk.cui.base.convert.CUIConvert;
import kd.ai.chatbi.sdk.cui.base.dto.BaseVO;
import kd.ai.chatbi.sdk.cui.base.enums.ButtonTypeEnum;
import kd.ai.chatbi.sdk.cui.base.enums.CUIEnum;
import kd.ai.chatbi.sdk.cui.clarify.dto.ButtonDTO;
import kd.ai.chatbi.sdk.cui.clarify.dto.SelectCardDTO;
import kd.ai.chatbi.sdk.cui.multiIntention.dto.FieldDTO;
import kd.ai.chatbi.sdk.cui.multiIntention.dto.MultiIntentionDTO;
import kd.ai.chatbi.sdk.cui.multiIntention.dto.TagDTO;
import kd.ai.chatbi.sdk.cui.think.dto.Step;
import kd.ai.chatbi.sdk.cui.think.dto.ThinkDTO;
import kd.ai.chatbi.sdk.cui.think.handler.ThinkCUIHandler;
import kd.ai.chatbi.sdk.cui.think.vo.ThinkVO;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.CollectionUtil;

/**
 * cui转换service
 **/
public class CUITransformService
{
    private static final Log log = LogFactory.getLog(CUITransformService.class);

    /**
     * The card's field, field name and row data come straight from the VO. Row type 1 sets the
     * horizontal layout.
     */
    public String singleSelectCUICard(SelectCardParamVO cardParamVO) {
        SelectCardDTO selectCard = SelectCardDTO.builder()
                .field(cardParamVO.getField())
                .fieldName(cardParamVO.getFieldName())
                .rowData(cardParamVO.getRowDataList()).build();
        selectCard.setTitle(cardParamVO.getTitle());
        selectCard.setRowType(1);               // 横向放置
        String type = CUIEnum.SingleSelectCard.getCode();
        // The same CUIEnum constant chooses both the handler here and the conversion below, so the
        // two must match.
        BaseVO baseVO = CUIFactory.getService(type).buildCard(selectCard);
        // 转成CUI完整json
        String cuiJson = CUIConvert.convertToCUIJson(CUIEnum.SingleSelectCard,baseVO);
        log.info("CUITransformService singleSelectCUICard cuiJson:{}",cuiJson);
        return cuiJson;
    }

    /**
     * The card has an empty alt text, is enabled, and carries the converted fields along with the
     * two fixed buttons.
     */
    public String multiIntentionCUICard(MultiIntentionParamVO paramVO) {
        List<FieldDTO> fieldDTOList = getFieldList(paramVO);
        List<ButtonDTO> buttonDTOList = getButtonList();
        MultiIntentionDTO dto = MultiIntentionDTO.builder()
                .title(paramVO.getTitle())
                .alt("")
                .operations(buttonDTOList)
                .disabled(false)
                .fields(fieldDTOList)
                .build();
        String type = CUIEnum.MultiIntentionCard.getCode();
        BaseVO baseVO = CUIFactory.getService(type).buildCard(dto);
        // 转成CUI完整json
        String cuiJson = CUIConvert.convertToCUIJson(CUIEnum.MultiIntentionCard,baseVO);
        log.info("CUITransformService singleSelectCUICard cuiJson:{}",cuiJson);
        return cuiJson;
    }

    public String thinkCard(ThinkParamVO vo){
        // A null VO gives an empty string instead of a card.
        if (vo == null) {
            return "";
        }
        List<Step> steps = new ArrayList<>();
        List<ThinkParamVO.Step> stepVoList = vo.getSteps();
        // A null or empty step list still produces a card, but with no steps.
        if (stepVoList != null && !stepVoList.isEmpty()) {
            for (ThinkParamVO.Step step : stepVoList) {
                steps.add(Step.builder()
                        .state(step.getState())
                        .title(step.getTitle())
                        .desc(step.getDesc())
                        .summary(step.getSummary())
                        .keywords(step.getKeywords())
                        .flow(true)
                        .build());
            }
        }
        ThinkDTO dto = ThinkDTO.builder()
                .id(vo.getId())
                .title(vo.getTitle())
                .state(vo.getState())
                .step(steps)
                .build();

        // Unlike the other cards, this handler is instantiated directly, and its VO goes through
        // the think-specific converter.
        ThinkCUIHandler handler = new ThinkCUIHandler();
        ThinkVO thinkVO = handler.buildCard(dto);
        return CUIConvert.convertToThinkCUIJson(thinkVO);
    }


    /**
     * paramVO.getFieldList() must not be null, because the loop would throw. Fields that are null,
     * have no type or have no options are dropped, so each handler always finds an option at index
     * 0.
     */
    private static List<FieldDTO> getFieldList(MultiIntentionParamVO paramVO) {
        List<FieldDTO> fieldDTOList = new ArrayList<>();
        for (IntentionFieldVO fieldVO : paramVO.getFieldList()) {
            if (fieldVO == null || fieldVO.getType() == null || CollectionUtil.isEmpty(fieldVO.getOptions())){
                continue;
            }
            switch (fieldVO.getType()){
                case "DateRangeSelect":
                    handleDataValue(fieldDTOList, fieldVO);
                    break;
                case "SingleSelect":
                    handleSingleSelectValue(fieldDTOList, fieldVO);
                    break;
                // The type string must be "MutiSelect" as spelled here; any other type adds
                // nothing to the list.
                case "MutiSelect":
                    handleMutiSelectsValue(fieldDTOList, fieldVO);
                default:
            }
        }
        return fieldDTOList;
    }

    /**
     * The three field handlers differ only in tag colorType: "3" for multi-select, "2" for
     * single-select and "1" for date range. Each one preselects the text of the first option.
     */
    private static void handleMutiSelectsValue(List<FieldDTO> fieldDTOList, IntentionFieldVO fieldVO) {
        fieldDTOList.add(FieldDTO.builder()
                .field(fieldVO.getField())
                .tag(TagDTO.builder().text(fieldVO.getTagText()).type("attribute").colorType("3").build())
                .placeholder("请选择").
                type(fieldVO.getType())
                .options(fieldVO.getOptions())
                .valueText(fieldVO.getOptions().get(0).getText())
                .build());
    }

    private static void handleSingleSelectValue(List<FieldDTO> fieldDTOList, IntentionFieldVO fieldVO) {
        fieldDTOList.add(FieldDTO.builder()
                .field(fieldVO.getField())
                .tag(TagDTO.builder().text(fieldVO.getTagText()).type("attribute").colorType("2").build())
                .placeholder("请选择")
                .type(fieldVO.getType())
                .options(fieldVO.getOptions())
                .valueText(fieldVO.getOptions().get(0).getText())
                .build());
    }

    private static void handleDataValue(List<FieldDTO> fieldDTOList, IntentionFieldVO fieldVO) {
        fieldDTOList.add(FieldDTO.builder()
                .field(fieldVO.getField())
                .tag(TagDTO.builder().text(fieldVO.getTagText()).type("attribute").colorType("1").build())
                .placeholder("请选择")
                .type(fieldVO.getType())
                .options(fieldVO.getOptions())
                .valueText(fieldVO.getOptions().get(0).getText())
                .build());
    }

    /**
     * Two buttons are returned in order: skip as a Second-type button, then confirm as a
     * Primary-type button. Both send a message on click with the payload map.
     */
    private static List<ButtonDTO> getButtonList() {
        Map<String, Object> payload = new HashMap<>();
        payload.put("text","跳过");
        List<ButtonDTO> buttonDTOList = new ArrayList<>();
        buttonDTOList.add(ButtonDTO.builder().btnText("跳过").btnAction("sendMsg").trigger("onClick")
                .btnType(ButtonTypeEnum.Second.getCode()).btnPayloadExtra(payload).build());
        payload.put("text","确认");
        buttonDTOList.add(ButtonDTO.builder().btnText("确认").btnAction("sendMsg").trigger("onClick")
                .btnPayloadExtra(payload).btnType(ButtonTypeEnum.Primary.getCode()).build());
        return buttonDTOList;
    }

}
