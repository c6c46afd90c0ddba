/*
 * A serializable request body that pairs a chat session id with a list of message elements, each a
 * string-to-string map. equals, hashCode and toString use exactly these two fields. As a result,
 * two instances with the same id and equal element lists compare equal and hash alike.
 */
package kd.ai.chatbi.common.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class MessageParamVO implements Serializable {

    /**
     * A fixed serialVersionUID stops Java serialization from deriving one from the class shape, so
     * adding a method does not by itself break reading existing streams.
     */
    private static final long serialVersionUID = 1L;

    @ApiParam(value = "会话Id", required = true)
    private String chatSessionId;


    @ApiParam(value = "消息内容", required = true)
    private List<Map<String, String>> messageElements;

    public MessageParamVO() {
    }

    public MessageParamVO(String chatSessionId, List<Map<String, String>> messageElements) {
        this.chatSessionId = chatSessionId;
        this.messageElements = messageElements;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public List<Map<String, String>> getMessageElements() {
        return messageElements;
    }

    public void setMessageElements(List<Map<String, String>> messageElements) {
        this.messageElements = messageElements;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // MessageParamVO, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        MessageParamVO that = (MessageParamVO) o;
        // Objects.equals treats two nulls as equal, so two empty instances are equal. List
        // equality compares the maps element by element, in order.
        return Objects.equals(chatSessionId, that.chatSessionId) &&
                Objects.equals(messageElements, that.messageElements);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals, so equal objects hash alike. The list is
        // mutable, so changing it after the object is placed in a hash-based collection changes
        // its hash.
        return Objects.hash(chatSessionId, messageElements);
    }

    @Override
    public String toString() {
        return "MessageParamVO{" +
                "chatSessionId='" + chatSessionId + '\'' +
                ", messageElements=" + messageElements +
                '}';
    }
}
