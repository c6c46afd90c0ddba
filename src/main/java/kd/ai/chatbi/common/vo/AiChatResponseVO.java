package kd.ai.chatbi.common.vo;

/**
 * 问答 SSE 消息帧
 */
public class AiChatResponseVO {

    private boolean status;
    private String errorCode;
    private String message;
    private AiChatMessageVO messageContent;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public AiChatMessageVO getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(AiChatMessageVO messageContent) {
        this.messageContent = messageContent;
    }
}
