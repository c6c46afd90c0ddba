package kd.ai.chatbi.service.agent;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.entity.SearchConfigDTO;
import kd.ai.chatbi.common.entity.UserIdentityTree;
import kd.ai.chatbi.common.vo.AgentVo;
import kd.ai.chatbi.common.vo.AnalysisInfoVO;
import kd.ai.chatbi.common.vo.QueryAnalysisVO;
import kd.ai.chatbi.common.vo.UserTopicVO;

/**
 * Agent ids are taken as Long here but as String in AgentService.executeQueryData, so ids passed
 * between the two interfaces need converting.
 */
public interface AgentInfoService {
    /**
     * 查询智能体
     * @param agentId 智能体ID
     * @return vo
     */
    AgentVo queryAgent(Long agentId);
    /**
     * 构建用户可访问/可配置的部门信息
     * @param agentId 智能体ID
     * @param userNumber 用户ID
     * @return vo
     */
    UserIdentityTree buildUserDepartmentTree(Long agentId, String userNumber, String agentNumber);

    Map<String, Object> getAgentExtendInfo(Long agentId);

    /**
     * Takes no agent id; the user number is the only key.
     */
    List<UserTopicVO> getAllAgentInfo(String userNumber);

    /**
     * Unlike AgentService.getDataModelJson, this also takes two topic lists and a user number.
     */
    JSONObject getAgentDataModelInfo(Long agentId, List<String> expendTopics, List<String> topicParamsFilterList, String userNumber);

    /**
     * 根据智能体id获取智能体基础帮助文档
     * @param agentId 智能体id
     * @return 智能体基础帮助文档
     */
    JSONObject getAgentBaseHelpDocument(Long agentId);
    /**
     * 根据智能体id获取智能体风险提醒信息
     * @param agentId 智能体id
     * @return 智能体风险提醒信息
     */
    JSONObject getAgentRiskWarningInfo(Long agentId);

    SearchConfigDTO getAgentSearchConfigInfo(Long agentId);

    List<AnalysisInfoVO> queryAnalysisInfo(QueryAnalysisVO queryAnalysisVO);
    /**
     * 初始化智能体计算以及分析配置
     * @param agentId 智能体id
     */
    void initialAnalysisConfig(Long agentId);
    /**
     * 根据问题意图，将用户的上下文对话进行改写
     * @param agentId 智能体id
     * @param question 最新一轮问题
     */
    Map<String, Object> getRewrittenQuestion(Long agentId, String question);

}
