/*
 * Builds the general BI table chart from the first query result. It copies the result's id, SQL
 * and title onto the request, then lets analysis update the request according to the stored chat
 * data type and configuration. Next it builds the full table with filters and havings, merges the
 * result's extra map, derives a date range type from the encoded DSL, and renders a BI chart.
 */
package kd.ai.chatbi.handler.chart.impl;

import com.google.common.collect.Lists;

import java.time.Year;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.entity.ChatDataModel;
import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.common.enums.ChartDataTypeEnum;
import kd.ai.chatbi.common.enums.DateTypeEnum;
import kd.ai.chatbi.common.utils.Base64Util;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.common.vo.GenerateParamVO;
import kd.ai.chatbi.dao.ChatDataMapper;
import kd.ai.chatbi.sdk.dto.chart.in.TableData;
import kd.ai.chatbi.service.datanalysis.show.AgentShow;
import kd.ai.chatbi.service.datanalysis.show.TopicShow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BiHandler extends AbstractDataToChartHandler {

    private static final Log log = LogFactory.getLog(BiHandler.class);

    @Override
    public String buildChart(GenerateParamVO param) {
        List<SearchData> chartData = param.getChartData();
        // 聚合结果只会有一条
        SearchData data = chartData.get(0);
        // These must be set before analysis and buildFullData, since both read them from param.
        // The result's title wins unless it is blank.
        param.setDataId(String.valueOf(data.getId()));
        param.setSql(Lists.newArrayList(data.getSql()));
        param.setTitle(StringUtils.isBlank(data.getTitle()) ? param.getTitle() : data.getTitle());
        //添加追加问等功能
        analysis(param);
        // 构建参数
        TableData baseData = (TableData)buildFullData(param, data.getFields(), data.getValues(), data.getFilters(),
            data.getHavings());
        if (data.getExtra() != null) {
            // The result's extra entries are added over the table's existing extra map, replacing
            // values with the same key; a new map is used when none exists.
            Map<String, Object> map = Optional.ofNullable(baseData.getExtra()).orElseGet(() -> new HashMap<>());
            map.putAll(data.getExtra());
            baseData.setExtra(map);
        }
        baseData.setDateType(getDateType(data.getDsl()));
        return handlerChartData(baseData, ChartDataTypeEnum.BI);
    }

    /**
     * Any failure while loading the chat data or updating the request is logged and swallowed, so
     * the chart is still built without those additions.
     */
    private void analysis(GenerateParamVO param) {
        try {
            if (param.getDataId() == null) {
                return;
            }
            ChatDataModel chatDataModel =
                ChatDataMapper.queryChatData(null, Long.valueOf(Long.parseLong(param.getDataId())));
            // Only the exact type 'agent' takes the agent path; every other type, including null,
            // goes to the topic path.
            if ("agent".equals(chatDataModel.getType())) {
                agentAnalysis(param, chatDataModel);
            } else {
                topicAnalysis(param);
            }
        } catch (Exception e) {
            log.error("analysis error:", e);
        }
    }

    private void agentAnalysis(GenerateParamVO param, ChatDataModel chatDataModel) {
        // 是否开启智能体下钻追问
        if ("true".equals(ChatBiConfig.getConfigValue("cbi_enable_agent_drilldown"))) {
            AgentShow.addADrillDown(param, chatDataModel);
        }
        // 是否开启智能体归因追问
        if ("true".equals(ChatBiConfig.getConfigValue("cbi_enable_agent_attribution"))) {
            AgentShow.addAttribution(param, chatDataModel);
        }
        // 是否开启预测追问
        if ("false".equals(ChatBiConfig.getConfigValue("cbi_not_enabled_predict_analysis"))) {
            TopicShow.addPredictAnalysis(param, chatDataModel);
        }
    }

    private void topicAnalysis(GenerateParamVO param) {
        //添加追加问，下钻
        TopicShow.addAttributionOrDrillDown(param);
        //预测追问
        TopicShow.addPredictAnalysis(param);
    }

    /**
     * Group 1 captures one date condition: the 日期 keyword, an optional bracketed qualifier, one or
     * more '=' signs, then a quoted literal or a KC_ function call. A trailing AND or OR is
     * consumed.
     */
    private static final Pattern DSL_DATE_PATTERN =
        Pattern.compile("((?i)日期(?:\\[[^\\]]*\\])?\\s*[=]+\\s*(?:'[^']*'|KC_\\w+\\(.*?\\)))\\s*(?:(AND|OR)\\s+)?");

    /**
     * Group 1 is everything after AGGREGATE up to the end of that line.
     */
    private static final Pattern DSL_AGGREGATE_PATTERN = Pattern.compile("AGGREGATE\\s+(.*)");

    /**
     * Returns null for an empty DSL or when no rule matches. With an AGGREGATE clause, a grouping
     * of exactly 日 gives LastMonth if the first date condition uses KC_PastMonth(1), and
     * CurrentMonth otherwise. Any other grouping gives LastYear if the decoded DSL mentions last
     * year's number or KC_PastYear(1), and CurrentYear otherwise.
     */
    private static String getDateType(String dsl) {
        if (StringUtils.isEmpty(dsl)) {
            return null;
        }
        // The year comes from the system clock. If it is Y, any occurrence of Y-1 anywhere in the
        // DSL text, not only in a date condition, selects LastYear.
        int currentYear = Year.now().getValue();
        // 获取源 sql
        String sourceDsl = Base64Util.getBase64DecodeSql(dsl);
        // 获取日期部分，当天(KC_CurrentDay()),当月(KC_CurrentMonth())，上个月(KC_PastMonth(1))，当年上半年('H1')，当年下半年('H2')，当季度(KC_CurrentQuarter(0))，上季度(KC_PastQuarter(1))，当年(KC_CurrentYear())，去年(KC_PastYear(1))
        Matcher matcherDate = DSL_DATE_PATTERN.matcher(sourceDsl);
        Matcher matcherAgg = DSL_AGGREGATE_PATTERN.matcher(sourceDsl);
        if (matcherAgg.find()) {
            // 获取分组部分，日，月，年
            String groupAgg = matcherAgg.group(1);
            if (StringUtils.isNotEmpty(groupAgg)) {
                if (groupAgg.equals("日")) {
                    if (matcherDate.find()) {
                        String group = matcherDate.group(1);
                        // 如果还是上月
                        if (group.contains("KC_PastMonth(1)")) {
                            return DateTypeEnum.LastMonth.name();
                        }
                    }
                    return DateTypeEnum.CurrentMonth.name();
                }
                // 包含去年则算去年，否则算当年
                else if (sourceDsl.contains(String.valueOf(currentYear - 1))
                    || sourceDsl.contains("KC_PastYear(1)")) {
                    return DateTypeEnum.LastYear.name();
                } else {
                    return DateTypeEnum.CurrentYear.name();
                }
            }
        }
        // Without a usable AGGREGATE clause, only the first date condition is checked, against the
        // function names in this order. For example, 日期 = KC_PastQuarter(1) gives LastQuarter.
        if (matcherDate.find()) {
            String group = matcherDate.group(1);
            if (group.contains("KC_CurrentDay")) {
                return DateTypeEnum.CurrentDay.name();
            } else if (group.contains("KC_CurrentMonth")) {
                return DateTypeEnum.CurrentMonth.name();
            } else if (group.contains("KC_PastMonth(1)")) {
                return DateTypeEnum.LastMonth.name();
            } else if (group.contains("'H1'")) {
                return DateTypeEnum.HalfYear1.name();
            } else if (group.contains("'H2'")) {
                return DateTypeEnum.HalfYear2.name();
            } else if (group.contains("KC_CurrentQuarter")) {
                return DateTypeEnum.CurrentQuarter.name();
            } else if (group.contains("KC_PastQuarter(1)")) {
                return DateTypeEnum.LastQuarter.name();
            } else if (group.contains("KC_CurrentYear")) {
                return DateTypeEnum.CurrentYear.name();
            } else if (group.contains("KC_PastYear(1)")) {
                return DateTypeEnum.LastYear.name();
            }
        }
        return null;
    }

    @Override
    public String getType() {
        return ChartDataTypeEnum.BI.getCode();
    }
}
