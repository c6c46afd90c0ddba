/*
 * Maps the biz-type string carried by an agent AI message to a constant that names, as a fully
 * qualified class name, the handler meant to process it. getAiMsgBizTypeEnum does the
 * string-to-constant lookup. Handler names are plain strings, so the compiler does not check them
 * against real classes.
 */
package kd.ai.chatbi.common.enums;

import kd.bos.util.StringUtils;

public enum AgentAiMsgBizTypeEnum {

    REFERRAL_QUESTION("referralQuestion","推荐问答","kd.ai.chatbi.service.chat.msghandler.agent.multihandler.ReferralQuestionHandler"),
    SEARCH_START("searchStart","检索开始","kd.ai.chatbi.service.chat.msghandler.agent.multihandler.SearchStartHandler"),
    /**
     * searchIn carries an empty handler name, so resolving its handler by name yields an empty
     * string.
     */
    SEARCH_In("searchIn","检索中",""),
    SEARCH_END_SHOW("searchEndShow","检索结束显示","kd.ai.chatbi.service.chat.msghandler.agent.multihandler.SearchEndShowHandler"),
    SEARCH_END("searchEnd","检索结束","kd.ai.chatbi.service.chat.msghandler.agent.multihandler.SearchEndHandler"),
    CLARIFYING_NODE("clarifyingNode","澄清节点","kd.ai.chatbi.service.chat.msghandler.agent.multihandler.ClarifyingNodeHandler")
    ;
    private String type;
    private String desc;
    private String handlerName;

    AgentAiMsgBizTypeEnum(String type, String desc,String handlerName) {
        this.type = type;
        this.desc = desc;
        this.handlerName=handlerName;

    }

    public String getHandlerName() {
        return handlerName;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Returns null for null or empty input and for any type with no match. Matching is exact and
     * case-sensitive: "searchEnd" gives SEARCH_END, but "SearchEnd" gives null.
     */
    public static AgentAiMsgBizTypeEnum getAiMsgBizTypeEnum(String bizType) {
        if (StringUtils.isEmpty(bizType)) {
            return null;
        }

        for (AgentAiMsgBizTypeEnum aiMsgBizTypeEnum : AgentAiMsgBizTypeEnum.values()) {
            if (aiMsgBizTypeEnum.getType().equals(bizType)) {
                return aiMsgBizTypeEnum;
            }
        }
        return null;
    }
}
