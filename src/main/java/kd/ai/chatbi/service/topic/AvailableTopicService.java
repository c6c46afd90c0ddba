/*
 * Builds topic listings for the current user from published single-dataset topic records, filtered
 * by view permission and an optional keyword. queryAllAvailableTopics turns the ORM rows, one row
 * per field entry, into one TopicVO per topic id. It then runs one aidb query per topic to attach
 * its show configs and sorts the topics newest first. queryAllUserAvailableTopics reuses that list
 * and reshapes each topic into a UserTopicVO, with deduplicated, dimension-first entries and
 * seq-ordered questions. getDataInterpretionMessage reads a topic's interpretation text on its
 * own.
 */
package kd.ai.chatbi.service.topic;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.utils.ORMUtil;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.common.vo.DimensionVO;
import kd.ai.chatbi.common.vo.FieldVO;
import kd.ai.chatbi.common.vo.MetricDimensionVO;
import kd.ai.chatbi.common.vo.MetricVO;
import kd.ai.chatbi.common.vo.QuestionVO;
import kd.ai.chatbi.common.vo.ShowConfigVO;
import kd.ai.chatbi.common.vo.TopicShowVo;
import kd.ai.chatbi.common.vo.TopicVO;
import kd.ai.chatbi.common.vo.UserTopicVO;
import kd.ai.chatbi.service.IAvailableTopicService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;

public class AvailableTopicService implements IAvailableTopicService {

    private final Log logger = LogFactory.getLog(AvailableTopicService.class);

    @Override
    public TopicShowVo queryTopicShow(Long topicId) {
        TopicShowVo topicShowVo = new TopicShowVo();
        return topicShowVo;
    }

