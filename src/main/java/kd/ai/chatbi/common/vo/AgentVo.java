package kd.ai.chatbi.common.vo;

/**
 * 智能体
 */
public class AgentVo {
}
