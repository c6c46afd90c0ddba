/*
 * Lists three selectable kinds of data field: normal, dimension and index. Their ordinal values
 * follow declaration order.
 */
package kd.ai.chatbi.common.entity;

/**
 * 数据字段选择类型
 *
 */
public enum FieldTypeEnum {
    NORMAL,
    DIMENSION,
    INDEX;
}