    @Override
    public List<TopicVO> queryAllAvailableTopics(String keyName) {
        // 已发布的单一数据集
        List<QFilter> topFilters = new ArrayList<>();
        // Only published topics are kept; the permission filter and the keyword filter below go
        // into the same list as this filter.
        topFilters.add(new QFilter("status", "=", "announced"));
        // 拼接权限
        PermissionService permissionService =
                (PermissionService) ServiceFactory.getService(PermissionService.class);
        // The filter is computed for the user of the current request, on the "chatbi" app and the
        // same entity that is queried below.
        QFilter chatbiFilter = permissionService.getViewPermFilter(
                RequestContext.get().getCurrUserId(), "chatbi", "gai_cbi_theme_singledata");
        topFilters.add(chatbiFilter);
        // 名称和描述模糊搜索
        if (StringUtils.isNotBlank(keyName)) {
            // The keyword is matched as a substring of either name or desc, combined with OR into
            // one filter; for example "sales" matches name like '%sales%' or desc like '%sales%'.
            // A blank keyword adds no filter, so all permitted published topics are returned.
            QFilter nameFilter = new QFilter("name", "like", '%' + keyName + '%');
            QFilter numberFilter = new QFilter("desc", "like", '%' + keyName + '%');
            topFilters.add(nameFilter.or(numberFilter));
        }
        // 主题属性
        DynamicObjectCollection topicResults = ORMUtil.queryData("gai_cbi_theme_singledata",
                "id,name,desc,scheme,type,dataset,picture,iconinfo,input_prompt,modifydatefield,"
                        + "field_entryentity.id,field_entryentity.field_originname,"
                        + "field_entryentity.field_indicator,field_entryentity.field_name,"
                        + "field_entryentity.field_synonyms,field_entryentity.field_desc,"
                        + "field_entryentity.field_id",
                topFilters, false);
        // 判空
        if (CollectionUtils.isEmpty(topicResults)) {
            // With no matching rows, neither the show-config queries nor the sort run.
            return Collections.emptyList();
        }
        // The query selects entry-level columns, so a topic with three field entries comes back as
        // three rows sharing one id. The first row builds the TopicVO and each later row appends a
        // FieldVO. HashMap gives no order until the sort at the end.
        Map<Long, TopicVO> results = new HashMap<>(16);
        for (DynamicObject result : topicResults) {
            Long id = result.getLong("id");
            if (results.get(id) == null) {
                TopicVO topicVO = new TopicVO();
                topicVO.setId(result.getString("id"));
                topicVO.setName(result.getString("name"));
                topicVO.setDesc(result.getString("desc"));
                topicVO.setPicture(UrlService.getImageFullUrl(result.getString("picture")));
                // 从iconinfo中取出并设置 主题色
                String iconinfo = result.getString("iconinfo");
                if (StringUtils.isNotEmpty(iconinfo)) {
                    // The theme colour is the second "_"-separated segment, so "a_b_c" yields "b".
                    // A value without "_" leaves the colour unset.
                    String[] icon = iconinfo.split("_");
                    if (icon.length >= 2) {
                        topicVO.setThemeColor(icon[1]);
                    }
                }
                topicVO.setScheme(result.getString("scheme"));
                topicVO.setType(result.getString("type"));
                topicVO.setInputTips(result.getString("input_prompt"));
                topicVO.setModifyDate(result.getDate("modifydatefield"));
                List<FieldVO> fieldVOS = new ArrayList<>();
                FieldVO fieldVO = new FieldVO();
                // A topic with no field entries still comes back as one row with a null entry id;
                // it is kept with an empty field list.
                if (result.getString("field_entryentity.id") != null) {
                    fieldVO.setId(result.getString("field_entryentity.id"));
                    fieldVO.setFieldName(result.getString("field_entryentity.field_originname"));
                    // The metric flag is true only for exactly "METRIC". The raw indicator string
                    // is also stored as the dimension, and queryAllUserAvailableTopics later reads
                    // it as the entry type.
                    fieldVO.setMetric(
                            "METRIC".equals(result.getString("field_entryentity.field_indicator")));
                    fieldVO.setDimension(result.getString("field_entryentity.field_indicator"));
                    fieldVO.setShowName(result.getString("field_entryentity.field_name"));
                    fieldVO.setSynonym(result.getString("field_entryentity.field_synonyms"));
                    fieldVO.setDesc(result.getString("field_entryentity.field_desc"));
                    fieldVOS.add(fieldVO);
                }
                topicVO.setFields(fieldVOS);
                results.put(id, topicVO);
            } else {
                FieldVO fieldVO = new FieldVO();
                // Later rows for an already-seen topic add only their field entry; the topic-level
                // columns repeat and are ignored.
                if (result.getString("field_entryentity.id") != null) {
                    fieldVO.setId(result.getString("field_entryentity.id"));
                    fieldVO.setFieldName(result.getString("field_entryentity.field_originname"));
                    fieldVO.setMetric(
                            "METRIC".equals(result.getString("field_entryentity.field_indicator")));
                    fieldVO.setDimension(result.getString("field_entryentity.field_indicator"));
                    fieldVO.setShowName(result.getString("field_entryentity.field_name"));
                    fieldVO.setSynonym(result.getString("field_entryentity.field_synonyms"));
                    fieldVO.setDesc(result.getString("field_entryentity.field_desc"));
                    results.get(id).getFields().add(fieldVO);
                }
            }
        }

        List<TopicVO> topicVOS = new ArrayList<>(results.values());
        // 对主题添加提问返回的引导词
        for (int i = 0; i < topicVOS.size(); i++) {
            TopicVO topicVO = topicVOS.get(i);
            String id = topicVO.getId();
            // Runs once per topic, so N topics cost N round trips to aidb. The topic id string
            // must parse as a long for the parameter.
            String sql = "select fid,fentryid,fseq,fshortname,fname from t_gai_cbi_show_config where fid = ? order by fseq";
            List<ShowConfigVO> showConfigList = new ArrayList<>();
            DB.query(DBRoute.of("aidb"), sql, new Object[] {Long.parseLong(id)}, rs -> {
                while (rs.next()) {
                    ShowConfigVO showConfigVO = new ShowConfigVO();
                    showConfigVO.setName(rs.getString("fname"));
                    showConfigVO.setShortName(rs.getString("fshortname"));
                    showConfigVO.setSeq(rs.getInt("fseq"));
                    showConfigList.add(showConfigVO);
                }
                // The handler's return value is discarded; rows reach the caller through the
                // captured showConfigList.
                return null;
            });
            topicVO.setShowConfigs(showConfigList);
        }

        // Newest modification date comes first. Every topic needs a modify date, because comparing
        // throws NullPointerException on a null key.
        topicVOS = topicVOS.stream().sorted(Comparator.comparing(TopicVO::getModifyDate).reversed())
                .collect(Collectors.toList());
        return topicVOS;
    }

    /**
     * The instance comes from the chatbi servicehelper ServiceFactory by the registered name, not
     * from the kd.bos ServiceFactory imported above, and it is cast to this class.
     */
    public static AvailableTopicService getInstance() {
        return (AvailableTopicService) kd.ai.chatbi.servicehelper.ServiceFactory.getService("AvailableTopicService");
    }

    /**
     * The property names differ from the VO names: description becomes desc, expression becomes
     * format, sourcefield becomes the data source id, and source becomes the source field id.
     */
    private MetricVO buildMetricVO(DynamicObject indexObj) {
        MetricVO metric = new MetricVO();
        metric.setId(indexObj.getString("id"));
        metric.setName(indexObj.getString("name"));
        metric.setNumber(indexObj.getString("number"));
        metric.setDesc(indexObj.getString("description"));
        metric.setFormat(indexObj.getString("expression"));
        metric.setDataSourceId(indexObj.getString("sourcefield"));
        metric.setDataSourceType(indexObj.getString("sourcetype"));
        metric.setSourceFieldId(indexObj.getString("source"));
        return metric;
    }

