/*
 * Names the nine stages of a chat query's thinking process, tagged "1" to "9", and builds the
 * key-value map that reports one stage's progress.
 */
package kd.ai.chatbi.common.enums;

import java.util.Map;

import kd.ai.chatbi.common.utils.MapUtils;

public enum ChatThinkNodeEnum {
    THINK_NODE_1("1","问题改写"),
    THINK_NODE_2("2","识别日期"),
    THINK_NODE_3("3","匹配查询对象"),
    THINK_NODE_4("4","解析过滤条件"),
    THINK_NODE_5("5","识别函数"),
    THINK_NODE_6("6","识别管理员配置"),
    THINK_NODE_7("7","生成查询语句"),
    THINK_NODE_8("8","执行查询"),
    THINK_NODE_9("9","总结分析"),
    ;

    private String tag;
    private String desc;

    ChatThinkNodeEnum(String tag, String desc) {
        this.tag = tag;
        this.desc = desc;
    }

    public String getTag() {
        return tag;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Only name() is used in the built map, so this description stays internal to the enum.
     */
    public enum NodeStatus {
        LOADING("加载中"),
        SUCCESS("完成");

        private String desc;

        NodeStatus(String desc) {
            this.desc = desc;
        }
    }

    /**
     * Builds a five-entry map: nodeId from the tag, action from the stage description, query from
     * title, content from content, and status from the status name. For example, THINK_NODE_8 with
     * SUCCESS gives nodeId "8" and status "SUCCESS". A null stage or status throws
     * NullPointerException.
     */
    public static Map<String,String> buildNodeContent(ChatThinkNodeEnum chatThinkNodeEnum, String title, String content, NodeStatus nodeStatus){
        return MapUtils.of(
                "nodeId",chatThinkNodeEnum.getTag(),
                "action", chatThinkNodeEnum.desc,
                "query",title,
                "content",content,
                "status",nodeStatus.name()
        );
    }
}
