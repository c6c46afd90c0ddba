package kd.ai.chatbi.service.agent;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.common.vo.QueryDataVo;
import kd.ai.chatbi.sqlengine.datamodel.DataModel;

/**
 * Agent ids are Long in the data-model getters but String in executeQueryData.
 */
public interface AgentService {
    /**
     * 获取该智能体绑定的问句全量信息（JsonObject形式）
     *
     * @param agentId 智能体ID
     * @return 智能体绑定的问句全量信息（JSONObject类型）
     */
    JSONObject getDataModelJson(Long agentId);
    /**
     * 获取该智能体绑定的问句全量信息（Map形式）
     *
     * @param agentId 智能体ID
     * @return 智能体绑定的问句全量信息（Map<String, Object>类型）
     */
    Map<String, Object> getDataModelMap(Long agentId, String userNumber);

    /**
     * 获取该智能体绑定的问句全量信息（DataModel形式）
     *
     * @param agentId 智能体ID
     * @return 智能体绑定的问句全量信息（DataModel类型）
     */
    DataModel getDataModel(Long agentId, String userNumber);

    /**
     * 执行智能体查询,返回SearchData对象
     * @param agentId 智能体Id
     * @param question 问句
     * @param openCache 是否开启缓存
     * @param param 条件id,名字
     */
    SearchData executeQueryData(String agentId, String question, Boolean openCache, Map<String, String> param, Map<String, Object> appIdAndDomainMap, String usrNumber);

    /**
     * Unlike executeQueryData, this takes one request object and returns a list rather than a
     * single SearchData.
     */
    List<SearchData> dslQueryData(QueryDataVo queryDataVo);

}