    private DimensionVO buildDimensionVO(DynamicObject dimObj) {
        DimensionVO dimension = new DimensionVO();
        // String.valueOf turns a missing id into the text "null" instead of null. The same
        // dimensionfield value fills both sourceField and sourceFieldId.
        dimension.setId(String.valueOf(dimObj.get("dimensionentry.id")));
        dimension.setName(dimObj.getString("dimensionentry.dimensionname"));
        dimension.setSourceField(dimObj.getString("dimensionentry.dimensionfield"));
        dimension.setSourceFieldId(dimObj.getString("dimensionentry.dimensionfield"));
        dimension.setType(dimObj.getString("dimensionentry.dimensiontype"));
        dimension.setDesc(dimObj.getString("dimensionentry.fielddescription"));
        return dimension;
    }

    /**
     * Converts the result of queryAllAvailableTopics for the same keyword, so it has the same
     * filtering and newest-first order. An empty search yields an empty list, never null.
     */
    public List<UserTopicVO> queryAllUserAvailableTopics(String keyword) {

        List<TopicVO> topicVOS = queryAllAvailableTopics(keyword);
        List<UserTopicVO> result = new ArrayList<>(16);
        if (topicVOS != null && !topicVOS.isEmpty()) {

            topicVOS.forEach(item -> {

                UserTopicVO topicVO = new UserTopicVO();
                topicVO.setId(item.getId());
                topicVO.setName(item.getName());
                topicVO.setDesc(item.getDesc());
                topicVO.setPicture(item.getPicture());
                topicVO.setThemeColor(item.getThemeColor());
                topicVO.setInputTips(item.getInputTips());
                // Every entry built here is typed "topic", whatever the topic's own type column
                // holds.
                topicVO.setType("topic");
                topicVO.setUpdateTime(item.getModifyDate());

                if (item.getFields() != null && !item.getFields().isEmpty()) {
                    // 主题下关联指标
                    List<String> metricNames = new ArrayList<>();
                    List<MetricDimensionVO> metricDimensions = new ArrayList<>();
                    Set<String> metricNameSet = new java.util.HashSet<>(20);
                    item.getFields().forEach(metric -> {
                        // 使用指标名称和类型作为唯一标识进行去重
                        String key = metric.getShowName() + "|||" + metric.getDimension();
                        if (metricNameSet.add(key)) {
                            metricNames.add(metric.getShowName());

                            MetricDimensionVO dim = new MetricDimensionVO();
                            dim.setKey(metric.getId());
                            dim.setName(metric.getShowName());
                            dim.setType(metric.getDimension());
                            dim.setDesc(metric.getDesc());
                            metricDimensions.add(dim);
                        }
                    });
                    // 排序：维度优先，指标其次
                    metricDimensions.sort((a, b) -> {
                        boolean isADimension = "DIMENSION".equalsIgnoreCase(a.getType());
                        boolean isBDimension = "DIMENSION".equalsIgnoreCase(b.getType());

                        if (isADimension == isBDimension) {
                            return 0;
                        }
                        return isADimension ? -1 : 1;
                    });

                    // Topics without fields leave metricDimensions and metricNames unset, while
                    // questions below are always set, possibly to an empty list.
                    topicVO.setMetricDimensions(metricDimensions);
                    topicVO.setMetricNames(metricNames);
                }

                List<ShowConfigVO> showConfigs = item.getShowConfigs();
                // 主题下关联提问
                List<QuestionVO> questionList = new ArrayList<>();
                if (CollectionUtils.isNotEmpty(showConfigs)) {

                    // Sorting by seq keeps the question order independent of the order in which
                    // the configs were loaded.
                    showConfigs = showConfigs.stream()
                            .sorted(Comparator.comparing(ShowConfigVO::getSeq))
                            .collect(Collectors.toList());
                    showConfigs.forEach(showConfig -> {
                        QuestionVO questionVO = new QuestionVO();
                        questionVO.setSeq(showConfig.getSeq());
                        questionVO.setQuestion(showConfig.getName());
                        questionVO.setAbbreviation(showConfig.getShortName());
                        questionList.add(questionVO);
                    });
                }
                topicVO.setQuestions(questionList);

                result.add(topicVO);
            });
        }
        return result;
    }

    /**
     * 根据主题id 获取数据解读信息
     *
     * @param topicId 主题id
     * @return 数据解读思路文本，无记录时为null
     * @throws SQLException 查询失败时抛出
     */
    public String getDataInterpretionMessage(Long topicId) throws SQLException {
        String sql =
                "SELECT fdatainterpretideastext FROM t_cbi_dataset_interpretio WHERE fthemeid=? AND fisdatainterpret=?";
        // The flag is passed as the char '1', boxed to Character, for fisdatainterpret.
        Object[] params = new Object[] {topicId, '1'};
        return DB.query(DBRoute.of("aidb"), sql, params, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet resultSet) throws Exception {
                // Only the first matching row is read; later matches are ignored.
                if (resultSet.next()) {
                    return resultSet.getString("fdatainterpretideastext");
                }
                return null;
            }
        });
    }

}
