package kd.ai.chatbi.recallengine.common.enums;

/**
 * 召回索引写入操作类型
 */
public enum OprationTypeEnum {

    /**
     * 初始化：替换该类型下的全部关键词
     */
    INIT,

    /**
     * 更新：按值类型和内容id覆盖写入
     */
    UPDATE,

    /**
     * 删除：清除该类型下的全部关键词
     */
    DELETE
}
