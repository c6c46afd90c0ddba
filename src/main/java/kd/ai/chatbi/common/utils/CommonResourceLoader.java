/*
 * Loads the JSON array in the classpath resource agentAnalysisConfig.json on first use and keeps
 * it in a static field. Later calls return the cached array. If the resource is missing or cannot
 * be parsed, the result is null and nothing is cached, so the next call tries again.
 */
package kd.ai.chatbi.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CommonResourceLoader {


    private static Log log = LogFactory.getLog(CommonResourceLoader.class);
    private static final String AGENT_ANALYSIS_CONFIG_RESOURCE_PATH = "agentAnalysisConfig.json";
    /**
     * Stays null until a load succeeds; only a successful parse sets it.
     */
    private static JSONArray anaylysisConfig;

    public static JSONArray loadAnalysisConfig() {
        if(null != anaylysisConfig) {
            return anaylysisConfig;
        }
        try (InputStream inputStream = CommonResourceLoader.class.getClassLoader()
                .getResourceAsStream(AGENT_ANALYSIS_CONFIG_RESOURCE_PATH)) {
            if (inputStream == null) {
                log.error("找不到资源文件: {}", AGENT_ANALYSIS_CONFIG_RESOURCE_PATH);
                return null;
            }

            ObjectMapper objectMapper = new ObjectMapper();
            // Jackson reads the stream straight into a fastjson JSONArray.
            anaylysisConfig = objectMapper.readValue(inputStream, JSONArray.class);
        } catch (Exception e) {
            log.error("资源加载失败: {}", AGENT_ANALYSIS_CONFIG_RESOURCE_PATH, e);
        }
        return anaylysisConfig;
    }
}
