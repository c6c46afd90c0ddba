/*
 * Plain serializable bean of four string properties describing a clarification, exposed to the
 * OpenAPI model through @ApiModel; chatType starts as "clarify" and the other three as null.
 */
package kd.ai.chatbi.common.vo;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;

@ApiModel
public class AiChatQueryClarifyDataVo  implements Serializable {
        private String clarifyInfo ;
        /**
         * This default tells it apart from AiChatMessageVO, whose chatType starts as the ask-data
         * type.
         */
        private String chatType="clarify";
        private String clarifyInputField;
        private String clarifyChartType;

    public String getClarifyChartType() {
        return clarifyChartType;
    }

    public void setClarifyChartType(String clarifyChartType) {
        this.clarifyChartType = clarifyChartType;
    }

    public String getClarifyInfo() {
            return clarifyInfo;
        }

        public void setClarifyInfo(String clarifyInfo) {
            this.clarifyInfo = clarifyInfo;
        }

        public String getChatType() {
            return chatType;
        }

        public void setChatType(String chatType) {
            this.chatType = chatType;
        }

    public String getClarifyInputField() {
        return clarifyInputField;
    }

    public void setClarifyInputField(String clarifyInputField) {
        this.clarifyInputField = clarifyInputField;
    }
}
