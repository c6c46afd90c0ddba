/*
 * Supplies an agent's data-model description, reading the JSON string cached under the agent id
 * first and falling back to AgentMapper when it is blank. It also parses date-aggregation
 * expressions into a field code and a QueryAggLevel.
 */
package kd.ai.chatbi.service.agent.util;

import com.alibaba.fastjson.JSON;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.chatbi.common.help.AgentCacheHelper;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.service.agent.dao.AgentMapper;
import kd.ai.chatbi.sqlengine.api.QueryAggLevel;
import kd.bos.dataentity.utils.StringUtils;

public class DataModelUtil {

    public static final String AGG_LEVEL_KEY = "aggLevel";
    public static final String AGG_FIELD_KEY = "fieldCode";

    /**
     * The keys are regexes whose group 1 captures everything after the keyword to the end of the
     * input.
     */
    private static Map<String, QueryAggLevel> dateDesc = MapUtils.of(
            "DAYOFMONTH([\\s\\S]*)", QueryAggLevel.DAY,
            "MONTH([\\s\\S]*)", QueryAggLevel.MONTH,
            "QUARTER([\\s\\S]*)", QueryAggLevel.QUARTER,
            "HALFYEAR([\\s\\S]*)", QueryAggLevel.HALF_YEAR,
            "YEAR([\\s\\S]*)", QueryAggLevel.YEAR
    );

    /**
     * For example, "YEAR(fdate)" captures "(fdate)", which after removing parentheses gives
     * fieldCode "fdate" with level YEAR. Because find() matches anywhere, patterns overlap
     * ("DAYOFMONTH(x)" also contains MONTH), so the first entry matched in the map's iteration
     * order wins. The method returns null when nothing matches.
     */
    public static Map<String, Object> getDateDesc(String input) {
        for (Map.Entry<String, QueryAggLevel> entry : dateDesc.entrySet()) {
            Pattern pattern = Pattern.compile(entry.getKey());
            Matcher matcher = pattern.matcher(input);
            if (matcher.find()) {
                return MapUtils.of(
                        AGG_FIELD_KEY, matcher.group(1).replaceAll("\\(", "").replaceAll("\\)", ""),
                        AGG_LEVEL_KEY, entry.getValue()
                );
            }
        }

        return null;
    }
    /**
     * 获取数据模型缓存
     */
    public static Map<String, Object> getDataModelForCache(String agentId) {

        String datamodelstr = AgentCacheHelper.getAgentDataModel(agentId);
        //先读缓存
        Map<String, Object> dataModelInfo;
        // The string is parsed into a plain Map, so nested values come back as fastjson JSON
        // objects rather than their original classes.
        if (StringUtils.isNotBlank(datamodelstr)) {
            dataModelInfo = (Map<String, Object>) JSON.parseObject(datamodelstr, Map.class);
        } else {
            dataModelInfo = AgentMapper.getDataModelInfo(Long.parseLong(agentId));
            // A result with five or fewer entries is treated as having no model: it returns null
            // and nothing is cached, so the next call queries the mapper again.
            if (dataModelInfo.size() <= 5) {
                return null;
            }
            //数据写缓存
            AgentCacheHelper.cacheAgentDataModel(agentId, JSON.toJSONString(dataModelInfo));
        }
        return dataModelInfo;
    }
}
