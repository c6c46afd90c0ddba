package kd.ai.chatbi.service;

import java.util.List;

import kd.ai.chatbi.common.vo.TopicShowVo;
import kd.ai.chatbi.common.vo.TopicVO;

/**
 * Topic queries for display content and for the available-topic list.
 */
public interface IAvailableTopicService {
    /**
     * 获取话题展示内容
     * @param topicId 话题id
     * @return 展示的内容
     */
    TopicShowVo queryTopicShow(Long topicId);

    /**
     * 获取可用话题列表数据
     * @param topicIds 过滤的话题id
     * @return 可用话题列表
     */
    List<TopicVO> queryAllAvailableTopics(String topicIds);
}
