/*
 * Each constant holds only a private description with no getter, so outside code can use just the
 * constant names.
 */
package kd.ai.chatbi.common.enums;

/**
 * 会话记录的消息类型
 */
public enum ChatMessageTypeEnum {

    /**
     * 普通文本
     */
    TEXT("普通文本"),
    /**
     * 图片
     */
    PICTURE("图片"),
    /**
     * 文件
     */
    FILE("文件"),
    /**
     * 语音
     */
    VOICE("语音");

    private String desc;

    ChatMessageTypeEnum(String desc) {
        this.desc = desc;
    }
}
