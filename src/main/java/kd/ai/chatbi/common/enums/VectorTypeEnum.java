package kd.ai.chatbi.common.enums;

/**
 * name() returns lowercase or camelCase text such as "caseSet", so lookups must match case.
 */
public enum VectorTypeEnum {
    metric, // 指标
    dimension, // 维度
    business, // 数据模型
    caseSet,// 推荐问
    showConfig//展示配置
}
